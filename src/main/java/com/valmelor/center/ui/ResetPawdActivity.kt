/*
 * Shows a password-change screen in one of two modes: old and new password entry, or reset by SMS
 * code when the stored user record has a mobile number. Each submit path checks its fields, shows
 * a LoadingDialog, runs the matching retrofit call on an IO thread and handles the BeanCode result
 * on the main thread. Every successful change goes through clearSavedCredentials, which blanks the
 * saved token and password, raises GlobalVar.finish and GlobalVar.restart and closes the screen.
 * Requesting a code starts a 60-second countdown bound to the activity's DESTROY event. In
 * portrait, a KeyBoard binding resizes the password container until onDestroy unbinds it.
 */
package com.valmelor.center.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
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
import com.valmelor.realsdk.http.FxApi
import com.valmelor.realsdk.http.bean.BeanCode
import com.valmelor.realsdk.http.bean.BeanUser

import java.util.concurrent.TimeUnit

import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.dialog.LoadingDialog
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity

class ResetPawdActivity : RxActivity() {
    /**
     * Set only in portrait mode and null otherwise, which is why onDestroy uses a safe call.
     */
    private var keyboard: KeyBoard? = null
    override fun finish() {
        super.finish()
        // Runs after super.finish on every close path, including back press and
        // clearSavedCredentials, so the screen leaves with no exit animation.
        overridePendingTransition(0,0)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_reset_pawd)

        findViewById<TextView>(R.id.titleView).text = "修改密码"
        // 返回游戏按钮
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            // Raises the same flag that clearSavedCredentials raises; backToLast and the back key
            // close the screen without setting it.
            GlobalVar.finish = true
            finish()
        }

        // 返回上一级按钮：只关闭当前页面
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }
        findViewById<Button>(R.id.submitReset).setOnClickListener {
            submitNewPassword()
        }
        // 已绑定手机号时改用手机验证码重置密码
        val beanUser = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
        // A non-empty mobile hides the old and new password layout and pre-fills the number. An
        // empty or null mobile keeps the normal layout.
        if (!TextUtils.isEmpty(beanUser.mobile)) {
            findViewById<LinearLayout>(R.id.normalResetPawdLayout).visibility = View.GONE
            findViewById<LinearLayout>(R.id.mobileResetPawdLayout).visibility = View.VISIBLE
            findViewById<EditText>(R.id.pawdMobile).setText(beanUser.mobile)
        }
        // When true, no old password is asked for. submitNewPassword then skips the old-password
        // check and calls firstModifyPassword.
        if (GlobalVar.password) {
            findViewById<LinearLayout>(R.id.oldPasswordLayout).visibility = View.GONE
        }

        // 手机验证码重置密码
        findViewById<Button>(R.id.pawdMobileDoFind).setOnClickListener {
            resetPasswordByMobile()
        }
        // 获取手机验证码
        findViewById<TextView>(R.id.pawdMobileGetCode).setOnClickListener {
            val mobile = findViewById<EditText>(R.id.pawdMobile).text.toString()
            // Checks only the length of the untrimmed text, not whether it is all digits, while
            // the request below sends the trimmed text.
            if(mobile.length != 11) {
                Toast.makeText(Systems.getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            val loadingDialog =
                LoadingDialog().setMessage("通信中")
            loadingDialog.show(this)
            YDelegateSdk.delegate().retrofit.mobileCode(
                FxApi.CODE_PASSWORD,
                findViewById<EditText>(R.id.pawdMobile).text.toString().trim()
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<BeanCode> {
                    // The countdown starts only on result 0. Any other result shows the server's
                    // error text. The dialog is closed by the completion Action, not here.
                    if(it != null && it.result == 0) {
                        startCodeCountdown()
                        Toast.makeText(Systems.getContext(), "验证码发送成功", Toast.LENGTH_SHORT).show()
                    }else {
                        Toast.makeText(Systems.getContext(), it.error, Toast.LENGTH_SHORT).show()
                    }
                }, Consumer<Throwable> {
                    // In RxJava, onError and onComplete exclude each other, so the Action below
                    // never runs on failure and the dialog must be closed here.
                    loadingDialog.dismiss()
                    Toast.makeText(Systems.getContext(), "验证码获取失败", Toast.LENGTH_SHORT).show()
                }, Action {
                    loadingDialog.dismiss();
                })
        }

        // 初始化软键盘监听
        if (Configuration.impl().isPortrait) {
            // Both listeners apply the reported height to passwordContainer and then request a new
            // layout pass.
            keyboard =  KeyBoard.bind(this,
                KeyBoard.KeyboardListener { height ->
                    findViewById<LinearLayout>(R.id.passwordContainer).layoutParams.height = height
                    findViewById<LinearLayout>(R.id.passwordContainer).requestLayout()
                },
                KeyBoard.KeyboardListener { height ->
                    findViewById<LinearLayout>(R.id.passwordContainer).layoutParams.height = height
                    findViewById<LinearLayout>(R.id.passwordContainer).requestLayout()
                })

        }
    }

    override fun onBackPressed() {
        // Closes the screen like backToLast, leaving GlobalVar.finish unchanged.
        finish()
    }

    private fun submitNewPassword() {
        // 校验参数
        val password = findViewById<EditText>(R.id.oldPassword).text.toString()
        // Checked only when an old password is required. A value of "  abc12 " trims to "abc12",
        // length 5, and is rejected.
        if (password.trim().length < 6 && !GlobalVar.password) {
            Toast.makeText(Systems.getContext(), "原始密码长度错误", Toast.LENGTH_SHORT).show()
            return
        }
        val newPassword = findViewById<EditText>(R.id.newPassword).text.toString()
        if(newPassword.trim().length < 6) {
            Toast.makeText(Systems.getContext(), "新密码长度错误", Toast.LENGTH_SHORT).show()
            return
        }
        // Both values are compared after trimming, so "abcdef " and "abcdef" count as equal.
        val trimmedNewPassword = findViewById<EditText>(R.id.newPassword).text.toString().trim()
        val sureNewPassword = findViewById<EditText>(R.id.sureNewPassword).text.toString().trim()
        if (trimmedNewPassword != sureNewPassword) {
            Toast.makeText(Systems.getContext(), "两次新密码输入不一致", Toast.LENGTH_SHORT).show()
            return
        }

        val loadingDialog = LoadingDialog().setMessage("与服务器\n通讯中")
        loadingDialog.show(this)
        // firstModifyPassword sends only the trimmed new password. modifyPassword sends the
        // trimmed old and new passwords.
        if (GlobalVar.password) {
            YDelegateSdk.delegate().retrofit.firstModifyPassword(
                findViewById<EditText>(R.id.newPassword).text.toString().trim()
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<BeanCode> {
                    // No completion Action is passed here, so the dialog is closed in both the
                    // result handler and the error handler.
                    loadingDialog.dismiss()
                    if (it != null && it.result == 0) {
                        Toast.makeText(Systems.getContext(), "密码修改成功", Toast.LENGTH_SHORT).show()
                        clearSavedCredentials()
                    } else {
                        Toast.makeText(Systems.getContext(), "密码修改失败:${it.error}", Toast.LENGTH_SHORT)
                            .show()
                    }
                }, Consumer<Throwable> {
                    loadingDialog.dismiss()
                    Toast.makeText(Systems.getContext(), "密码修改失败:${it.message}", Toast.LENGTH_SHORT).show()
                })
        }
        else {
            YDelegateSdk.delegate().retrofit.modifyPassword(
                findViewById<EditText>(R.id.oldPassword).text.toString().trim(),
                findViewById<EditText>(R.id.newPassword).text.toString().trim()
            ).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<BeanCode> {
                    loadingDialog.dismiss()
                    if (it != null && it.result == 0) {
                        Toast.makeText(Systems.getContext(), "密码修改成功", Toast.LENGTH_SHORT).show()
                        clearSavedCredentials()
                    } else {
                        Toast.makeText(Systems.getContext(), "密码修改失败:${it.error}", Toast.LENGTH_SHORT)
                            .show()
                    }
                }, Consumer<Throwable> {
                    loadingDialog.dismiss()
                    Toast.makeText(Systems.getContext(), "密码修改失败:${it.message}", Toast.LENGTH_SHORT).show()
                })
        }
    }

    private fun resetPasswordByMobile() {
        // 校验输入
        val mobile =findViewById<EditText>(R.id.pawdMobile).text.toString()
        // Checks run in order: mobile, then password, then code. The first failure shows its toast
        // and stops the request.
        if(mobile.length != 11) {
            Toast.makeText(Systems.getContext(), "请输入正确的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        // Only a minimum length of 6 is enforced, measured on the untrimmed text.
        if(findViewById<EditText>(R.id.pawdMobilePassword).text.toString().length < 6) {
            Toast.makeText(Systems.getContext(), "请输入6-20位密码", Toast.LENGTH_SHORT).show()
            return
        }
        if(findViewById<EditText>(R.id.pawdMobileCode).text.toString().length < 6) {
            Toast.makeText(Systems.getContext(), "请输入6位验证码", Toast.LENGTH_SHORT).show()
            return
        }

        val loadingDialog = LoadingDialog().setMessage("通讯中")
        loadingDialog.show(this)
        YDelegateSdk.delegate().retrofit.resetPassword(
            findViewById<EditText>(R.id.pawdMobile).text.toString().trim(),
            findViewById<EditText>(R.id.pawdMobilePassword).text.toString().trim(),
            findViewById<EditText>(R.id.pawdMobileCode).text.toString().trim()
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<BeanCode> {
                // The dialog is closed by the completion Action on success, or by the error
                // handler on failure.
                if(it != null && it.result == 0) {
                    Toast.makeText(Systems.getContext(), "密码修改成功", Toast.LENGTH_SHORT).show()
                    clearSavedCredentials()
                } else {
                    Toast.makeText(Systems.getContext(), "密码修改失败:${it.error}", Toast.LENGTH_SHORT).show()
                }
            }, Consumer<Throwable> {
                loadingDialog.dismiss()
                Toast.makeText(Systems.getContext(), "密码修改失败:${it.message}", Toast.LENGTH_SHORT).show()
            }, Action {
                loadingDialog.dismiss()
            })
    }

    private fun startCodeCountdown() {
        // Disabled so that no second code request can start while the countdown runs.
        findViewById<TextView>(R.id.pawdMobileGetCode).isEnabled = false
        findViewById<TextView>(R.id.pawdMobileGetCode).text = "60秒"
        findViewById<TextView>(R.id.pawdMobileGetCode).setTextColor(0xFF999999.toInt())
        var disposable: Disposable? = null
        // interval emits 0, 1, 2, and so on, with the first tick one second after subscribing.
        // Tick 0 shows "60秒" again and tick 59 shows "1秒". Tick 60 restores the button, so "60秒"
        // stays visible for about two seconds.
        disposable = Observable.interval(1, TimeUnit.SECONDS)
            .subscribeOn(Schedulers.io())
            .compose(bindUntilEvent(ActivityEvent.DESTROY))
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(Consumer<Long> {
                if(it < 60) {
                    findViewById<TextView>(R.id.pawdMobileGetCode).text = "${60 - it}秒"
                    findViewById<TextView>(R.id.pawdMobileGetCode).setTextColor(0xFF999999.toInt())
                } else {
                    findViewById<TextView>(R.id.pawdMobileGetCode).isEnabled = true
                    findViewById<TextView>(R.id.pawdMobileGetCode).text = "获取验证码"
                    findViewById<TextView>(R.id.pawdMobileGetCode).setTextColor(0xFF34C083.toInt())
                    // The first tick arrives at least a second after subscribe returns, so by then
                    // disposable already holds this subscription.
                    disposable?.dispose()
                }
            }, Consumer<Throwable> {

            })
    }

    // 密码修改成功后清除本地保存的账号密码
    private fun clearSavedCredentials() {
        // Has the same "userinfo" requirement as onCreate. The userid selects which user_v2 row is
        // blanked.
        val beanUser = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
        Toast.makeText(Systems.getContext(), "密码修改成功，游戏将重新启动", Toast.LENGTH_SHORT).show()
        try {
            // If mSqlite is null, the !! throws. The catch below also takes that exception, so the
            // flags and finish still run.
            YDelegateSdk.delegate().mSqlite!!.getWritableDatabase()
                .execSQL("update user_v2 set token='',pawd='' where uuid=?", arrayOf<Any?>(beanUser.userid))
        }catch (e: Exception) {
            e.printStackTrace()
        }
        // Both flags are set after the update attempt, whether it succeeded or failed.
        GlobalVar.finish = true
        GlobalVar.restart = true
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Runs after super.onDestroy and does nothing when no keyboard was bound outside portrait
        // mode.
        keyboard?.unbind()
    }
}
