/*
 * Drives the message centre's unread/read message screen end to end against the test server's
 * "messages" list and checks paging, reading, the overlay and failure handling. `open` clicks the
 * centre's message row, lets a test change the server data, then takes the new screen and waits
 * for its two pages. The page helpers find each page's list by whether its fragment is an
 * `UnreadFragment`, and they count rows by adapter groups. The worked numbers rely on the server
 * holding 23 unread and 22 read messages, loaded in pages of 20. Each test therefore opens through
 * `open` before it reads rows, the overlay or the count.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.AbsListView
import android.widget.ExpandableListView
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.center.adapter.MessageAdapter
import com.valmelor.center.fragment.UnreadFragment
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanMessage
import com.valmelor.realsdk.http.bean.BeanUser
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast
import valmelor.mobile.framework.widget.ChromiumView
import valmelor.mobile.library.pulltorefresh.PullToRefreshExpandableListView

@RunWith(RobolectricTestRunner::class)
class MessageActivityTest {

    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: MessageActivity
    /**
     * Reads the server's live JSON array on every access, so edits made through it change what the
     * screen is later sent.
     */
    private val messages get() = Host.server.data.getJSONArray("messages")
    /**
     * Unread total kept on the SDK's cached user bean; reading a message should lower it by one
     * (23 to 22).
     */
    private val unreadCount get() = (YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean).unreadMessage
    private val overlay get() = activity.findViewById<View>(R.id.webLayout).visibility

    /**
     * `serverState` runs between the click and `Host.next`, so its edits are made before the
     * message screen is taken and its pages are waited on.
     */
    private fun open(serverState: () -> Unit = {}) {
        val center = Host.openCenter().get()
        (Host.withText(center.window.decorView) { it.startsWith("我的消息") }!!.parent as View).performClick()
        serverState()
        controller = Host.next(center)
        activity = controller.get() as MessageActivity
        // Two fragments means both the unread page and the read page exist, so `page` can find
        // either one.
        Host.waitFor { activity.supportFragmentManager.fragments.size == 2 }
    }

    /**
     * `true` selects the `UnreadFragment`; `false` selects the other fragment, which is the read
     * page.
     */
    private fun page(unread: Boolean) = activity.supportFragmentManager.fragments.first { (it is UnreadFragment) == unread }
            .view!!.findViewById<PullToRefreshExpandableListView>(R.id.listView)

    /**
     * Returns 0 while a page has no adapter yet; an empty page's placeholder also counts as one
     * group.
     */
    private fun rows(unread: Boolean) = page(unread).refreshableView.expandableListAdapter?.groupCount ?: 0

    private fun list(unread: Boolean): ExpandableListView = page(unread).refreshableView

    /**
     * Selects the last row, idles the main looper so the list lays out, then sends the idle scroll
     * state to the list's listener; a page with more to load reacts to this and asks for its next
     * page.
     */
    private fun scrollToEnd(list: ExpandableListView) {
        list.setSelection(list.count - 1)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    private fun items() = (0 until messages.length()).map { messages.getJSONObject(it) }

    @Test
    fun readingAnUnreadMessageMovesItLowersTheCountAndOpensItInTheOverlay() {
        open()
        Host.waitFor { rows(true) == 20 && rows(false) == 20 }
        val web = activity.findViewById<ChromiumView>(R.id.webView)
        // Completes the web view's page load first, so the page is ready to receive the javascript
        // insert call that is checked below.
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        assertEquals("充值到账通知(45)", Host.texts(list(true).getChildAt(0))[0])
        list(true).getChildAt(0).performClick()
        Host.waitFor { shadowOf(web).lastLoadedUrl?.startsWith("javascript:") == true }
        assertEquals("javascript:insert(" + JSONObject.quote("<p>您于近日充值的平台币已到账,请在游戏内查收。</p>") + ")", shadowOf(web).lastLoadedUrl)
        assertTrue(activity.assets.open("web/message.html").reader().readText().contains("function insert(content)"))
        assertEquals(View.VISIBLE, overlay)
        // The click marks the message read on the server: its "isread" becomes "1".
        assertEquals("1", items().first { it.getString("id") == "3045" }.getString("isread"))
        assertEquals(22, unreadCount)
        // The message leaves the unread page (20 to 19) and is placed first on the read page.
        assertEquals(19, rows(true))
        assertEquals("3045", (list(false).expandableListAdapter.getGroup(0) as BeanMessage.DataBean).id)
        // The first back press only hides the overlay; the second finishes the screen.
        activity.onBackPressed()
        assertEquals(View.GONE, overlay)
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun aRecreatedScreenStillMovesTheReadMessageAndItsPercentSignsReachThePage() {
        val content = "<p>满100%减20,100%有奖</p>"
        open { items().first { it.getString("id") == "3045" }.put("content", content) }
        // Recreating the activity replaces the screen, so `activity` is read again; the list and
        // web view are looked up anew from the new instance.
        controller.recreate()
        activity = controller.get() as MessageActivity
        Host.waitFor { rows(true) == 20 && rows(false) == 20 }
        val web = activity.findViewById<ChromiumView>(R.id.webView)
        shadowOf(web).performSuccessfulPageLoadClientCallbacks()
        list(true).getChildAt(0).performClick()
        Host.waitFor { shadowOf(web).lastLoadedUrl?.startsWith("javascript:") == true }
        // The loaded URL is compared after `Uri.decode`, so it must decode back to the exact
        // quoted content, both percent signs included.
        assertEquals("javascript:insert(" + JSONObject.quote(content) + ")", Uri.decode(shadowOf(web).lastLoadedUrl))
        assertEquals(19, rows(true))
        assertEquals("3045", (list(false).expandableListAdapter.getGroup(0) as BeanMessage.DataBean).id)
    }

    @Test
    fun eachPageLoadsMoreAtTheEndUntilItsLastMessageEvenWhenThatEndsAFullPage() {
        open {
            // Marking the last 3 unread messages read leaves 20 unread and 25 read, so the unread
            // page is exactly one full page.
            items().filter { it.getString("isread") == "0" }.takeLast(3).forEach { it.put("isread", "1") }
        }
        Host.waitFor { rows(true) == 20 && rows(false) == 20 }
        // No footer on a full unread page means nothing more is offered; the read page keeps its
        // footer until its second page brings 5 more rows (20 to 25).
        assertEquals(0, list(true).footerViewsCount)
        assertEquals(1, list(false).footerViewsCount)
        scrollToEnd(list(false))
        Host.waitFor { rows(false) == 25 }
        assertEquals(0, list(false).footerViewsCount)
    }

    @Test
    fun readingTheLastUnreadMessageEmptiesTheUnreadPageAndFillsTheEmptyReadPage() {
        // Only one message is left on the server, so each page shows one row: the message on the
        // unread page and the empty text on the read page.
        open { Host.server.data.put("messages", JSONArray().put(messages.getJSONObject(0))) }
        Host.waitFor { rows(true) == 1 && rows(false) == 1 }
        assertEquals(listOf("暂无已读消息"), Host.texts(list(false)))
        list(true).getChildAt(0).performClick()
        Host.waitFor { overlay == View.VISIBLE }
        assertEquals(listOf("暂无未读消息"), Host.texts(list(true)))
        // Once the message is read, the read page swaps its placeholder for a real
        // `MessageAdapter` holding that one message.
        assertTrue(list(false).expandableListAdapter is MessageAdapter)
        assertEquals(1, rows(false))
    }

    @Test
    fun failedAnswersSayRefreshFailedLeaveTheMessageUnreadAndCanBeRetried() {
        open { Host.server.setOnline(false) }
        // Offline, both pages fall back to their single placeholder row.
        Host.waitFor { rows(true) == 1 && rows(false) == 1 }
        assertEquals("刷新失败", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("暂无未读消息"), Host.texts(list(true)))
        Host.server.setOnline(true)
        page(true).setRefreshing(true)
        Host.waitFor { rows(true) == 20 }
        Host.server.setOnline(false)
        // A read that fails leaves the overlay hidden, the row in place (still 20) and the unread
        // count at 23; the scroll to the end while offline loads nothing.
        assertEquals("读取消息失败:网络连接失败", Host.toastAfter { list(true).getChildAt(0).performClick() })
        scrollToEnd(list(true))
        Host.settle()
        assertEquals(View.GONE, overlay)
        assertEquals(20, rows(true))
        assertEquals(23, unreadCount)
        Host.server.setOnline(true)
        scrollToEnd(list(true))
        // Back online, the same scroll loads the remaining 3 unread messages (20 to 23).
        Host.waitFor { rows(true) == 23 }
    }
}
