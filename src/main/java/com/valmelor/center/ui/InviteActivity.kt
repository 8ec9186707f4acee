/*
 * Shows the invite-a-friend screen and sends a friend's user name to the server through the SDK's
 * Retrofit service. onCreate fills the two invitation texts from the app label and the logged-in
 * user's name, and wires the navigation, share, download and submit buttons. submitInvite checks
 * the name field, shows a loading dialog, runs the request on an IO thread and handles the reply
 * on the main thread, with the subscription bound to the activity's DESTROY event. In portrait
 * mode a keyboard binding resizes the container, and onDestroy releases that binding.
 */
package com.valmelor.center.ui

import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.center.util.DownloadUtil
import com.valmelor.center.util.ShareHelper
import com.valmelor.host.keyboard.KeyBoard
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanCode
import com.valmelor.realsdk.http.bean.BeanUser

import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.dialog.LoadingDialog
import valmelor.mobile.framework.utils.AndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxFragmentActivity

class InviteActivity : RxFragmentActivity() {

    /**
     * Set only in portrait mode in onCreate and left null otherwise, which is why onDestroy
     * unbinds it with a safe call.
     */
    private var keyboard: KeyBoard? = null

    private fun submitInvite() {
        val friendName = findViewById<EditText>(R.id.friendName).text.toString()
        // A blank or whitespace-only name is rejected before any dialog or request: "  " trims to
        // empty, so only a toast is shown.
        if (TextUtils.isEmpty(friendName.trim())) {
            Toast.makeText(Systems.getContext(), "请输入好友用户名", Toast.LENGTH_SHORT).show()
            return
        }
        val loadDialog = LoadingDialog().setMessage("与服务器\n通讯中")
        loadDialog.show(this)
        // The field is read again and trimmed, so "bob " is sent as "bob". bindUntilEvent disposes
        // the subscription on DESTROY, so no callback runs against a destroyed activity.
        YDelegateSdk.delegate().retrofit.inviteFriend(findViewById<EditText>(R.id.friendName).text.toString().trim())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(Consumer<BeanCode> {
                    // Both the success and the error callbacks dismiss the dialog first, so it
                    // does not stay up after the request ends.
                    loadDialog.dismiss()
                    // Only a non-null reply with result 0 counts as success and closes the screen.
                    // Any other result code shows the server's error text and leaves the screen
                    // open for another try.
                    if (it != null && it.result == 0) {
                        Toast.makeText(Systems.getContext(), "好友验证成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(Systems.getContext(), "好友验证失败:${it.error}", Toast.LENGTH_SHORT).show()
                    }
                }, Consumer<Throwable> {
                    loadDialog.dismiss()
                    Toast.makeText(Systems.getContext(), "好友验证失败:${it.message}", Toast.LENGTH_SHORT).show()
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_invite)

        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            // Sets the shared GlobalVar.finish flag before closing, unlike backToLast, which only
            // closes this screen.
            GlobalVar.finish = true
            finish()
        }
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.titleView).text = "邀请有礼"

        // Takes the user object stored under "userinfo" in the SDK delegate. Its username fills
        // the second invitation text.
        val user = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean

        findViewById<TextView>(R.id.invitationText1).text = getString(R.string.invitation1, AndroidUtils.getLabel())
        // invitation2 is formatted with the user name and then parsed as HTML, so any markup in
        // the string resource is rendered.
        findViewById<TextView>(R.id.invitationText2).text = Html.fromHtml(getString(R.string.invitation2, user!!.username))

        findViewById<Button>(R.id.invitationWechat).setOnClickListener {
            ShareHelper.wechatInviteShare(this)
        }
        findViewById<Button>(R.id.invitationTencent).setOnClickListener {
            ShareHelper.tencentInviteShare(this)
        }

        findViewById<TextView>(R.id.downloadXiaoxin).setOnClickListener {
            DownloadUtil.downloadXiaoxin(this, "https://downloads.example/xiaoxin.apk")
        }

        findViewById<TextView>(R.id.sumbitInvite).setOnClickListener {
            submitInvite()
        }

        if (Configuration.impl().isPortrait) {
            // Both listeners set the container's height to the value the keyboard binding passes,
            // then call requestLayout so the new height takes effect.
            keyboard = KeyBoard.bind(this,
                    KeyBoard.KeyboardListener {
                        findViewById<LinearLayout>(R.id.inviteContainer).layoutParams.height = it
                        findViewById<LinearLayout>(R.id.inviteContainer).requestLayout()
                    },
                    KeyBoard.KeyboardListener {
                        findViewById<LinearLayout>(R.id.inviteContainer).layoutParams.height = it
                        findViewById<LinearLayout>(R.id.inviteContainer).requestLayout()
                    }
            )
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboard?.unbind()
    }

}
