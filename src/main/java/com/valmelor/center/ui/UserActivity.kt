/*
 * Shows either the account-safety section or the user-info section of one layout, chosen by the
 * boolean "safe" extra, and turns each row into a launcher for another screen. Launching and
 * finishing run with zero transition animations. The startActivity override hides userLayout
 * whenever another screen opens. onResume shows userLayout again and refreshes the avatar,
 * nickname, mobile row and identity row from the stored "userinfo", so changes made in child
 * screens appear on return. When GlobalVar.finish is set, onResume closes this screen instead.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valmelor.center.R
import com.valmelor.center.picasso.RoundTransform
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser
import com.valmelor.realsdk.ui.IdentityActivity

import valmelor.mobile.framework.utils.AndroidUtils
import com.trello.rxlifecycle2.components.RxActivity

class UserActivity : RxActivity() {

    private fun launchActivity(c: Class<out Activity>) {
        startActivity(Intent(this, c))
        // Zero enter and exit animations make the switch instant. The startActivity call above
        // goes through this class's override, so userLayout is hidden as well.
        overridePendingTransition(0, 0)
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        // Routing back through finish gives the same animation-free exit as the buttons.
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_user)
        // A missing extra defaults to the user-info view, and each branch hides the other section.
        val safe = intent.getBooleanExtra("safe", false)
        if (safe) {
            findViewById<LinearLayout>(R.id.userInfoLayout).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).text = "账户安全"
        } else {
            findViewById<LinearLayout>(R.id.userSafeLayout).visibility = View.GONE
            findViewById<TextView>(R.id.titleView).text = "用户信息"
        }
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            GlobalVar.finish = true
            finish()
        }
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }

        findViewById<LinearLayout>(R.id.identityLayout).setOnClickListener {
            launchActivity(IdentityActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.userAvatarLayout).setOnClickListener {
            launchActivity(AvatarActivity::class.java)
            findViewById<LinearLayout>(R.id.userLayout).visibility = View.VISIBLE
        }
        findViewById<LinearLayout>(R.id.nickNameLayout).setOnClickListener {
            launchActivity(NickNameActivity::class.java)
        }

        findViewById<LinearLayout>(R.id.birthdayLayout).setOnClickListener {
            launchActivity(BindBirthActivity::class.java)
        }
        findViewById<LinearLayout>(R.id.rechargeHistroyLayout).setOnClickListener {
            launchActivity(PayHistroyActivity::class.java)
        }

        findViewById<LinearLayout>(R.id.bindMobileLayout).setOnClickListener {
            // The stored user is read at click time, so a mobile bound since onCreate selects type
            // 2. The cast throws if no BeanUser.DataBean is stored.
            val dataBean = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
            val intent = Intent(this@UserActivity, MobileActivity::class.java)
            // type 1: bind a new mobile, type 2: change the bound mobile
            if (TextUtils.isEmpty(dataBean.mobile)) {
                intent.putExtra("type", 1)
            } else {
                intent.putExtra("type", 2)
            }
            // This calls startActivity directly rather than launchActivity, so no
            // overridePendingTransition call follows, but the override still hides userLayout.
            startActivity(intent)
        }
        findViewById<LinearLayout>(R.id.modifyPasswordLayout).setOnClickListener {
            launchActivity(ResetPawdActivity::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        if (GlobalVar.finish) {
            finish()
        } else {
            findViewById<LinearLayout>(R.id.userLayout).visibility = View.VISIBLE
            val dataBean = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
            // The photo is loaded at 30dp square in the lower-memory ARGB_4444 format and rounded
            // with a 15dp radius.
            Picasso.with(this).load(dataBean.photo).resize(AndroidUtils.dp(30f), AndroidUtils.dp(30f)).config(Bitmap.Config.ARGB_4444).transform(RoundTransform(AndroidUtils.dp(15f))).into(findViewById<ImageView>(R.id.userAvatar))
            findViewById<TextView>(R.id.nickName).text = dataBean.nickname
            // Child 0 of the row is the label and child 1 the value. An empty mobile shows a red
            // prompt to bind; otherwise the grey value shows the number.
            if (TextUtils.isEmpty(dataBean.mobile)) {
                (findViewById<LinearLayout>(R.id.bindMobileLayout).getChildAt(0) as TextView).text = "绑定手机"
                (findViewById<LinearLayout>(R.id.bindMobileLayout).getChildAt(1) as TextView).text = "去绑定"
                (findViewById<LinearLayout>(R.id.bindMobileLayout).getChildAt(1) as TextView).setTextColor(0xFFFF0000.toInt())
            } else {
                (findViewById<LinearLayout>(R.id.bindMobileLayout).getChildAt(0) as TextView).text = "修改手机"
                val view = (findViewById<LinearLayout>(R.id.bindMobileLayout).getChildAt(1) as TextView)
                var replace = dataBean.mobile
                // mask the middle digits of an 11-digit numeric mobile number
                if (!TextUtils.isEmpty(replace) && replace.length == 11) {
                    try {
                        // The parse is only a check: a non-numeric string throws, the catch leaves
                        // replace unchanged, and the raw text is shown. For 12345678901,
                        // substring(0, 3) is "123" and substring(7, 11) is "8901", giving
                        // "123****8901".
                        replace.toLong()
                        val s1 = replace.substring(0, 3)
                        val t = replace.substring(7, 11)
                        replace = s1 + "****" + t
                    } catch (e: Exception) { }
                }
                view.text = replace
                (findViewById<LinearLayout>(R.id.bindMobileLayout).getChildAt(1) as TextView).setTextColor(0xFF777777.toInt())
            }
            // A certified user has the identity row and its divider hidden. Nothing in this class
            // shows them again, so they stay hidden for the rest of the activity's life.
            if (dataBean.isCertify) {
                findViewById<View>(R.id.identityLine).visibility = View.GONE
                findViewById<LinearLayout>(R.id.identityLayout).visibility = View.GONE
            }
        }
    }

    override fun startActivity(intent: Intent?) {
        super.startActivity(intent)
        // Every launch from this screen hides the user section, and onResume restores it on
        // return.
        findViewById<LinearLayout>(R.id.userLayout).visibility = View.GONE
    }
}
