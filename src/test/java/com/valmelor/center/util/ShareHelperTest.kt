/*
 * Checks ShareHelper's share actions against a bare Activity. Each action starts an intent aimed
 * at a fixed component carrying the share text built from the share address; the image targets
 * also save the app icon and pass it as a content Uri. With Robolectric's activity check on, a
 * target with no app to take it gives a toast instead, and copyShare puts the address alone on the
 * clipboard.
 */
package com.valmelor.center.util

import android.app.Activity
import android.content.*
import android.graphics.BitmapFactory
import android.net.Uri
import com.valmelor.center.Host
import com.valmelor.center.R
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ShareHelperTest {
    /**
     * The share address; text ends with it after a line break.
     */
    private val url = "http://share.example/aboutshare/afterclick/userid/10086/appid/1001"
    private val text = "兄弟，我在示例游戏玩《示例游戏》，快来一起互相伤害吧！\n$url"
    private lateinit var activity: Activity

    @Before
    fun open() {
        Host.start()
        // A plain Activity is enough, since each share action takes only a Context.
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // A device's package manager gives the manifest's icon; Robolectric's gives only one it was handed.
        shadowOf(activity.packageManager).setApplicationIcon(activity.packageName,
                activity.resources.getDrawable(R.mipmap.com_valmelor_sdk_logo_share, null))
    }

    @Test
    fun wechatOpensTheChooserAroundWechat() {
        ShareHelper.wechatShare(activity)
        val chooser = shadowOf(activity).nextStartedActivity
        val intent = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The chooser wraps a plain-text ACTION_SEND aimed at one component and carrying the share
        // text.
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND, "text/plain", "com.tencent.mm/.ui.tools.ShareImgUI", text), listOf(
                chooser.action, intent.action, intent.type, intent.component!!.flattenToShortString(), intent.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun imageTargetsSendTheSavedAppIcon() {
        val icon = BitmapFactory.decodeResource(activity.resources, R.mipmap.com_valmelor_sdk_logo_share)
        // The circle target carries its text under Kdescription, the other two under EXTRA_TEXT.
        for ((share, target, textKey) in listOf<Triple<(Context) -> Unit, String, String>>(
                Triple(ShareHelper::circleShare, "com.tencent.mm/.ui.tools.ShareToTimeLineUI", "Kdescription"),
                Triple(ShareHelper::sinaShare, "com.sina.weibo/.composerinde.ComposerDispatchActivity", Intent.EXTRA_TEXT),
                Triple(ShareHelper::qzoneShare, "com.qzone/com.qzonex.module.operation.ui.QZonePublishMoodActivity", Intent.EXTRA_TEXT))) {
            share(activity)
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(listOf(Intent.ACTION_SEND_MULTIPLE, "image/*", target, text),
                    listOf(intent.action, intent.type, intent.component!!.flattenToShortString(), intent.getStringExtra(textKey)))
            // The target app gets a content Uri that it may read: a file Uri fails to leave the app on Android 7 and newer.
            val uri = intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
            assertEquals("content", uri.scheme)
            // The bytes read back through the content resolver decode to an image the size of the
            // icon resource.
            val saved = activity.contentResolver.openInputStream(uri)!!.readBytes()
            val image = BitmapFactory.decodeByteArray(saved, 0, saved.size)
            assertEquals(icon.width to icon.height, image.width to image.height)
        }
    }

    @Test
    fun targetsWithNoAppToTakeThemSaySo() {
        // With checkActivities on, starting an activity that nothing resolves throws
        // ActivityNotFoundException; each share instead shows its own toast.
        shadowOf(activity.application).checkActivities(true)
        for ((share, toast) in listOf<Pair<(Context) -> Unit, String>>(ShareHelper::circleShare to "未找到微信客服端",
                ShareHelper::sinaShare to "未找到手机微博客服端", ShareHelper::qzoneShare to "未找到QQ空间客服端")) {
            share(activity)
            assertEquals(toast, ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun copyShareCopiesTheShareUrl() {
        ShareHelper.copyShare(activity)
        // The clip's first item is the address alone, without the text around it.
        assertEquals(url, (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text)
        assertEquals("分享地址复制成功", ShadowToast.getTextOfLatestToast())
    }
}
