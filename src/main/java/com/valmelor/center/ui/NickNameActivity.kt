/*
 * Lets the user edit their nickname. The field is prefilled from the "userinfo" bean held by the
 * SDK delegate. Submitting sends the trimmed text through the delegate's retrofit service on an IO
 * thread and handles the reply on the main thread. On success the same cached bean is updated and
 * the screen closes. In portrait only, a keyboard binding resizes the form, and it is released in
 * onDestroy.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.host.keyboard.KeyBoard
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanCode
import com.valmelor.realsdk.http.bean.BeanUser
import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.dialog.LoadingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

class NickNameActivity : Activity() {
        private var keyboard: KeyBoard? = null

    override fun finish() {
        super.finish()
         //不使用退出动画
         this.overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_nick_name)
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            // Unlike the back arrow, this also sets the shared GlobalVar.finish flag before
            // closing.
            GlobalVar.finish = true
            finish()
        }
        findViewById<TextView>(R.id.titleView).text = "修改昵称"
        // A missing entry gives a null bean, and the safe call then passes null to setText, which
        // leaves the field empty.
        val userinfo = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean?
        findViewById<EditText>(R.id.nickName).setText(userinfo?.nickname)
        findViewById<Button>(R.id.submitNickname).setOnClickListener {
            modifyNickname()
        }

        // The keyboard is bound only in portrait; in landscape it stays null and the safe call in
        // onDestroy does nothing.
        if (Configuration.impl().isPortrait) {
            keyboard =
                KeyBoard.bind(this, object : KeyBoard.KeyboardListener {
                    override fun onHeightChanged(height: Int) {
                        // Each height reported by either listener becomes the container's layout
                        // height, and requestLayout makes the new height take effect.
                        findViewById<LinearLayout>(R.id.nicknameContainer).layoutParams.height =
                            height
                        findViewById<LinearLayout>(R.id.nicknameContainer).requestLayout()
                    }
                }, object : KeyBoard.KeyboardListener {
                    override fun onHeightChanged(height: Int) {
                        findViewById<LinearLayout>(R.id.nicknameContainer).layoutParams.height =
                            height
                        findViewById<LinearLayout>(R.id.nicknameContainer).requestLayout()
                    }
                })
        }
    }

    private fun modifyNickname() {
        val nickname = findViewById<EditText>(R.id.nickName).text.toString()
        // Whitespace-only input such as "   " trims to empty and is rejected before any dialog or
        // request is created.
        if (nickname.trim().isEmpty()) {
            Toast.makeText(Systems.getContext(), "昵称不能为空", Toast.LENGTH_SHORT).show()
            return
        }
        // The dialog stays up until one of the two consumers below dismisses it, whichever one
        // runs.
        val loadingDialog = LoadingDialog()
                   .setMessage("昵称\n修改中")
        loadingDialog.show(this@NickNameActivity)
        YDelegateSdk.delegate().retrofit
            .modifyNickName(findViewById<EditText>(R.id.nickName).text.toString().trim()).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : Consumer<BeanCode> {
                override fun accept(t: BeanCode) {
                    loadingDialog.dismiss()
                    // Only result 0 counts as success; any other code keeps the screen open and
                    // shows the response's error text.
                    if (t != null && t.result == 0) {
                        Toast.makeText(Systems.getContext(), "昵称修改成功", Toast.LENGTH_SHORT).show()
                        // Updates the cached bean in place, so later reads of "userinfo",
                        // including this screen's prefill, show the new name.
                        val userinfo =
                            YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean?
                        if (userinfo != null)
                            userinfo.nickname =
                                findViewById<EditText>(R.id.nickName).text.toString().trim()
                        finish()
                    } else {
                        Toast.makeText(
                            Systems.getContext(),
                            "昵称修改失败:${t.error}",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }, object : Consumer<Throwable> {
                // Errors from the request arrive here instead of the success consumer; the dialog
                // is dismissed and the screen stays open for another try.
                override fun accept(t: Throwable) {
                    Toast.makeText(Systems.getContext(), "昵称修改失败:${t.message}", Toast.LENGTH_SHORT)
                        .show()
                    loadingDialog.dismiss()
                }
            })
    }

    override fun onDestroy() {
        super.onDestroy()
        // The keyboard binding was made with this activity, so it is released when the activity is
        // destroyed.
        keyboard?.unbind()
    }
}
