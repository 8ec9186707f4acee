/*
 * Shows the user's share earnings and share link. onCreate builds the screen, wires the navigation
 * and download buttons, then calls loadShareInfo. The network result from loadShareInfo fills in
 * total and yesterday income and the link field, and only then enables the share and copy buttons.
 * The shareUrl property builds the copied link from the stored user and the configured id. In
 * portrait mode a keyboard binding resizes the share container, and onDestroy releases it.
 */
package com.valmelor.center.ui

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.valmelor.center.R
import com.valmelor.center.dialog.ShareDialog
import com.valmelor.center.util.DownloadUtil
import com.valmelor.host.keyboard.KeyBoard
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser

import valmelor.mobile.framework.configuration.Configuration
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxFragmentActivity

class ShareActivity : RxFragmentActivity() {

    private fun loadShareInfo() {
        // The request runs on the io scheduler and its result is delivered on the main thread, so
        // the views can be updated. bindUntilEvent(DESTROY) disposes the subscription when the
        // activity is destroyed, so a late response never reaches destroyed views.
        YDelegateSdk.delegate().retrofit.shareInfo()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // Success needs a non-null body with result 0 and non-null data. The share and
                    // copy listeners are attached only here, so those buttons do nothing until a
                    // successful response arrives.
                    if (it != null && it.result == 0 && it.data != null) {
                        findViewById<TextView>(R.id.income_all).text = it.data.all.toString()
                        findViewById<TextView>(R.id.income_yestoday).text = it.data.yesterday.toString()
                        findViewById<EditText>(R.id.shareUrl).setText(it.data.url)
                        findViewById<TextView>(R.id.doShare).setOnClickListener {
                            ShareDialog().show(this)
                        }

                        findViewById<TextView>(R.id.copyUrl).setOnClickListener {
                            val systemService = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // The copied text is the URL built by shareUrl from the stored user
                            // and VALMELOR_ID, not the text shown in the shareUrl field.
                            systemService.setText(shareUrl)
                            Toast.makeText(applicationContext, "分享地址复制成功", Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        // A null body also lands here, and the toast then shows "null" as the
                        // error text.
                        Toast.makeText(applicationContext, "分享信息获取失败:${it?.error}", Toast.LENGTH_SHORT).show()
                    }
                }, {
                    // Network and parsing errors arrive in this callback, so the stream never ends
                    // with an unhandled error.
                    Toast.makeText(applicationContext, "分享信息获取失败:${it.message}", Toast.LENGTH_SHORT).show()
                })
    }

    val shareUrl: String
        get() {
            // The value is recomputed on every access. The cast throws if the delegate holds
            // nothing, or another type, under "userinfo".
            val dataBean = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
            val sdkid = Configuration.impl().getInt("VALMELOR_ID")
            // With userid 42 and VALMELOR_ID 7 the path ends in "/userid/42/appid/7".
            return "http://share.example/aboutshare/afterclick/userid/${dataBean.userid}/appid/$sdkid"
        }

    private var keyboard: KeyBoard? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_share)
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            // Setting this shared flag makes UserActivity finish as soon as it resumes, so this
            // button also closes the screens beneath.
            GlobalVar.finish = true
            finish()
        }
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.titleView).text = "分享有礼"
        findViewById<TextView>(R.id.downloadXiaoxin).setOnClickListener {
            DownloadUtil.downloadXiaoxin(this, "https://download.example/app.apk")
        }
        loadShareInfo()
        // Outside portrait mode keyboard stays null, which is why onDestroy checks it before
        // unbinding.
        if (Configuration.impl().isPortrait){
            // resize the share container when the soft keyboard height changes
            keyboard = KeyBoard.bind(this, KeyBoard.KeyboardListener {
                findViewById<LinearLayout>(R.id.shareContainer).layoutParams.height = it
                findViewById<LinearLayout>(R.id.shareContainer).requestLayout()
            }, KeyBoard.KeyboardListener {
                findViewById<LinearLayout>(R.id.shareContainer).layoutParams.height = it
                findViewById<LinearLayout>(R.id.shareContainer).requestLayout()
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        if (keyboard != null){
            keyboard!!.unbind()
        }
    }
}
