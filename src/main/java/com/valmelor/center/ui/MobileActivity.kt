/*
 * Shows a screen for binding or changing the account's mobile number, driven by the intent's
 * "type" extra: 0 and 1 bind a number, and any other value changes the stored one. The number
 * fields feed requestMobileCode, which asks the server for a code and starts a 60-second button
 * countdown on success. submitMobile then sends bindMobile or changeMobile according to codeType,
 * which onCreate sets. On success it writes the number into the shared userinfo object and closes.
 * The companion's ignore reads the day stamp and user id that onCreate saves for type 0.
 */
package com.valmelor.center.ui

import android.os.Bundle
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
import valmelor.mobile.framework.preferences.KPServices
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity

class MobileActivity: RxActivity() {

    /**
     * Set only in portrait mode and released in onDestroy; it stays null otherwise, hence the safe
     * call there.
     */
    private var keyboard: KeyBoard? = null

    /**
     * Created lazily on the first lookup, so no map exists until a view is needed.
     */
    private var viewCache: HashMap<Int, View>? = null

    // Looks each view up once and keeps it by id
    override fun <T : View> findViewById(id: Int): T {
        // Each later call for the same id returns the stored instance instead of searching the
        // view tree again. The many repeated lookups in this class depend on this cache.
        if (viewCache == null) viewCache = HashMap()
        var view = viewCache!![id]
        if (view == null) {
            view = super.findViewById<View>(id)
            viewCache!!.put(id, view)
        }
        return view as T
    }

    /**
     * Chooses the code purpose and which submit request runs. It stays CODE_BIND unless onCreate
     * sees a type other than 0 or 1.
     */
    private var codeType: String = FxApi.CODE_BIND

    private fun requestMobileCode() {
        // Only an exact length of 11 characters after trimming passes. For example, "138 0013
        // 8000" keeps its inner spaces, is 13 characters long and is rejected before any dialog
        // opens.
        if (findViewById<EditText>(R.id.oldMobile).text.toString().trim().length != 11) {
            Toast.makeText(Systems.getContext(), "请输入完整的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = LoadingDialog()
                .setMessage("与服务器\n通讯中")
        dialog.show(this)
        // bindUntilEvent(DESTROY) ends the request if the activity is destroyed, so neither
        // callback runs against dismissed views. The work runs on the io scheduler and the results
        // arrive on the main thread.
        YDelegateSdk.delegate().getRetrofit()
                .mobileCode(codeType, findViewById<EditText>(R.id.oldMobile).text.toString().trim())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object :Consumer<BeanCode>{
                    override fun accept(code: BeanCode?) {
                        dialog.dismiss()
                        // A null body and any nonzero result are both failures; only result 0
                        // starts the countdown.
                        if(code != null && code.result == 0){
                            Toast.makeText(Systems.getContext(), "验证码发送成功", Toast.LENGTH_SHORT).show()
                            startCountdown()
                        }else{
                            Toast.makeText(Systems.getContext(), "验证码发送失败:${code?.error}", Toast.LENGTH_SHORT).show()
                        }
                    }
                }, object : Consumer<Throwable>{
                    override fun accept(e: Throwable) {
                        dialog.dismiss()
                        Toast.makeText(Systems.getContext(), "验证码发送失败:${e.message}", Toast.LENGTH_SHORT).show()
                    }
                })
    }

    /**
     * The button is disabled at once and shows 60 before the first tick arrives.
     */
    private fun startCountdown(){
        findViewById<TextView>(R.id.bindMobileGetCode).isEnabled = false
        findViewById<TextView>(R.id.bindMobileGetCode).text = "60秒"
        findViewById<TextView>(R.id.bindMobileGetCode).setTextColor(0xff999999.toInt())
        // Declared before assignment so the tick handler can dispose its own subscription. By the
        // time the final tick fires, subscribe has long since returned and timer is set.
        var timer:Disposable? = null
        timer = Observable.interval(1, TimeUnit.SECONDS)
                .subscribeOn(Schedulers.io())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<Long>{
                    override fun accept(value: Long) {
                        // interval emits 0, 1, 2 and so on, one per second starting one second in.
                        // Tick 0 shows 60 and tick 59 shows 1. Tick 60, about 61 seconds after the
                        // start, re-enables the button, restores its green color and stops the
                        // timer.
                        if(value < 60) {
                            findViewById<TextView>(R.id.bindMobileGetCode).text = "${60-value}秒"
                            findViewById<TextView>(R.id.bindMobileGetCode).setTextColor(0xff999999.toInt())
                        }else{
                            findViewById<TextView>(R.id.bindMobileGetCode).isEnabled = true
                            findViewById<TextView>(R.id.bindMobileGetCode).text = "获取验证码"
                            findViewById<TextView>(R.id.bindMobileGetCode).setTextColor(0xff34c083.toInt())
                            timer?.dispose()
                        }
                    }
                },object: Consumer<Throwable>{
                    override fun accept(t: Throwable?) {

                    }
                })
    }

    private fun submitMobile(){
        // In bind mode the new-number row is hidden, so the old number is copied into it. This
        // copy must happen before the checks below, or the new-number length check would always
        // reject a bind.
        if(codeType == FxApi.CODE_BIND){
            findViewById<EditText>(R.id.newMobile).setText(findViewById<EditText>(R.id.oldMobile).text.toString().trim())
        }
        if (findViewById<EditText>(R.id.oldMobile).text.toString().trim().length != 11) {
            Toast.makeText(Systems.getContext(), "请输入完整的手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<EditText>(R.id.newMobile).text.toString().trim().length != 11) {
            Toast.makeText(Systems.getContext(), "请输入新手机号", Toast.LENGTH_SHORT).show()
            return
        }
        if (findViewById<EditText>(R.id.mobileCode).text.toString().trim().length != 6) {
            Toast.makeText(Systems.getContext(), "请输入完整的验证码", Toast.LENGTH_SHORT).show()
            return
        }
        val dialog = LoadingDialog()
                .setMessage("与服务器\n通讯中")
        dialog.show(this)
        // This is the shared session object from the SDK delegate. On success it is updated in
        // place, so other readers see the new number without a reload.
        val userInfo: BeanUser.DataBean? = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean?
        if(codeType == FxApi.CODE_BIND){
            YDelegateSdk.delegate().getRetrofit()
                    .bindMobile(findViewById<EditText>(R.id.oldMobile).text.toString().trim(), findViewById<EditText>(R.id.mobileCode).text.toString().trim())
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<BeanCode>{
                        override fun accept(code: BeanCode?) {
                            dialog.dismiss()
                            if(code != null && code.result == 0){
                                Toast.makeText(Systems.getContext(), "手机号绑定成功", Toast.LENGTH_SHORT).show()
                                // Bind stores the number typed in the first field, while change
                                // stores the value from the new-number field.
                                userInfo?.mobile = findViewById<EditText>(R.id.oldMobile).text.toString().trim()
                                finish()
                            }else{
                                Toast.makeText(Systems.getContext(), "手机号绑定失败:${code?.error}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, object : Consumer<Throwable>{
                        override fun accept(e: Throwable) {
                            dialog.dismiss()
                            Toast.makeText(Systems.getContext(), "手机号绑定失败:${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    })
        }else {
            YDelegateSdk.delegate().getRetrofit()
                    .changeMobile(findViewById<EditText>(R.id.oldMobile).text.toString().trim(), findViewById<EditText>(R.id.newMobile).text.toString().trim(), findViewById<EditText>(R.id.mobileCode).text.toString().trim())
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(object : Consumer<BeanCode> {
                        override fun accept(code: BeanCode?) {
                            dialog.dismiss()
                            if (code != null && code.result == 0) {
                                Toast.makeText(Systems.getContext(), "手机号修改成功", Toast.LENGTH_SHORT).show()
                                userInfo?.mobile = findViewById<EditText>(R.id.newMobile).text.toString().trim()
                                finish()
                            } else {
                                Toast.makeText(Systems.getContext(), "手机号修改失败:${code?.error}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, object : Consumer<Throwable> {
                        override fun accept(e: Throwable) {
                            dialog.dismiss()
                            Toast.makeText(Systems.getContext(), "手机号修改失败:${e.message}", Toast.LENGTH_SHORT).show()
                        }
                    })
        }
    }

    /**
     * Passing 0 for both animations closes the screen with no transition. Back presses and both
     * back buttons all end up here.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing extra defaults to 0, which is treated as a bind.
        val type = intent.getIntExtra("type", 0)
        // Records today and the current user id. After that, the companion's ignore returns true
        // for this user for the rest of the day.
        if(type == 0){
            KPServices.preference()
                    .edit()
                    .putLong("mobiletm", YDelegateSdk.today())
                    .apply()
            KPServices.preference()
                    .edit()
                    .putString("mobilenm", (YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean).userid)
                    .apply()
        }
        setContentView(R.layout.act_mobile)

        // Types 0 and 1 hide the new-number row and keep CODE_BIND. Any other type switches to
        // CODE_PASSWORD, fills the old number from the session and locks that field, because the
        // user must verify their existing number.
        if (type == 1 || type == 0) {
            findViewById<LinearLayout>(R.id.newMobileLayout).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).setText("绑定手机")
        } else {
            codeType = FxApi.CODE_PASSWORD
            findViewById<TextView>(R.id.titleView).setText("修改手机")
            val userInfo: BeanUser.DataBean? = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean?
            findViewById<EditText>(R.id.oldMobile).setText(userInfo?.mobile)
            findViewById<EditText>(R.id.oldMobile).isEnabled = false
        }

        findViewById<TextView>(R.id.backToGame).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Sets the shared flag before closing, which sets this button apart from
                // backToLast, which only closes.
                GlobalVar.finish = true
                finish()
            }
        })

        findViewById<ImageView>(R.id.backToLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        findViewById<TextView>(R.id.bindMobileGetCode).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                requestMobileCode()
            }
        })

        findViewById<Button>(R.id.submitBindMobile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                submitMobile()
            }
        })

        // The keyboard listener is bound only in portrait mode. Both callbacks resize the
        // container to the height they report, so the form follows the keyboard as it opens and
        // closes.
        if (Configuration.impl().isPortrait()) {
            keyboard = KeyBoard.bind(this, object : KeyBoard.KeyboardListener {
                override fun onHeightChanged(height: Int) {
                    findViewById<LinearLayout>(R.id.mobileContainer).layoutParams.height = height
                    findViewById<LinearLayout>(R.id.mobileContainer).requestLayout()
                }
            }, object : KeyBoard.KeyboardListener {
                override fun onHeightChanged(height: Int) {
                    findViewById<LinearLayout>(R.id.mobileContainer).layoutParams.height = height
                    findViewById<LinearLayout>(R.id.mobileContainer).requestLayout()
                }
            })
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        keyboard?.unbind()
    }

    companion object {
        /**
         * Returns true only if the stored day equals today and the stored user id equals the
         * current user's id. A first run keeps the defaults of 0 and an empty string, and a
         * different day makes it return false before the session object is read.
         */
        fun ignore():Boolean{
            val tm = KPServices.preference()
                    .getLong("mobiletm", 0L)
            val lastUser = KPServices.preference()
                    .getString("mobilenm", "")
            if(tm != YDelegateSdk.today()){
                return false
            }
            val userInfo = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
            if(lastUser != userInfo.userid){
                return false
            }
            return true
        }
    }
}
