/*
 * Drives the user centre's game rows against a local HTTP server on the loopback address. The
 * server sends a 64 KB byte pattern for each game file and a real APK for game2.apk. It records
 * every Range header and answers 404 for names put in missing, so a test can check a resumed
 * request and force a failure. The first fetch of game1.apk from byte zero writes half the body
 * and then blocks on gate, which lets the first test catch the row mid-download, pause it and
 * resume it. DOWNLOAD_BASE points the downloader at this server.
 */
package com.valmelor.center

import android.content.*
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.valmelor.downloader.DownloadManager
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import java.io.File
import java.net.*
import java.util.Properties
import java.util.concurrent.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CenterDownloadTest {
    private val app get() = RuntimeEnvironment.getApplication()
    // Byte i holds i truncated to a byte, so the pattern repeats every 256 bytes and a resumed
    // file joined at the wrong offset fails the byte comparison.
    private val game = ByteArray(65536) { it.toByte() }
    // While closed, the first full fetch of game1.apk stalls after 32768 bytes; the first test
    // opens it after resuming, and stop opens it in every case.
    private val gate = CountDownLatch(1)
    // File names the handler answers with 404. The retry test adds game3.apk and later clears it,
    // while handler threads read the list.
    private val missing = CopyOnWriteArrayList<String>()
    // Range headers in the order received. A CopyOnWriteArrayList is used because handler threads
    // from the cached pool add to it while the test thread reads it.
    private val ranges = CopyOnWriteArrayList<String>()
    private lateinit var server: HttpServer

    /** game1.apk stops half-way on its first request until the gate opens; game2.apk is a real APK (the plug-in's). */
    @Before
    fun serve() {
        // Reads the APK path from Robolectric's test_config.properties on the class path; those
        // bytes are what game2.apk serves.
        val apk = File(Properties().apply { load(CenterDownloadTest::class.java.classLoader
                .getResourceAsStream("com/android/tools/test_config.properties")) }.getProperty("android_resource_apk")).readBytes()
        // Port 0 takes any free port, which is read back when DOWNLOAD_BASE is set.
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/games/") { exchange ->
            val name = exchange.requestURI.path.substringAfterLast('/')
            val body = if (name == "game2.apk") apk else game
            val range = exchange.requestHeaders.getFirst("Range")?.also { ranges.add(it) }
            // Parses only the open-ended form bytes=N-, and starts at 0 without the header. For
            // example, bytes=32768- gives from = 32768.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (name in missing) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // The length sent is what remains after from: 65536 - 32768 = 32768 for the
                // resumed request, which is answered 206.
                exchange.sendResponseHeaders(if (from > 0) 206 else 200, (body.size - from).toLong())
                exchange.responseBody.use { out ->
                    if (name == "game1.apk" && from == 0 && gate.count > 0) {
                        out.write(body, 0, 32768)
                        out.flush()
                        // The wait is bounded at 10 s, so a test that never opens the gate does
                        // not hold the handler thread for good.
                        gate.await(10, TimeUnit.SECONDS)
                        out.write(body, 32768, body.size - 32768)
                    } else {
                        out.write(body, from, body.size - from)
                    }
                }
            }
            exchange.close()
        }
        // A cached pool lets the resumed request be served while the first handler is still
        // blocked on the gate.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        // The downloader builds game URLs from this property, so it is set before any test opens
        // the centre.
        System.setProperty("DOWNLOAD_BASE", "http://127.0.0.1:" + server.address.port)
    }

    @After
    fun stop() {
        // Opening the gate first lets any handler still waiting return before stop(0) shuts the
        // server down.
        gate.countDown()
        server.stop(0)
        System.clearProperty("DOWNLOAD_BASE")
    }

    // Makes the given type the active connected network. On mobile data, the centre asks a
    // question before downloading; on wifi, the resume below goes ahead without one.
    private fun network(type: Int) = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(
            ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED))

    /** The button's drawn colour and its label. */
    private fun looks(view: TextView): Pair<Int, String> {
        // Draws the view at its current laid-out size, so the view must already be measured and
        // laid out.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        // The pixel an eighth of the way across and half-way down is the sample compared against
        // the background colour resource.
        return bitmap.getPixel(view.width / 8, view.height / 2) to view.text.toString()
    }

    // The expected pair for looks: the resolved value of a colour resource, and the label.
    private fun state(colour: Int, label: String) = app.getColor(colour) to label

    // Walks one row through download, pause, resume, install and open. Because the first fetch
    // stalls at 32768 bytes, the pause always lands on exactly half of the file.
    @Test
    fun centreRowDownloadsPausesResumesInstallsAndOpensAGame() {
        network(ConnectivityManager.TYPE_MOBILE)
        val controller = Host.openCenter()
        val center = controller.get()
        val button = center.findViewById<TextView>(R.id.gameDownload1)
        val progress = center.findViewById<TextView>(R.id.gameContent1)
        assertEquals(state(R.color.bg_download_download, "下载"), looks(button))

        button.performClick()
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否使用流量下载?", shadowOf(ask).message.toString())
        // Answering yes to the mobile-data question starts the download.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val file = File(DownloadManager.getDownloadPath() + "星辰传说.apk")
        // Waits until the .part file holds the first 32768 bytes and the progress shows the 64.0KB
        // total, a state the stalled server keeps steady.
        Host.waitFor { File(file.path + ".part").length() == 32768L && progress.text.endsWith("/64.0KB") }
        assertEquals(state(R.color.bg_download_pause, "暂停"), looks(button))
        // The progress text is a percentage with one decimal, then downloaded/total in KB.
        assertTrue(progress.text.matches(Regex(" *\\d+\\.\\d%    \\d+\\.\\d+KB/64\\.0KB")))

        button.performClick()
        // Runs the posted state change before the button is drawn.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(state(R.color.bg_download_resume, "继续"), looks(button))
        // 32768 bytes shows as 32.0KB, half of 64.0KB.
        assertEquals("已暂停    32.0KB/64.0KB", progress.text.toString())

        network(ConnectivityManager.TYPE_WIFI)
        button.performClick()
        // Opens the gate so the first handler, still blocked, can return.
        gate.countDown()
        Host.waitFor { button.text.toString() == "安装" }
        // Exactly one Range header is recorded: the first fetch sent none, and the resume asked
        // only for what follows the 32768 bytes already saved.
        assertEquals(listOf("bytes=32768-"), ranges)
        // The finished file must equal the pattern byte for byte, which proves the two halves were
        // joined at the right offset.
        assertArrayEquals(game, file.readBytes())
        assertEquals(state(R.color.bg_download_install, "安装"), looks(button))

        button.performClick()
        // The install tap starts a view intent with the APK MIME type on the downloaded file's
        // path.
        val installer = shadowOf(center).nextStartedActivity
        assertEquals(listOf(Intent.ACTION_VIEW, "application/vnd.android.package-archive", file.path),
                listOf(installer.action, installer.type, installer.data!!.path))

        // Installs version 3 of the package and gives it a launcher activity, which the open tap
        // below must start.
        Host.install("com.example.game1", 3)
        val main = ComponentName("com.example.game1", "com.example.game1.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(main,
                IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        // The row is checked for the installed state only after a pause and resume cycle that
        // follows the install.
        controller.pause().resume()
        assertEquals(state(R.color.bg_download_open, "打开"), looks(button))
        button.performClick()
        // The open tap starts the launcher component registered above.
        assertEquals(main, shadowOf(center).nextStartedActivity.component)
    }

    // Game 2 is listed at version 1 while version 0 is installed, so its row offers an update.
    // game3.apk answers 404 until missing is cleared, so its row fails first and succeeds on
    // retry.
    @Test
    fun centreRowsUpdateAnOlderInstallAndRetryAFailedDownload() {
        network(ConnectivityManager.TYPE_WIFI)
        Host.start()
        // Changes the server's listing before the centre opens, so the rows read version 1.
        Host.server.data.getJSONArray("games").getJSONObject(1).put("version", 1)
        Host.install("com.example.game2", 0)
        missing.add("game3.apk")
        val center = Host.openCenter().get()

        val update = center.findViewById<TextView>(R.id.gameDownload2)
        assertEquals(state(R.color.bg_download_update, "更新"), looks(update))
        update.performClick()
        // The update downloads to the game's own name under the download path.
        Host.waitFor { File(DownloadManager.getDownloadPath() + "剑影江湖.apk").exists() }
        Host.waitFor { update.text.toString() == "安装" }

        val retry = center.findViewById<TextView>(R.id.gameDownload3)
        retry.performClick()
        // The 404 ends the download in the failed state, shown with the retry label.
        Host.waitFor { retry.text.toString() == "重试" }
        assertEquals(state(R.color.bg_download_failed, "重试"), looks(retry))
        // With the name removed, the next attempt gets the full body and reaches install.
        missing.clear()
        retry.performClick()
        Host.waitFor { retry.text.toString() == "安装" }
    }
}
