/*
 * Shows a year-month-day picker for the user's birthday and sends the chosen date to the server as
 * a yyyy-MM-dd string. If the user object held under "userinfo" already has a birthday, the picker
 * opens on it, the submit button is disabled and a click-absorbing overlay covers the picker. On a
 * successful request, the same user object gets birth set to true and the new date string, and the
 * screen closes.
 */
package com.valmelor.center.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.didi.virtualapk.Systems
import com.valmelor.birthday.picker.TimePickerView
import com.valmelor.center.R
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser

import java.text.SimpleDateFormat
import java.util.Calendar

import valmelor.mobile.framework.dialog.LoadingDialog
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.components.RxActivity

class BindBirthActivity : RxActivity() {

    private fun bindBirthday(birthday: String) {
        val dialog = LoadingDialog().setMessage("与服务器\n通讯中")
        dialog.show(this)
        // The user object is read before the request starts, so the success callback updates that
        // same instance.
        val user = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean
        YDelegateSdk.delegate().retrofit.bindBirthDay(birthday).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(Consumer {
                    dialog.dismiss()
                    if (it != null && it.result == 0) {
                        Toast.makeText(Systems.getContext(), "生日设置成功", Toast.LENGTH_SHORT).show()
                        user?.birth = true
                        user?.birthday = birthday
                        finish()
                    } else {
                        Toast.makeText(Systems.getContext(), "生日设置失败:${it.error}", Toast.LENGTH_SHORT).show()
                    }
                }, Consumer {
                    dialog.dismiss()
                    Toast.makeText(Systems.getContext(), "生日设置失败:${it.message}", Toast.LENGTH_SHORT).show()
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_bind_birth)
        val backToGame = findViewById<TextView>(R.id.backToGame)
        backToGame.setOnClickListener {
            // backToGame sets the shared GlobalVar.finish flag before closing, while backToLast
            // only closes this screen.
            GlobalVar.finish = true
            finish()
        }
        val backToLast = findViewById<ImageView>(R.id.backToLast)
        backToLast.setOnClickListener {
            finish()
        }
        val title = findViewById<TextView>(R.id.titleView)
        title.text = "生日设置"
        // Selects which picker columns are shown: the first three flags are on and the last three
        // are off.
        val type = booleanArrayOf(true, true, true, false, false, false)
        // This is the default when no birthday is stored; it must use the yyyy-MM-dd pattern
        // because it is parsed with that pattern below.
        var curTime = "1990-01-01"
        val user = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean
        if (!TextUtils.isEmpty(user?.birthday)) {
            val button = findViewById<Button>(R.id.sumbitBirth)
            button.isEnabled = false
            curTime = user?.birthday!!
        }
        val start = Calendar.getInstance()
        // Calendar months are zero-based, so 0 is January; the allowed range runs from 1 January
        // 1900 to the current moment.
        start.set(1900, 0, 1)
        val end = Calendar.getInstance()
        val now = Calendar.getInstance()
        // A stored "2001-03-05" parses to 5 March 2001, which becomes the picker's starting date.
        now.time = SimpleDateFormat("yyyy-MM-dd").parse(curTime)
        // The select listener is empty because the date is read from view.date when the submit
        // button is clicked.
        val view = TimePickerView.Builder(this, TimePickerView.OnTimeSelectListener { _, _ ->

        }).setRangDate(start, end).setDate(now).isCyclic(true).setType(type).setDecorView(findViewById<FrameLayout>(R.id.birthLayout)).build()
        view.setDate(now)
        view.show()
        if (!TextUtils.isEmpty(user?.birthday)) {
            // Covers the picker so a birthday that is already set cannot be changed
            val blockView = LinearLayout(this)
            // An empty click listener makes the overlay clickable, so it consumes taps before they
            // reach the picker underneath.
            blockView.setOnClickListener {

            }
            (findViewById<FrameLayout>(R.id.birthLayout)).addView(blockView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        val button = findViewById<Button>(R.id.sumbitBirth)
        button.setOnClickListener {
            val date = view.date
            // Formatting with the same pattern used for parsing means picking 5 March 2001 sends
            // "2001-03-05".
            val text = SimpleDateFormat("yyyy-MM-dd").format(date)
            bindBirthday(text)
        }
    }
}
