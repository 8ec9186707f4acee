/*
 * Robolectric tests of CenterActivity and the screens it opens, run against the server held by
 * Host. Small extensions read text, click views, take the next started intent and read a
 * Checkable. tabs() finds the six tab slots of a pager page through the pager adapter's fragment
 * tag. Tests edit the shared user from YDelegateSdk, then pause and resume the activity so it
 * shows the new values.
 */
package com.valmelor.center

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.AnimationDrawable
import android.os.Looper
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.*
import com.valmelor.about.AboutActivity
import com.valmelor.center.ui.*
import com.valmelor.center.widget.ItemViewPager
import com.valmelor.floater.FloaterWindowManager
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.preferences.KPServices
import java.security.Permission
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class CenterActivityTest {
    /**
     * Read anew on each use, so a test edits the same user object that the activity reads.
     */
    private val user get() = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun Activity.click(id: Int) = findViewById<View>(id).performClick()

    /**
     * nextStartedActivity takes the intent off the shadow's queue, so each call sees the next
     * start, or null when there is none.
     */
    private fun Activity.started() = shadowOf(this).nextStartedActivity

    private fun Activity.checked(id: Int) = (findViewById<LinearLayout>(id).getChildAt(0) as Checkable).isChecked

    private fun tabs(center: CenterActivity, page: Int): List<ViewGroup> {
        // "android:switcher:<pager id>:<page>" is the tag FragmentPagerAdapter gives its page
        // fragments.
        val view = center.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewPager}:$page")!!.view!!
        return listOf(R.id.tab1, R.id.tab2, R.id.tab3, R.id.tab4, R.id.tab5, R.id.tab6).map { view.findViewById<ViewGroup>(it) }
    }

    private fun label(tab: ViewGroup) = (tab.getChildAt(1) as TextView).text.toString()

    /**
     * A running AnimationDrawable on the tab icon goes with unread messages in these tests.
     */
    private fun animating(tab: ViewGroup) = ((tab.getChildAt(0) as ImageView).drawable as AnimationDrawable).isRunning

    /**
     * Runs the tasks queued on the main looper, such as a dialog's dismissal after a button click.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun opensWithTheSignedInUserAndTheServersGames() {
        val center = Host.openCenter().get()
        assertEquals("账号:13812345678", center.findViewById<TextView>(R.id.userName).text.toString())
        assertEquals("星辰传说", center.findViewById<TextView>(R.id.gameName1).text.toString())
        assertEquals(listOf("用户中心", "手机:138****5678", "余额:128平台币"),
                listOf(R.id.titleView, R.id.userMobile, R.id.userAmount).map { center.text(it) })
        // Shown while the user is not certified; the masking test below sets isCertify and sees it
        // hidden.
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.haveIdentity).visibility)
        center.click(R.id.userAvatar)
        assertTrue(center.started().getBooleanExtra("safe", false))
    }

    @Test
    fun nameAndMobileAreMaskedOnlyByTheirRules() {
        val controller = Host.openCenter()
        val center = controller.get()
        fun show(name: String, mobile: String): List<String> {
            user.username = name
            user.mobile = mobile
            // Pausing and then resuming makes the activity read the changed user again.
            controller.pause().resume()
            return listOf(center.text(R.id.userName), center.text(R.id.userMobile))
        }
        // An eleven-digit mobile keeps its first three and last four digits around four stars. Ten
        // digits, or ten digits and a letter, show as stored. A name starting with ky_ is shown as
        // is.
        assertEquals(listOf("账号:ky_13900000000", "手机:138****5678"), show("ky_13900000000", "13812345678"))
        assertEquals(listOf("账号:player", "手机:1381234567"), show("player", "1381234567"))
        assertEquals(listOf("账号:player", "手机:1381234567a"), show("player", "1381234567a"))
        center.click(R.id.userMobile)
        // Clicking a masked number opens nothing.
        assertNull(center.started())

        // An empty mobile shows a prompt whose span is opaque red, and clicking it opens
        // MobileActivity with type 1.
        assertEquals(listOf("账号:ky_", "手机:绑定手机送平台币"), show("ky_", ""))
        val prompt = center.findViewById<TextView>(R.id.userMobile).text as Spanned
        assertEquals(0xFFFF0000.toInt(), prompt.getSpans(0, prompt.length, ForegroundColorSpan::class.java)[0].foregroundColor)
        center.click(R.id.userMobile)
        val bind = center.started()
        assertEquals(MobileActivity::class.java.name, bind.component!!.className)
        assertEquals(1, bind.getIntExtra("type", 0))

        // Certification hides the identity view on the next resume.
        user.isCertify = true
        controller.pause().resume()
        assertEquals(View.GONE, center.findViewById<View>(R.id.haveIdentity).visibility)
    }

    @Test
    fun normalChannelTabsEachOpenTheirScreen() {
        val center = Host.openCenter().get()
        val screens = listOf("福利礼包" to WelfareActivity::class, "我的消息(新)" to MessageActivity::class,
                "免费元宝" to WechatActivity::class, "用户信息" to UserActivity::class, "账户安全" to UserActivity::class,
                "联系客服" to ConnectUsActivity::class, "充值记录" to PayHistroyActivity::class,
                "邀请有礼" to InviteActivity::class, "热门推荐" to GameActivity::class, "关于我们" to AboutActivity::class)
        // Ten tabs: the six of page 0 and the first four of page 1, checked in order against
        // screens.
        val tabs = tabs(center, 0) + tabs(center, 1).take(4)
        assertEquals(screens.map { it.first }, tabs.map(::label))
        val opened = tabs.map { it.performClick(); center.started() }
        assertEquals(screens.map { it.second.java.name }, opened.map { it.component!!.className })
        // User info and account security open the same UserActivity and differ only in the "safe"
        // extra.
        assertFalse(opened[3].getBooleanExtra("safe", false))
        assertTrue(opened[4].getBooleanExtra("safe", false))
        // The About intent is actually started, to check that its single text shows the version.
        val about = Robolectric.buildActivity(AboutActivity::class.java, opened[9]).setup().get()
        assertTrue(Host.texts(about.window.decorView).single().contains("V1.0.0"))
    }

    @Test
    fun tabsArePagedBySixWithADotPerPage() {
        val center = Host.openCenter().get()
        val pager = center.findViewById<ItemViewPager>(R.id.viewPager)
        val dots = (pager.parent as ViewGroup).getChildAt(1) as ViewGroup
        // Ten tabs at six per page give two pages, with one dot each.
        assertEquals(2, pager.adapter!!.count)
        // The current page's dot is the disabled one.
        assertEquals(listOf(false, true), (0 until dots.childCount).map { dots.getChildAt(it).isEnabled })
        pager.currentItem = 1
        assertEquals(listOf(true, false), (0 until dots.childCount).map { dots.getChildAt(it).isEnabled })
        val second = tabs(center, 1)
        // Page 1 tags carry the global tab indexes 6 to 9. The two spare slots have no tag and
        // take no clicks.
        assertEquals(listOf(6, 7, 8, 9, null, null), second.map { it.tag })
        assertEquals(listOf(true, true, true, true, false, false), second.map { it.isClickable })
    }

    @Test
    fun tabsSetAgainKeepADotAPageAndARecreatedCentreShowsItsTabs() {
        val controller = Host.openCenter()
        val pager = controller.get().findViewById<ItemViewPager>(R.id.viewPager)
        // Setting the same tabs again rebuilds the dots rather than adding to them, so there are
        // still two.
        pager.setTabs(pager.tabs)
        assertEquals(2, ((pager.parent as ViewGroup).getChildAt(1) as ViewGroup).childCount)
        val labels = tabs(controller.get(), 0).map(::label)
        // idle runs the work that recreate queued, before the labels are read again.
        controller.recreate()
        idle()
        assertEquals(labels, tabs(controller.get(), 0).map(::label))
    }

    @Test
    fun marketChannelHasSixTabsOnOnePageAndNoHotGames() {
        Host.start()
        // The flag is committed before openCenter, so the centre sees it when it builds its tabs.
        RuntimeEnvironment.getApplication().getSharedPreferences(YDelegateSdk.PREFERENCES, Context.MODE_PRIVATE)
                .edit().putBoolean(YDelegateSdk.MARKET_CHANNEL, true).commit()
        val center = Host.openCenter().get()
        // Six tabs fit on one page, so the pager has a single page.
        assertEquals(1, center.findViewById<ItemViewPager>(R.id.viewPager).adapter!!.count)
        assertEquals(listOf("我的消息(新)", "用户信息", "账户安全", "联系客服", "充值记录", "关于我们"), tabs(center, 0).map(::label))
        assertEquals(View.GONE, center.findViewById<View>(R.id.hotGamesLayout).visibility)
    }

    @Test
    fun centreDataFillsGamesBalanceUnreadCountAndServiceContact() {
        Host.start()
        // The server amount is changed before the centre opens. It ends up both in the label and,
        // as a string, in the user's amount.
        Host.server.data.getJSONObject("account").put("amount", 300)
        val center = Host.openCenter().get()
        assertEquals(listOf("星辰传说", "剑影江湖", "萌宠乐园"), listOf(R.id.gameName1, R.id.gameName2, R.id.gameName3).map { center.text(it) })
        assertEquals("余额:300平台币", center.text(R.id.userAmount))
        assertEquals("300", user.amount)
        assertEquals("我的消息(新)", label(tabs(center, 0)[1]))
        // The unread messages in the server data add the suffix to the label and start the tab
        // icon's animation.
        assertTrue(animating(tabs(center, 0)[1]))
        tabs(center, 0)[5].performClick()
        val contact = center.started()
        // The contact tab passes the service title and account from the centre data as extras.
        assertEquals(listOf("客服微信", "kefu_2024"), listOf(contact.getStringExtra("title"), contact.getStringExtra("wechat")))
    }

    @Test
    fun centreDataIsRetriedEveryThreeSecondsUntilTheServerAnswers() {
        Host.start()
        Host.server.setOnline(false)
        val messages = Host.server.data.getJSONArray("messages")
        // Every message is marked read, so once loaded the message tab shows no suffix and no
        // animation.
        for (i in 0 until messages.length()) messages.getJSONObject(i).put("isread", "1")
        val center = Robolectric.buildActivity(CenterActivity::class.java).setup().get()
        Host.settle()
        Host.server.setOnline(true)
        // After 2900 ms no retry has run, so the game name is still empty. The next 100 ms reach
        // the three-second retry.
        ShadowLooper.idleMainLooper(2900, TimeUnit.MILLISECONDS)
        Host.settle()
        assertEquals("", center.text(R.id.gameName1))
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Host.waitFor { center.text(R.id.gameName1).isNotEmpty() }
        assertEquals("我的消息", label(tabs(center, 0)[1]))
        assertFalse(animating(tabs(center, 0)[1]))
    }

    @Test
    fun autoLoginSwitchIsReadFromAndWrittenToTheGamesRow() {
        val center = Host.openCenter().get()
        // The switch is stored as the string "true" or "false" in the auto column of the game's
        // row, keyed by appid.
        fun stored() = YDelegateSdk.delegate().mSqlite.query("select auto from game_table_v2 where appid=?", "1001")
                .use { if (it.moveToFirst()) it.getString(0) else null }
        // The switch shows on only after the row is read, hence waitFor.
        Host.waitFor { center.checked(R.id.autoLoginLayout) }
        center.click(R.id.autoLoginLayout)
        assertEquals(listOf(false, "false"), listOf(center.checked(R.id.autoLoginLayout), stored()))
        center.click(R.id.autoLoginLayout)
        assertEquals(listOf(true, "true"), listOf(center.checked(R.id.autoLoginLayout), stored()))
        // A third click leaves the switch off, and a newly built centre reads off from the row.
        center.click(R.id.autoLoginLayout)
        val again = Robolectric.buildActivity(CenterActivity::class.java).setup().get()
        Host.settle()
        assertFalse(again.checked(R.id.autoLoginLayout))
    }

    @Test
    fun supportAutoLoginFilterIsTrueOnlyForTrue() {
        Host.start()
        val db = YDelegateSdk.delegate().mSqlite
        // Sorting by appid returns the rows in the listed order.
        listOf("1" to "true", "2" to "false", "3" to null, "4" to "TRUE")
                .forEach { db.writableDatabase.execSQL("insert into game_table_v2(appid,auto) values(?,?)", arrayOf(it.first, it.second)) }
        val read = db.query("select auto from game_table_v2 order by appid").use { c ->
            generateSequence { if (c.moveToNext()) SupportAutoLoginFilter.apply(c) else null }.toList()
        }
        // Only the exact lowercase "true" maps to true; "false", null and "TRUE" all map to false.
        assertEquals(listOf(true, false, false, false), read)
    }

    @Test
    fun mobileIgnoreHoldsForTheUserWhoOpenedTheBindScreenToday() {
        Host.start()
        fun open(type: Int?) = Robolectric.buildActivity(MobileActivity::class.java, Intent(RuntimeEnvironment.getApplication(),
                MobileActivity::class.java).apply { if (type != null) putExtra("type", type) }).setup()
        // Opening the bind screen with type 1 sets no ignore mark; opening it without a type does,
        // for this user.
        open(1)
        assertFalse(MobileActivity.ignore())
        open(null)
        assertTrue(MobileActivity.ignore())
        // A different userid does not match the mark.
        user.userid = "10087"
        assertFalse(MobileActivity.ignore())
        user.userid = "10086"
        // With mobiletm set one below today(), the mark no longer holds, even for the right user.
        KPServices.preference().edit().putLong("mobiletm", YDelegateSdk.today() - 1).commit()
        assertFalse(MobileActivity.ignore())
    }

    @Test
    fun floatingWindowSwitchFollowsTheFloater() {
        Host.start()
        val game = Configuration.impl().game
        // The floater is shown before the centre is built, so the switch starts checked with the
        // hide label.
        FloaterWindowManager.showFloater(game)
        val center = Robolectric.buildActivity(CenterActivity::class.java).setup().get()
        val label = (center.findViewById<LinearLayout>(R.id.connectClient).getChildAt(1) as TextView)
        assertEquals(listOf("隐藏悬浮窗", true), listOf(label.text.toString(), center.checked(R.id.connectClient)))
        // Each click toggles the floater, the switch and its label together.
        center.click(R.id.connectClient)
        assertFalse(FloaterWindowManager.isShow(game))
        assertEquals(listOf("显示悬浮窗", false), listOf(label.text.toString(), center.checked(R.id.connectClient)))
        center.click(R.id.connectClient)
        assertTrue(FloaterWindowManager.isShow(game))
    }

    @Test
    fun logoutAsksThenClosesTheCentreAndSignsOut() {
        val center = Host.openCenter().get()
        assertEquals(View.VISIBLE, center.findViewById<View>(R.id.doLogout).visibility)
        center.click(R.id.doLogout)
        val cancel = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否退出该账号", shadowOf(cancel).message.toString())
        // Cancel closes the dialog and leaves the centre open and the user signed in. idle lets
        // the dismissal run.
        cancel.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle()
        assertFalse(cancel.isShowing || center.isFinishing || user.userid.isEmpty())
        center.click(R.id.doLogout)
        val quit = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("退出", quit.text.toString())
        // Confirming finishes the centre and clears userinfo from the SDK delegate.
        quit.performClick()
        idle()
        assertTrue(center.isFinishing)
        assertNull(YDelegateSdk.delegate().get("userinfo"))
    }

    @Test
    fun versionLabelListsThePluginsOnTheSixteenthTap() {
        val center = Host.openCenter().get()
        assertEquals("V1.0.0", center.text(R.id.versionShow))
        // Fifteen taps give no toast. The sixteenth lists each plugin as name:version on its own
        // line.
        repeat(15) { center.click(R.id.versionShow) }
        assertNull(ShadowToast.getTextOfLatestToast())
        center.click(R.id.versionShow)
        assertEquals("com.valmelor.center:1.0\n", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun backToGameFromAnotherScreenClosesTheCentreOnce() {
        val controller = Host.openCenter()
        val center = controller.get()
        tabs(center, 0)[3].performClick()
        val info = Robolectric.buildActivity(UserActivity::class.java, center.started()).setup().get()
        // The centre is paused, as it would be under UserActivity, and resumed after back-to-game.
        controller.pause()
        info.click(R.id.backToGame)
        assertTrue(info.isFinishing)
        // On resume the centre closes itself. A centre built afterwards stays open, so the close
        // request is used up once.
        controller.resume()
        assertTrue(center.isFinishing)
        assertFalse(Robolectric.buildActivity(CenterActivity::class.java).setup().get().isFinishing)
    }

    @Test
    fun passwordChangeMakesTheCentreScheduleARestart() {
        val controller = Host.openCenter()
        val center = controller.get()
        tabs(center, 0)[4].performClick()
        val safety = Robolectric.buildActivity(UserActivity::class.java, center.started()).setup()
        controller.pause()
        safety.get().click(R.id.modifyPasswordLayout)
        val resetting = Robolectric.buildActivity(ResetPawdActivity::class.java, safety.get().started()).setup()
        val reset = resetting.get()
        safety.pause()
        reset.click(R.id.pawdMobileGetCode)
        val codes = Host.server.data.getJSONObject("codes")
        // The server records the code sent to the user's mobile; waiting for it shows the send has
        // finished.
        Host.waitFor { codes.has("13812345678") }
        reset.findViewById<EditText>(R.id.pawdMobilePassword).setText("newpass1")
        reset.findViewById<EditText>(R.id.pawdMobileCode).setText(codes.getString("13812345678"))
        reset.click(R.id.pawdMobileDoFind)
        Host.waitFor { reset.isFinishing }
        // The resetting screen is torn down so that safety resumes as the top screen, and safety
        // then finishes itself.
        resetting.pause().stop().destroy()
        safety.resume()
        assertTrue(safety.get().isFinishing)

        val before = System.getSecurityManager()
        // The centre's resume calls System.exit(0). This manager turns the exit into a
        // SecurityException and allows every other check. The previous manager is restored in
        // finally.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException("exit $status")
        })
        val stopped = try {
            controller.resume()
            null
        } catch (e: Throwable) {
            e
        } finally {
            System.setSecurityManager(before)
        }
        // The exception may reach the test wrapped, so the cause chain is searched for it.
        assertTrue(generateSequence(stopped) { it.cause }.any { it is SecurityException && it.message == "exit 0" })
        val alarm = shadowOf(center.getSystemService(AlarmManager::class.java)).nextScheduledAlarm!!
        assertEquals(AlarmManager.RTC, alarm.type)
        // Before exiting, the centre sets an RTC alarm, within two seconds, that starts
        // CenterActivity again. It also finishes both itself and the game activity.
        assertTrue(alarm.triggerAtTime - System.currentTimeMillis() in 1..2000)
        assertEquals(CenterActivity::class.java.name, shadowOf(alarm.operation).savedIntent.component!!.className)
        assertTrue(center.isFinishing && Configuration.impl().game.isFinishing)
    }
}
