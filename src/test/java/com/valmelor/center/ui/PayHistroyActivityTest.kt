/*
 * Tests the recharge history tab against the test server's "orders" list, which is loaded in pages
 * of 20 as the user scrolls to the end. `open` opens the tab with an optional change to the server
 * data and keeps its pull-to-refresh list. `scrollToEnd` selects the last row, idles the looper
 * and reports an idle scroll, and the screen reacts by asking for the next page. The list keeps a
 * footer while more orders may come, and it drops the footer once a page comes back with fewer
 * than 20.
 */
package com.valmelor.center.ui

import android.os.Looper
import android.widget.AbsListView
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.center.adapter.PayHistroyAdapter
import com.valmelor.realsdk.http.bean.BeanOrder
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import valmelor.mobile.library.pulltorefresh.PullToRefreshExpandableListView

@RunWith(RobolectricTestRunner::class)
class PayHistroyActivityTest {

    private lateinit var listView: PullToRefreshExpandableListView
    private val list get() = listView.refreshableView
    /**
     * Counts adapter groups, or 0 before any adapter is set; the empty text counts as one row.
     */
    private val rows get() = list.expandableListAdapter?.groupCount ?: 0
    private val orders get() = Host.server.data.getJSONArray("orders")

    private fun open(serverState: () -> Unit = {}) {
        listView = Host.openTab("充值记录", before = serverState).get().findViewById(R.id.listView)
    }

    private fun scrollToEnd() {
        list.setSelection(list.count - 1)
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(list).onScrollListener.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
    }

    @Test
    fun listsOrdersAndLoadsPagesAfterTheLastOrderAtTheEnd() {
        open()
        Host.waitFor { rows == 20 }
        // The third text of the row is left out of the comparison.
        assertEquals(listOf("星辰传说-60元宝", "￥6.00", "支付成功"), Host.texts(list.getChildAt(0)).filterIndexed { i, _ -> i != 2 })
        scrollToEnd()
        // With 45 orders, the pages load as 20, then 40, then 45; the short last page of 5 removes
        // the footer.
        Host.waitFor { rows == 40 }
        assertEquals("2025", (list.expandableListAdapter.getGroup(20) as BeanOrder.DataBean).id)
        assertEquals(1, list.footerViewsCount)
        scrollToEnd()
        Host.waitFor { rows == 45 }
        assertEquals(0, list.footerViewsCount)
    }

    @Test
    fun aFullLastPageEndsPagingOnlyWhenTheNextPageComesBackEmpty() {
        // Trims the server to exactly 40 orders, so the second page is full and only the empty
        // third page ends paging.
        open { while (orders.length() > 40) orders.remove(40) }
        Host.waitFor { rows == 20 }
        scrollToEnd()
        Host.waitFor { rows == 40 }
        scrollToEnd()
        Host.waitFor { list.footerViewsCount == 0 }
        // An order added after paging ended is not fetched by further scrolling, so the count
        // stays at 40.
        orders.put(JSONObject().put("id", "1999").put("addtime", 1713200000).put("contactname", "新订单").put("money", "1.00").put("status", "succ"))
        scrollToEnd()
        Host.settle()
        assertEquals(40, rows)
    }

    @Test
    fun noOrdersShowTheEmptyTextAndReachingItsEndAsksNothing() {
        open { Host.server.data.put("orders", JSONArray()) }
        Host.waitFor { rows == 1 }
        assertEquals(listOf("暂无充值记录"), Host.texts(list))
        scrollToEnd()
        Host.settle()
        assertEquals(listOf("暂无充值记录"), Host.texts(list))
    }

    @Test
    fun failedAnswersSayRefreshFailedKeepTheListAndCanBeRetried() {
        // While offline, the first load fails with a toast and leaves only the empty text; the
        // scroll that follows loads nothing.
        open { Host.server.setOnline(false) }
        Host.waitFor { rows == 1 }
        assertEquals("刷新失败", ShadowToast.getTextOfLatestToast())
        assertEquals(listOf("暂无充值记录"), Host.texts(list))
        scrollToEnd()
        Host.server.setOnline(true)
        listView.setRefreshing(true)
        Host.waitFor { list.expandableListAdapter is PayHistroyAdapter && rows == 20 }
        Host.server.setOnline(false)
        // Clears the old toast so the wait below only matches the toast from the new refresh.
        ShadowToast.reset()
        listView.setRefreshing(true)
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "刷新失败" }
        scrollToEnd()
        Host.settle()
        // A refresh that fails keeps the 20 rows already loaded, and the offline scroll adds none.
        assertEquals(20, rows)
        Host.server.setOnline(true)
        scrollToEnd()
        Host.waitFor { rows == 40 }
    }
}
