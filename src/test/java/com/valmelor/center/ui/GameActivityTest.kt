/*
 * Checks the recommended-games tab. It covers the list of seven items whose last is the footer,
 * each row's button state from installed packages and downloaded files, the footer that queues the
 * client download, and the empty row shown when the server fails or lists no games. The first test
 * serves game1.apk from a local server that writes 1000 bytes and then waits on release, so the
 * row can be seen mid-download. stopFiles opens the latch and clears DOWNLOAD_BASE so neither
 * outlives the test.
 */
package com.valmelor.center.ui

import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.downloader.DownloadManager
import com.valmelor.downloader.DownloadMsg
import com.valmelor.downloader.DownloadProxy
import com.valmelor.downloader.IDownloadKeyObserver
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import valmelor.mobile.library.widget.CoolRefreshView
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {

    private lateinit var activity: GameActivity
    /**
     * Looked up on each use, so it follows the activity opened by the current test.
     */
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Holds the game1.apk body after its first 1000 bytes until opened.
     */
    private val release = CountDownLatch(1)
    /**
     * Null in tests that start no file server, hence the safe call in stopFiles.
     */
    private var files: HttpServer? = null

    @After
    fun stopFiles() {
        release.countDown()
        System.clearProperty("DOWNLOAD_BASE")
        files?.stop(0)
    }

    private fun open(serverState: () -> Unit = {}) {
        // serverState runs after the tab is tapped and before the game screen is built, so
        // installs and server changes are in place when the list first loads.
        activity = Host.openTab("热门推荐", before = serverState).get() as GameActivity
    }

    private fun row(position: Int) = Host.row(list, position)

    private fun button() = row(0).findViewById<TextView>(R.id.btnDownload).text.toString()

    @Test
    fun listsTheGamesDownloadsOneAndTheFooterQueuesTheClient() {
        // 200000 bytes, of which the handler sends only 1000 before blocking, so the download is
        // still running when the button is checked.
        val apk = ByteArray(200000) { it.toByte() }
        files = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/games/game1.apk") {
                it.sendResponseHeaders(200, apk.size.toLong())
                it.responseBody.use { body -> body.write(apk, 0, 1000); body.flush(); release.await(10, TimeUnit.SECONDS); body.write(apk, 1000, apk.size - 1000) }
            }
            start()
        }
        System.setProperty("DOWNLOAD_BASE", "http://127.0.0.1:" + files!!.address.port)
        open()
        // With wifi active, the download starts without the mobile-data question.
        shadowOf(activity.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Seven items: the game rows plus the footer at position 6.
        Host.waitFor { list.adapter?.itemCount == 7 }
        assertEquals(listOf("星辰传说", "218人下载   56M", "浩瀚星海,与好友一起征战银河", "下载"), Host.texts(row(0)))
        row(0).findViewById<View>(R.id.btnDownload).performClick()
        // While the body stalls, the row shows the pause label.
        Host.waitFor { button() == "暂停" }

        // Tapping the footer queues the client download and shows a toast.
        row(6).performClick()
        assertEquals("开始下载", ShadowToast.getTextOfLatestToast())
        var client: DownloadMsg? = null
        // A proxy attached to the key client.apk and synced gets the queued task's state through
        // onPublish.
        DownloadProxy().apply {
            attach(object : IDownloadKeyObserver {
                override fun key() = "client.apk"
                override fun onPublish(msg: DownloadMsg?) { client = msg }
                override fun downloadFileURI(): Uri? = null
                override fun downloadURI(): Uri? = null
            })
            sync()
        }
        // The client URL is a fixed address, not built from DOWNLOAD_BASE; the task is removed
        // right after this check, and its published status stays pending.
        assertEquals("https://dl.app-vendor.example/client.apk", Host.queuedUrl("client.apk"))
        DownloadManager.getInstance().remove("client.apk")
        assertEquals(android.app.DownloadManager.STATUS_PENDING, client!!.status)
        assertEquals("下载客户端，发现更多好游戏", Host.texts(row(6)).single())

        release.countDown()
        // Releasing the latch lets the download finish, and the row turns to install.
        Host.waitFor { button() == "安装" }
    }

    @Test
    fun eachRowShowsItsInstalledOrDownloadedStateWhenTheListFirstShows() {
        open {
            // Version 3 installed gives open, version 0 against a listed newer version gives
            // update, a file already in the download path gives install, and a game with none of
            // these gives download.
            Host.install("com.example.game1", 3)
            Host.install("com.example.game2", 0)
            File(DownloadManager.getDownloadPath() + "萌宠乐园.apk").writeBytes(ByteArray(10))
        }
        Host.waitFor { list.adapter?.itemCount == 7 }
        assertEquals(listOf("打开", "更新", "安装", "下载"),
                (0..3).map { row(it).findViewById<TextView>(R.id.btnDownload).text.toString() })
    }

    @Test
    fun aFailedOrEmptyAnswerShowsTheEmptyRowOverTheFooterAndARefreshShowsTheGames() {
        open { Host.server.setOnline(false) }
        val refresh = activity.findViewById<CoolRefreshView>(R.id.refreshView)
        // Waits for the load to end rather than for a count, since a failed load also ends the
        // refresh.
        Host.waitFor { list.adapter != null && !refresh.refreshing }
        assertEquals(listOf("暂无推荐"), Host.texts(row(0)))
        // A failed load gives two items: the empty row and the footer.
        assertEquals(2, list.adapter.itemCount)
        Host.server.setOnline(true)
        // Setting refreshing reloads the list from the server, which is online again.
        refresh.refreshing = true
        Host.waitFor { list.adapter.itemCount == 7 }
        assertEquals("星辰传说", Host.texts(row(0))[0])
        // An empty games array gives the same empty row as a failed load.
        Host.server.data.put("games", JSONArray())
        refresh.refreshing = true
        Host.waitFor { list.adapter.itemCount == 2 }
        assertEquals(listOf("暂无推荐"), Host.texts(row(0)))
    }
}
