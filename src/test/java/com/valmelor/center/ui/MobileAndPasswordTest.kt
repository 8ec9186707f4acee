/*
 * Tests the account-safety screens for binding or changing a mobile number and for resetting the
 * password against the test server's "account" and "codes" data. Before each test, RxJava's
 * computation scheduler is swapped for one backed by a `TestScheduler`, so the code-request
 * countdown only moves when `tick` advances the clock. `safety` sets the account's mobile and
 * first-password flag, both on the server and on the cached user, and then opens the tab. Input
 * checks are asserted through the latest toast, which `click` reads at once and `clickAndWait`
 * waits for. Server results are checked on the account JSON, on the login row saved in SQLite and
 * on the `GlobalVar` restart flags.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser
import io.reactivex.Scheduler
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class MobileAndPasswordTest {
    /**
     * Shared by every scheduler the handler returns, so advancing this one clock drives all their
     * work.
     */
    private val clock = TestScheduler()
    @Volatile private var timers = 0

    /** Timers run on the test clock; [timers] counts those queued on it (from the io thread). */
    @Before
    fun useTestClock() {
        // The handler runs whenever the computation scheduler is resolved; each returned scheduler
        // hands out workers from `clock`, so nothing it schedules runs until `clock` is advanced.
        RxJavaPlugins.setComputationSchedulerHandler {
            object : Scheduler() {
                override fun createWorker() = clock.createWorker()
                /**
                 * Periodic tasks still go through the clock's worker; the counter lets tests wait
                 * until a countdown is queued before they advance time.
                 */
                override fun schedulePeriodicallyDirect(run: Runnable, delay: Long, period: Long, unit: TimeUnit) =
                    super.schedulePeriodicallyDirect(run, delay, period, unit).also { timers++ }
            }
        }
    }

    @After
    fun resetClock() {
        // Restores RxJava's default schedulers so that later tests do not run on this test's
        // clock.
        RxJavaPlugins.reset()
    }

    private val user get() = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean
    private val account get() = Host.server.data.getJSONObject("account")
    private val toast get() = ShadowToast.getTextOfLatestToast()

    /**
     * The verification code the server stored for that mobile after a code request; it throws if
     * none was requested.
     */
    private fun codeFor(mobile: String) = Host.server.data.getJSONObject("codes").getString(mobile)

    /** The centre's account-safety tab, the account's mobile (and first-password flag) set beforehand. */
    private fun safety(mobile: String = "13812345678", firstPassword: Boolean = false): ActivityController<Activity> {
        Host.start()
        // The server account and the cached user must agree, because the screens read the local
        // copy while the server checks the request.
        account.put("mobile", mobile).put("isFirstEditPawd", firstPassword)
        user.mobile = mobile
        // An empty mobile opens the bind and old-password flows, while a set mobile opens the
        // change and mobile-code flows.
        return Host.openTab("账户安全")
    }

    private fun open(from: Activity, row: Int): Activity {
        from.findViewById<View>(row).performClick()
        return Host.next(from).get()
    }

    private fun type(screen: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { screen.findViewById<EditText>(it.first).setText(it.second) }

    /**
     * Reads the toast right after the click, so it only suits checks the screen answers at once,
     * without a server call.
     */
    private fun click(screen: Activity, id: Int): String? {
        screen.findViewById<View>(id).performClick()
        return toast
    }

    private fun clickAndWait(screen: Activity, id: Int, answer: String) {
        screen.findViewById<View>(id).performClick()
        Host.waitFor { toast == answer }
    }

    /**
     * Advances the test clock first and then idles the main looper, so that label updates the
     * timer posts to the UI thread are applied.
     */
    private fun tick(seconds: Long) {
        clock.advanceTimeBy(seconds, TimeUnit.SECONDS)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Token and password columns of the local `user_v2` row for the current user id, taken from
     * the first matching row.
     */
    private fun savedLogin() = YDelegateSdk.delegate().mSqlite.readableDatabase
        .rawQuery("select token, pawd from user_v2 where uuid=?", arrayOf(user.userid))
        .use { it.moveToFirst(); it.getString(0) to it.getString(1) }

    @Test
    fun bindsAMobileWithTheSmsCode() {
        // With no mobile set, the row opens in bind mode: the title reads "绑定手机" and the
        // new-number field is hidden.
        val controller = safety(mobile = "")
        val bind = open(controller.get(), R.id.bindMobileLayout)
        assertEquals("绑定手机", bind.findViewById<TextView>(R.id.titleView).text.toString())
        assertEquals(View.GONE, bind.findViewById<View>(R.id.newMobileLayout).visibility)
        type(bind, R.id.oldMobile to "13900001111")
        clickAndWait(bind, R.id.bindMobileGetCode, "验证码发送成功")
        type(bind, R.id.mobileCode to codeFor("13900001111"))
        bind.findViewById<View>(R.id.submitBindMobile).performClick()
        Host.waitFor { bind.isFinishing }
        assertEquals("手机号绑定成功", toast)
        assertEquals("13900001111", account.getString("mobile"))
        controller.pause().resume()
        // Pausing and resuming reloads the tab, which now offers a change and shows the number
        // masked to its first 3 and last 4 digits: 13900001111 shows as 139****1111.
        assertEquals(listOf("修改手机", "139****1111"), Host.texts(controller.get().findViewById(R.id.bindMobileLayout)))
    }

    @Test
    fun bindChecksTheTrimmedNumberBeforeTheCode() {
        val bind = open(safety(mobile = "").get(), R.id.bindMobileLayout)
        // A 10-digit number fails the length check both for the code request and for submit, and
        // no code is stored on the server for it.
        type(bind, R.id.oldMobile to "1390000111")
        assertEquals("请输入完整的手机号", click(bind, R.id.bindMobileGetCode))
        assertFalse(Host.server.data.getJSONObject("codes").has("1390000111"))
        assertEquals("请输入完整的手机号", click(bind, R.id.submitBindMobile))
        // The number is trimmed before it is checked, so " 13900001111 " passes and the failure
        // moves on to the 5-digit code; the trimmed number is also copied into the hidden
        // new-number field.
        type(bind, R.id.oldMobile to " 13900001111 ", R.id.mobileCode to "12345")
        assertEquals("请输入完整的验证码", click(bind, R.id.submitBindMobile))
        assertEquals("13900001111", bind.findViewById<EditText>(R.id.newMobile).text.toString())
    }

    @Test
    fun changeChecksNewNumberAndCodeThenTheServersCode() {
        val change = open(safety().get(), R.id.bindMobileLayout)
        val old = change.findViewById<EditText>(R.id.oldMobile)
        assertEquals("修改手机", change.findViewById<TextView>(R.id.titleView).text.toString())
        // When changing, the current number is filled in and cannot be edited.
        assertEquals("13812345678" to false, old.text.toString() to old.isEnabled)
        assertEquals("请输入新手机号", click(change, R.id.submitBindMobile))
        type(change, R.id.newMobile to "13900001111", R.id.mobileCode to "12345")
        assertEquals("请输入完整的验证码", click(change, R.id.submitBindMobile))
        clickAndWait(change, R.id.bindMobileGetCode, "验证码发送成功")
        // When changing, the code is sent to the old number, so that is the number whose code is
        // read.
        val code = codeFor("13812345678")
        // Picks a 6-digit code that is never the real one, so it passes the local length check and
        // only the server rejects it.
        type(change, R.id.mobileCode to if (code == "000000") "111111" else "000000")
        clickAndWait(change, R.id.submitBindMobile, "手机号修改失败:验证码错误")
        assertFalse(change.isFinishing)
        type(change, R.id.mobileCode to code)
        change.findViewById<View>(R.id.submitBindMobile).performClick()
        Host.waitFor { change.isFinishing }
        assertEquals("手机号修改成功", toast)
        assertEquals("13900001111" to "13900001111", account.getString("mobile") to user.mobile)
    }

    @Test
    fun countdownFreesTheButtonAfterSixtySecondsAndStops() {
        val change = open(safety().get(), R.id.bindMobileLayout)
        val button = change.findViewById<TextView>(R.id.bindMobileGetCode)
        // A failed request starts no countdown and leaves the button enabled with its default
        // label.
        Host.server.setOnline(false)
        clickAndWait(change, R.id.bindMobileGetCode, "验证码发送失败:网络连接失败")
        assertEquals("获取验证码" to true, button.text.toString() to button.isEnabled)
        Host.server.setOnline(true)
        clickAndWait(change, R.id.bindMobileGetCode, "验证码发送成功")
        assertEquals("60秒" to false, button.text.toString() to button.isEnabled)
        // The countdown is queued from the io thread, so the clock is advanced only after the
        // timer exists.
        Host.waitFor { timers == 1 }
        tick(60)
        // From the assertions, after t seconds the label reads (61 − t) seconds: 1 s shows 60, 60
        // s shows 1, and at 61 s the button is free again.
        assertEquals("1秒" to false, button.text.toString() to button.isEnabled)
        tick(1)
        assertEquals("获取验证码" to true, button.text.toString() to button.isEnabled)
        // The freed button's text colour is checked against this exact ARGB value.
        assertEquals(0xFF34C083.toInt(), button.currentTextColor)
        clickAndWait(change, R.id.bindMobileGetCode, "验证码发送成功")
        // A second request queues a new timer, and one second later the label still reads 60, so
        // the new countdown is the one that drives the label.
        Host.waitFor { timers == 2 }
        tick(1)
        assertEquals("60秒" to false, button.text.toString() to button.isEnabled)
    }

    @Test
    fun resetsThePasswordByMobileCodeAndBlanksTheSavedLogin() {
        val reset = open(safety().get(), R.id.modifyPasswordLayout)
        // With a mobile on the account, the mobile-code way is shown, the old-password layout is
        // hidden and the number is filled in.
        assertEquals(View.GONE, reset.findViewById<View>(R.id.normalResetPawdLayout).visibility)
        assertEquals("13812345678", reset.findViewById<EditText>(R.id.pawdMobile).text.toString())
        clickAndWait(reset, R.id.pawdMobileGetCode, "验证码发送成功")
        type(reset, R.id.pawdMobilePassword to "newpass1", R.id.pawdMobileCode to codeFor("13812345678"))
        reset.findViewById<View>(R.id.pawdMobileDoFind).performClick()
        Host.waitFor { reset.isFinishing }
        assertEquals("密码修改成功，游戏将重新启动", toast)
        assertEquals("newpass1", account.getString("password"))
        // A successful reset blanks the saved token and password and sets both the finish flag and
        // the restart flag.
        assertEquals("" to "", savedLogin())
        assertTrue(GlobalVar.finish && GlobalVar.restart)
    }

    @Test
    fun oldPasswordWayChecksInOrderAndTheServerChecksTheOldPassword() {
        val reset = open(safety(mobile = "").get(), R.id.modifyPasswordLayout)
        assertEquals(View.VISIBLE, reset.findViewById<View>(R.id.oldPasswordLayout).visibility)
        // Inputs are trimmed before the length checks: " abc1 " has 6 characters, but "abc1" has
        // only 4, so the old password is rejected first.
        type(reset, R.id.oldPassword to " abc1 ", R.id.newPassword to "newpass1", R.id.sureNewPassword to "newpass1")
        assertEquals("原始密码长度错误", click(reset, R.id.submitReset))
        // In the same way, " new1 " trims to 4 characters and fails the new-password length check,
        // which comes next.
        type(reset, R.id.oldPassword to "wrong1", R.id.newPassword to " new1 ")
        assertEquals("新密码长度错误", click(reset, R.id.submitReset))
        type(reset, R.id.newPassword to "newpass1", R.id.sureNewPassword to "newpass2")
        assertEquals("两次新密码输入不一致", click(reset, R.id.submitReset))
        // A trailing space on the confirmation still matches "newpass1" once trimmed, so the
        // request reaches the server.
        type(reset, R.id.sureNewPassword to "newpass1 ")
        clickAndWait(reset, R.id.submitReset, "密码修改失败:原密码错误")
        // A wrong old password from the server leaves the screen open, sets no restart flag and
        // closes the progress dialog.
        assertFalse(reset.isFinishing || GlobalVar.restart || ShadowDialog.getLatestDialog().isShowing)
        // The server account's password is "abc123", as the last test confirms.
        type(reset, R.id.oldPassword to "abc123")
        reset.findViewById<View>(R.id.submitReset).performClick()
        Host.waitFor { reset.isFinishing }
        assertEquals("newpass1", account.getString("password"))
        assertTrue(savedLogin() == "" to "" && GlobalVar.restart)
    }

    @Test
    fun firstPasswordNeedsNoOldOne() {
        // A first password needs no old one, so its field is hidden, and the server then clears
        // the first-password flag.
        val reset = open(safety(mobile = "", firstPassword = true).get(), R.id.modifyPasswordLayout)
        assertEquals(View.GONE, reset.findViewById<View>(R.id.oldPasswordLayout).visibility)
        type(reset, R.id.newPassword to "newpass1", R.id.sureNewPassword to "newpass1")
        reset.findViewById<View>(R.id.submitReset).performClick()
        Host.waitFor { reset.isFinishing }
        assertEquals("newpass1" to false, account.getString("password") to account.getBoolean("isFirstEditPawd"))
        assertTrue(savedLogin() == "" to "" && GlobalVar.restart)
    }

    @Test
    fun mobileWayChecksInOrderClosesItsDialogOnErrorsAndCountsDown() {
        val reset = open(safety().get(), R.id.modifyPasswordLayout)
        // The local checks run in this order: an 11-digit mobile, then a 6–20 character password,
        // then a 6-digit code.
        type(reset, R.id.pawdMobile to "1381234567")
        assertEquals("请输入正确的手机号", click(reset, R.id.pawdMobileGetCode))
        assertEquals("请输入正确的手机号", click(reset, R.id.pawdMobileDoFind))
        type(reset, R.id.pawdMobile to "13812345678", R.id.pawdMobilePassword to "new12")
        assertEquals("请输入6-20位密码", click(reset, R.id.pawdMobileDoFind))
        type(reset, R.id.pawdMobilePassword to "newpass1", R.id.pawdMobileCode to "12345")
        assertEquals("请输入6位验证码", click(reset, R.id.pawdMobileDoFind))
        type(reset, R.id.pawdMobileCode to "000000")
        // A well-formed code sent before any code was requested is rejected by the server.
        clickAndWait(reset, R.id.pawdMobileDoFind, "密码修改失败:请先获取验证码")

        Host.server.setOnline(false)
        clickAndWait(reset, R.id.pawdMobileGetCode, "验证码获取失败")
        // Each network failure closes the progress dialog, both for the code request and for the
        // submit.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        clickAndWait(reset, R.id.pawdMobileDoFind, "密码修改失败:网络连接失败")
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        Host.server.setOnline(true)
        clickAndWait(reset, R.id.pawdMobileGetCode, "验证码发送成功")
        val button = reset.findViewById<TextView>(R.id.pawdMobileGetCode)
        assertEquals("60秒" to false, button.text.toString() to button.isEnabled)
        Host.waitFor { timers == 1 }
        tick(61)
        assertEquals("获取验证码" to true, button.text.toString() to button.isEnabled)
        assertFalse(reset.isFinishing || GlobalVar.restart)
        // None of these attempts changed the server's password.
        assertEquals("abc123", account.getString("password"))
    }
}
