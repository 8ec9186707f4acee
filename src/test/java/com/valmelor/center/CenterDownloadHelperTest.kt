/*
 * Robolectric tests of CenterDownloadHelper's static helpers: the status code for a game's APK,
 * size and speed formatting, and the network check before a download. DownloadMsg records are
 * built reflectively through jOOR.
 */
package com.valmelor.center

import android.app.Activity
import android.app.DownloadManager.STATUS_FAILED
import android.app.DownloadManager.STATUS_PAUSED
import android.app.DownloadManager.STATUS_PENDING
import android.app.DownloadManager.STATUS_RUNNING
import android.app.DownloadManager.STATUS_SUCCESSFUL
import android.content.DialogInterface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import com.valmelor.downloader.DownloadMsg
import org.joor.Reflect
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.Properties

@RunWith(RobolectricTestRunner::class)
class CenterDownloadHelperTest {
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * The key "k" and the two longs are fixed; only the status varies.
     */
    private fun msg(status: Int) = Reflect.onClass(DownloadMsg::class.java).create("k", status, 1L, 2L).get<DownloadMsg>()

    @Test
    fun statusFollowsTheInstallThenTheFileThenTheDownloadRecord() {
        val file = File(app.cacheDir, "g.apk")
        fun status(msg: DownloadMsg?, versionCode: Int = 5) =
                CenterDownloadHelper.getDownloadApkStatus(msg, file.path, "com.example.g", versionCode)
        // With no file and nothing installed, the record decides. null, status 0 and status 99
        // give 0, while STATUS_PENDING and 32 both give 7.
        assertEquals(listOf(0, 0, 1, 2, 6, 7, 7, 0), listOf(null, msg(0), msg(STATUS_RUNNING), msg(STATUS_PAUSED),
                msg(STATUS_FAILED), msg(STATUS_PENDING), msg(32), msg(99)).map { status(it) })
        // Once a file exists at the path, a failed record gives 3 instead of 6.
        file.writeBytes(ByteArray(16))
        assertEquals(3, status(msg(STATUS_FAILED)))

        assertFalse(CenterDownloadHelper.isPackageInstalled("com.example.g"))
        Host.install("com.example.g", 5)
        assertTrue(CenterDownloadHelper.isPackageInstalled("com.example.g"))
        // With version 5 installed, asking for 5 or 4 gives 4, and asking for 6 gives 5.
        assertEquals(listOf(4, 4, 5), listOf(5, 4, 6).map { status(msg(STATUS_RUNNING), it) })

        val apk = Properties().apply {
            load(CenterDownloadHelperTest::class.java.classLoader.getResourceAsStream("com/android/tools/test_config.properties"))
        }.getProperty("android_resource_apk")
        // The resource APK named in Robolectric's test config is copied over the file, so the path
        // now holds an actual package.
        File(apk).copyTo(file, true)
        Host.install("com.example.g", 0)
        // With that file and version 0 installed, asking for version 1 gives 3 for each record
        // tried. Asking for version 2 gives 5.
        assertEquals(listOf(3, 3, 3), listOf(null, msg(STATUS_SUCCESSFUL), msg(STATUS_RUNNING)).map { status(it, 1) })
        assertEquals(5, status(null, 2))
    }

    @Test
    fun sizesAndSpeedsRoundUpToTwoDecimals() {
        // Sizes are divided by 1024 and rounded up at two decimals, so 1025 bytes (1.00097 KB)
        // shows as 1.01KB. Exactly 1048576 bytes still shows in KB, so MB needs more than that.
        assertEquals(listOf("1.5MB", "1024.0KB", "1.01KB", "0.0KB"),
                listOf(1572864L, 1048576L, 1025L, 0L).map(CenterDownloadHelper::formatSize))
        // 2097153 bytes is one byte over 2 MB and rounds up to 2.01MB/s.
        assertEquals(listOf("2.01MB/s", "0.5KB/s"), listOf(2097153L, 512L).map(CenterDownloadHelper::formatSpeed))
    }

    @Test
    fun checkStateGoesOnOverWifiAsksOverMobileAndStopsWithoutNetwork() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        var continued = 0
        fun check(type: Int?): Int {
            connectivity.setActiveNetworkInfo(type?.let {
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, it, 0, true, NetworkInfo.State.CONNECTED)
            })
            // checkState runs the callback at once on Wi-Fi. netWorkType gives 1 there, 0 on
            // mobile, and -1 for ethernet or no network.
            CenterDownloadHelper.checkState(activity) { continued++ }
            return CenterDownloadHelper.netWorkType(activity)
        }
        assertEquals(listOf(1, 1), listOf(check(ConnectivityManager.TYPE_WIFI), continued))
        assertEquals(0, check(ConnectivityManager.TYPE_MOBILE))
        val ask = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("是否使用流量下载?", shadowOf(ask).message.toString())
        // The negative button closes the dialog without continuing, so continued is still 1 after
        // the later checks.
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(ask.isShowing)
        assertEquals(listOf(-1, -1, 1), listOf(check(ConnectivityManager.TYPE_ETHERNET), check(null), continued))
        assertEquals("无网络", ShadowToast.getTextOfLatestToast())
    }
}
