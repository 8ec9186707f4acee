/*
 * Tests the gift tab under Robolectric: its list of banners and gifts loaded from the test server,
 * claiming a gift, the gift dialog's copy, share and download actions, and a refresh after a
 * failed load. Each test opens the tab, waits until the list's adapter becomes WelfareAdapter,
 * then works through rows by adapter position and through the GetGiftDialog fragment found by its
 * tag. While the server has activities, row 0 is the banner strip and gift rows start at 2. gift()
 * reads a gift's stored surplus and card back from the server.
 */
package com.valmelor.center.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.center.dialog.GetGiftDialog
import com.valmelor.downloader.DownloadManager
import com.valmelor.floater.NotifyActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.library.widget.CoolRefreshView
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class WelfareActivityTest {

    private lateinit var activity: WelfareActivity
    /**
     * Looked up on each use so it always reads the current activity's list.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * The dialog fragment's view, found by its class-name tag; null while no dialog is shown or
     * after it is dismissed.
     */
    private val dialog get() = activity.fragmentManager.findFragmentByTag(GetGiftDialog::class.java.name)?.view
    /**
     * Set only by the download test; the others leave it null, so stopFiles skips it.
     */
    private var files: HttpServer? = null

    /**
     * Removes the DOWNLOAD_BASE system property and stops the file server so neither carries into
     * the next test.
     */
    @After
    fun stopFiles() {
        System.clearProperty("DOWNLOAD_BASE")
        files?.stop(0)
    }

    /**
     * serverState is passed as openTab's before step, for server changes the tab's first load must
     * see.
     */
    private fun open(serverState: () -> Unit = {}) {
        activity = Host.openTab("福利礼包", before = serverState).get() as WelfareActivity
    }

    private fun row(position: Int) = Host.row(list, position)

    /**
     * first throws NoSuchElementException if no gift has that id.
     */
    private fun gift(id: String): JSONObject = Host.server.data.getJSONArray("gifts").let { gifts ->
        (0 until gifts.length()).map { gifts.getJSONObject(it) }.first { it.getString("id") == id }
    }

    private fun claim(position: Int) = row(position).findViewById<View>(R.id.getGift).performClick()

    @Test
    fun claimingAGiftOfAnInstalledGameShowsTheServersNewCardToCopyOrSaysWhyItWasRefused() {
        // g3 is emptied before the load so its row (4) is refused, and both games are installed so
        // claims go through.
        open { gift("g3").put("surplus", 0) }
        Host.install("com.example.game1")
        Host.install("com.example.game2")
        Host.waitFor { list.adapter is WelfareActivity.WelfareAdapter }
        // Row 2 is gift g1: title, contents, remaining share and the claim button.
        assertEquals(listOf("《星辰传说》新手礼包", "元宝x100,体力药水x5", "剩余:25%", "领取"), Host.texts(row(2)))
        claim(2)
        Host.waitFor { dialog != null }
        val card = gift("g1").getString("haveGetGift")
        // A claim takes one from surplus, 30 to 29, the dialog shows the server's new card, and
        // the row's button turns to viewing.
        assertEquals(29, gift("g1").getInt("surplus"))
        assertEquals(card, dialog!!.findViewById<TextView>(R.id.giftCardNo).text.toString())
        assertEquals("查看", row(2).findViewById<TextView>(R.id.getGift).text.toString())
        dialog!!.findViewById<View>(R.id.copyCardNo).performClick()
        assertEquals(card, (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text.toString())
        assertEquals("验证码复制成功", ShadowToast.getTextOfLatestToast())
        claim(4)
        // A gift with no surplus is refused with the server's reason, and its button keeps the
        // claim label.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "领取失败:礼包已领完" }
        assertEquals("领取", row(4).findViewById<TextView>(R.id.getGift).text.toString())
    }

    @Test
    fun aClaimAnsweredAfterItsRowWasReboundOrTheScreenClosedLeavesBoth() {
        Host.install("com.example.game1")
        Host.install("com.example.game2")
        val controller = Host.openTab("福利礼包")
        activity = controller.get() as WelfareActivity
        Host.waitFor { list.adapter is WelfareActivity.WelfareAdapter }
        // Row 2's holder is kept so it can be rebound to row 4 while the claim is in flight.
        val holder = list.findViewHolderForAdapterPosition(2)!!
        claim(2)
        list.adapter.bindViewHolder(holder, 4)
        Host.waitFor { dialog != null }
        // The reply still opens the dialog but does not relabel the holder, which now shows row 4.
        assertEquals("领取", holder.itemView.findViewById<TextView>(R.id.getGift).text.toString())
        // A claim answered after the screen is destroyed shows no toast.
        assertEquals(0, Host.toastsAfterDestroy(controller) { claim(4) })
    }

    @Test
    fun aBannerOpensItsPageAClaimedGiftShowsItsCardToShareAndMyCardsOpens() {
        open()
        Host.waitFor { list.adapter is WelfareActivity.WelfareAdapter }
        (row(0) as RecyclerView).getChildAt(0).performClick()
        val notice = shadowOf(activity).nextStartedActivity
        assertEquals(NotifyActivity::class.java.name, notice.component!!.className)
        assertEquals(Configuration.getString("DOWNLOAD_BASE") + "/activity/spring.html", notice.getStringExtra("url"))
        // Row 3 is a gift already claimed: the dialog shows its stored card and hides the download
        // section.
        claim(3)
        Host.waitFor { dialog != null }
        assertEquals("XC8K2M7Q9DLA", dialog!!.findViewById<TextView>(R.id.giftCardNo).text.toString())
        assertEquals(View.GONE, dialog!!.findViewById<View>(R.id.downloadLayout).visibility)
        dialog!!.findViewById<View>(R.id.share1).performClick()
        val share = shadowOf(activity).nextStartedActivity
        // Sharing opens a chooser around the share intent; once the looper settles the dialog is
        // gone.
        assertEquals(Intent.ACTION_CHOOSER, share.action)
        assertEquals("com.tencent.mm", share.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.component!!.packageName)
        Host.settle()
        assertNull(dialog)
        activity.findViewById<View>(R.id.myCards).performClick()
        assertEquals(MyCardsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
    }

    @Test
    fun aGiftOfAGameNotInstalledIsNotClaimedAndItsDialogDownloadsTheGame() {
        // 50000 bytes, each its index cut to 8 bits, served by a local HTTP server on the free
        // port that binding port 0 picks.
        val apk = ByteArray(50000) { it.toByte() }
        files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/games/game1.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { body -> body.write(apk) } }
            start()
        }
        System.setProperty("DOWNLOAD_BASE", "http://127.0.0.1:" + files!!.address.port)
        open()
        // A connected Wi-Fi network, so the download starts without the mobile-data question.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        Host.waitFor { list.adapter is WelfareActivity.WelfareAdapter }
        claim(2)
        Host.waitFor { dialog != null }
        // For a game not installed the claim takes nothing: surplus stays 30, no card is stored
        // and the card section is hidden.
        assertEquals(30, gift("g1").getInt("surplus"))
        assertEquals("", gift("g1").getString("haveGetGift"))
        assertEquals(View.GONE, dialog!!.findViewById<View>(R.id.giftCardLayout).visibility)
        dialog!!.findViewById<View>(R.id.downloadButton).performClick()
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast())
        // The apk is written under the download path with its file name and the server's exact
        // bytes.
        val file = File(DownloadManager.getDownloadPath() + "game1.apk")
        Host.waitFor { file.exists() }
        assertArrayEquals(apk, file.readBytes())
    }

    @Test
    fun aFailedLoadShowsTheEmptyRowAndGiftsAloneComeWithoutBannerOrTitle() {
        // Offline from the start, so the first load fails.
        open { Host.server.setOnline(false) }
        val refresh = activity.findViewById<CoolRefreshView>(R.id.refreshView)
        Host.waitFor { list.adapter != null && !refresh.refreshing }
        // A failed load shows a single empty row.
        assertEquals(listOf("暂无推荐"), Host.texts(row(0)))
        Host.server.setOnline(true)
        Host.server.data.put("activities", JSONArray())
        // Setting refreshing reloads; with no activities the list holds only the four gifts, the
        // first at row 0.
        refresh.refreshing = true
        Host.waitFor { list.adapter is WelfareActivity.WelfareAdapter }
        assertEquals(4, list.adapter.itemCount)
        assertEquals("《星辰传说》新手礼包", Host.texts(row(0))[0])
    }
}
