/*
 * Tests the share screen, which is built directly with an intent after `Host.start`, its server
 * set online or offline. Once the share info arrives, the screen fills in the incomes and the
 * share link; the copy and share buttons use that link, and a share target in `ShareDialog` starts
 * a chooser. Without the info, these buttons do nothing and only the failure toast remains.
 */
package com.valmelor.center.ui

import android.content.*
import android.view.View
import android.widget.TextView
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.center.dialog.ShareDialog
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ShareActivityTest {
    @Test
    fun showsIncomesCopiesTheUrlAndSharesThroughTheDialog() {
        val share = open()
        // The share URL text is filled only when the share info has arrived, so the test waits for
        // it before it checks the fields.
        Host.waitFor { share.findViewById<TextView>(R.id.shareUrl).text.isNotEmpty() }
        val url = "http://share.example/aboutshare/afterclick/userid/10086/appid/1001"
        assertEquals(listOf("35.50", "5.50", url), listOf(R.id.income_all, R.id.income_yestoday, R.id.shareUrl)
                .map { share.findViewById<TextView>(it).text.toString() })
        share.findViewById<View>(R.id.copyUrl).performClick()
        assertEquals(url, (share.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("分享地址复制成功", ShadowToast.getTextOfLatestToast())
        share.findViewById<View>(R.id.doShare).performClick()
        Host.settle()
        val dialog = share.fragmentManager.findFragmentByTag(ShareDialog::class.java.name) as ShareDialog
        // The chosen target starts a chooser intent and closes the dialog.
        dialog.view!!.findViewById<View>(R.id.share5).performClick()
        Host.settle()
        val chooser = shadowOf(share).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The intent wrapped inside the chooser must name this component.
        assertEquals("com.tencent.mobileqq/.activity.JumpActivity", chooser.component!!.flattenToShortString())
        assertFalse(dialog.isAdded)
        // The download button's link is checked separately from the sharing flow.
        assertEquals("https://download.example/app.apk", Host.downloadUrl { share.findViewById<View>(R.id.downloadXiaoxin).performClick() })
    }

    @Test
    fun withoutShareInfoTheButtonsDoNothing() {
        val share = open(online = false)
        Host.settle()
        share.findViewById<View>(R.id.doShare).performClick()
        share.findViewById<View>(R.id.copyUrl).performClick()
        Host.settle()
        // Without share info, the income keeps its initial "0", no dialog opens and the failed
        // fetch's toast is the latest one.
        assertEquals("0", share.findViewById<TextView>(R.id.income_all).text.toString())
        assertNull(share.fragmentManager.findFragmentByTag(ShareDialog::class.java.name))
        assertEquals("分享信息获取失败:网络连接失败", ShadowToast.getTextOfLatestToast())
    }

    private fun open(online: Boolean = true): ShareActivity {
        Host.start()
        Host.server.setOnline(online)
        val intent = Intent(RuntimeEnvironment.getApplication(), ShareActivity::class.java)
        // `setup` takes the activity through create, start and resume, so the screen has made its
        // request before it is returned.
        return Robolectric.buildActivity(ShareActivity::class.java, intent).setup().get()
    }
}
