/*
 * Runs the gift-code, invite and QR screens under Robolectric against the test server, checking
 * input handling, the server's answers, shares and downloads. Before each test WechatActivityTest
 * puts into Picasso's singleton an instance whose downloader serves qrImage from memory and
 * records the requested Uri in asked, and removes it afterwards, so no image is fetched over a
 * network. Submissions are read back from the server's account amount and its code and invite
 * lists. toastsAfterDestroy checks that a reply arriving after the screen is destroyed shows
 * nothing.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.view.*
import android.widget.*
import com.squareup.picasso.Downloader
import com.squareup.picasso.Picasso
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser
import java.io.*
import java.time.Duration
import org.joor.Reflect
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class WechatActivityTest {
    /** Picasso's downloader answers the QR image's remote address with this (no network is used). */
    private var qrImage: ByteArray? = null
    // The last Uri the downloader was asked for, null until Picasso loads something.
    private var asked: Uri? = null
    private lateinit var picasso: Picasso

    @Before
    fun servePicasso() {
        picasso = Picasso.Builder(RuntimeEnvironment.getApplication()).downloader(object : Downloader {
            // Every request gets qrImage's bytes whatever its Uri; while qrImage is null the
            // IOException makes the load fail and the image stays empty.
            override fun load(uri: Uri, networkPolicy: Int): Downloader.Response {
                asked = uri
                // false marks the response as not from cache, and -1 gives a length that is not
                // known.
                return Downloader.Response((qrImage ?: throw IOException("no network")).inputStream(), false, -1)
            }

            override fun shutdown() {}
        }).build()
        // Picasso hands out its static singleton when one is set, so the screens' Picasso calls
        // reach this instance; jOOR sets the field through reflection.
        Reflect.onClass(Picasso::class.java).set("singleton", picasso)
    }

    @After
    fun resetPicasso() {
        // Clearing the singleton first lets the next test install its own; shutdown then stops
        // this instance.
        Reflect.onClass(Picasso::class.java).set("singleton", null)
        picasso.shutdown()
    }

    @Test
    fun redeemsAWechatCodeFromTheCentresTab() {
        val wechat = Host.openTab("免费元宝").get()
        assertEquals("免费元宝", wechat.findViewById<TextView>(R.id.titleView).text.toString())
        wechat.findViewById<EditText>(R.id.wechatCodeEdit).setText("A1b2C3d4E5")
        // A valid code is redeemed and the screen closes.
        assertEquals("兑换成功", Host.toastAfter { wechat.findViewById<View>(R.id.submitWechat).performClick() })
        assertTrue(wechat.isFinishing)
        // The amount goes from 128, the value the failing test keeps, to 138, and the first stored
        // code is marked used.
        assertEquals(138, Host.server.data.getJSONObject("account").getInt("amount"))
        assertTrue(Host.server.data.getJSONArray("wechatCodes").getJSONObject(0).getBoolean("used"))
    }

    @Test
    fun codeBoxKeepsThePastedCode() {
        val edit = open().findViewById<EditText>(R.id.wechatCodeEdit)
        // Only the first case changes: text around a ten-character code is stripped, leaving the
        // code; the others are kept exactly as typed, spaces and dash included.
        for ((typed, kept) in listOf("您的兑换码: K9m8N7b6V5 ,请查收" to "K9m8N7b6V5", "123456A1b2" to "123456A1b2",
                "12 Ab-cdefghijk" to "12 Ab-cdefghijk", "1234567890 ab" to "1234567890 ab")) {
            edit.setText(typed)
            assertEquals(kept, edit.text.toString())
        }
    }

    @Test
    fun submitChecksTheCodeThenTheServer() {
        val wechat = open()
        val edit = wechat.findViewById<EditText>(R.id.wechatCodeEdit)
        val submit = wechat.findViewById<View>(R.id.submitWechat)
        // Checks run in order: a blank code is refused on the screen, a used code by the server,
        // and offline the network error is shown.
        edit.setText("   ")
        assertEquals("请输入微信礼包码", Host.toastAfter { submit.performClick() })
        edit.setText("Z0y9X8w7V6")
        assertEquals("兑换失败:礼包码已被使用", Host.toastAfter { submit.performClick() })
        Host.server.setOnline(false)
        edit.setText("K9m8N7b6V5")
        assertEquals("兑换失败:网络连接失败", Host.toastAfter { submit.performClick() })
        // No failure closes the screen or changes the amount.
        assertFalse(wechat.isFinishing)
        assertEquals(128, Host.server.data.getJSONObject("account").getInt("amount"))
    }

    @Test
    fun savesTheQrCodeOnlyOnceItHasLoaded() {
        // The save needs mounted storage; the file goes under external storage at
        // xkgame/screen/qrcode.png.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val saved = File(Environment.getExternalStorageDirectory(), "xkgame/screen/qrcode.png")
        // With qrImage still null the image never loads, so saving does nothing: no toast and no
        // file.
        open().findViewById<View>(R.id.saveQrCode).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
        assertFalse(saved.exists())
        // A 300-by-300 JPEG encoded here for the downloader to serve.
        qrImage = ByteArrayOutputStream().also {
            Bitmap.createBitmap(300, 300, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }.toByteArray()
        val wechat = open()
        // Picasso's dispatcher batches its results for 200 ms of the looper clock.
        Host.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200)); wechat.findViewById<ImageView>(R.id.qrCodeImage).drawable != null }
        // The QR image was requested over https.
        assertEquals("https", asked!!.scheme)
        assertEquals("二维码保存成功!", Host.toastAfter { wechat.findViewById<View>(R.id.saveQrCode).performClick() })
        // The saved file decodes to an image with a width above zero.
        assertTrue(saved.readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size).width } > 0)
        // With storage unmounted the same save fails with its own toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED)
        assertEquals("二维码保存失败!", Host.toastAfter { wechat.findViewById<View>(R.id.saveQrCode).performClick() })
    }

    @Test
    fun theHelperComesOverHttpsAndALateReplyTouchesNoClosedScreen() {
        Host.start()
        // Built directly, keeping the controller so the screen can be destroyed.
        val wechat = Robolectric.buildActivity(WechatActivity::class.java).setup()
        assertEquals("https://dl.vendor.example/helper.apk", Host.downloadUrl { wechat.get().findViewById<View>(R.id.downloadXiaoxin).performClick() })
        wechat.get().findViewById<EditText>(R.id.wechatCodeEdit).setText("A1b2C3d4E5")
        // The submit is sent, the screen destroyed before the reply, and the late reply shows no
        // toast.
        assertEquals(0, Host.toastsAfterDestroy(wechat) { wechat.get().findViewById<View>(R.id.submitWechat).performClick() })
    }

    // Starts Host, then builds the screen on its own rather than through the centre's tabs.
    private fun open(): Activity {
        Host.start()
        return Robolectric.buildActivity(WechatActivity::class.java).setup().get()
    }
}

/**
 * The invite screen: its texts name the signed-in user's account, a friend's name is checked by
 * the server, and its buttons share and download.
 */
@RunWith(RobolectricTestRunner::class)
class InviteActivityTest {
    @Test
    fun invitesAFriendFromTheCentresTab() {
        val invite = Host.openTab("邀请有礼").get()
        assertEquals(listOf("邀请好友来玩《示例游戏》，好友注册并登录后你和好友都能获得平台币奖励。", "好友在下方填写邀请人账号 ky_13812345678 即可完成邀请。"),
                listOf(R.id.invitationText1, R.id.invitationText2).map { invite.findViewById<TextView>(it).text.toString() })
        // Spaces around the name are trimmed, so the server's invited list gets lucky_star.
        invite.findViewById<EditText>(R.id.friendName).setText(" lucky_star ")
        assertEquals("好友验证成功", Host.toastAfter { invite.findViewById<View>(R.id.sumbitInvite).performClick() })
        assertTrue(invite.isFinishing)
        assertEquals("[\"lucky_star\"]", Host.server.data.getJSONArray("invited").toString())
    }

    @Test
    fun aNameWithAPercentSignShowsAndALateReplyTouchesNoClosedScreen() {
        Host.start()
        (YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean).username = "100%_win"
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup()
        // The percent sign in the username is shown as typed.
        assertEquals("好友在下方填写邀请人账号 100%_win 即可完成邀请。", invite.get().findViewById<TextView>(R.id.invitationText2).text.toString())
        invite.get().findViewById<EditText>(R.id.friendName).setText("lucky_star")
        assertEquals(0, Host.toastsAfterDestroy(invite) { invite.get().findViewById<View>(R.id.sumbitInvite).performClick() })
    }

    @Test
    fun inviteChecksTheNameThenTheServer() {
        val invite = open()
        val name = invite.findViewById<EditText>(R.id.friendName)
        val submit = invite.findViewById<View>(R.id.sumbitInvite)
        // Same order as the code screen: blank refused on the screen, an unknown name refused by
        // the server, then the network error offline; invited stays empty.
        name.setText("  ")
        assertEquals("请输入好友用户名", Host.toastAfter { submit.performClick() })
        name.setText("nobody")
        assertEquals("好友验证失败:用户不存在", Host.toastAfter { submit.performClick() })
        Host.server.setOnline(false)
        name.setText("moonlight88")
        assertEquals("好友验证失败:网络连接失败", Host.toastAfter { submit.performClick() })
        assertFalse(invite.isFinishing)
        assertEquals(0, Host.server.data.getJSONArray("invited").length())
    }

    @Test
    fun sharesTheInvitationPageAndDownloadsTheClient() {
        val invite = open()
        for ((button, target) in listOf(R.id.invitationWechat to "com.tencent.mm/.ui.tools.ShareImgUI",
                R.id.invitationTencent to "com.tencent.mobileqq/.activity.JumpActivity")) {
            invite.findViewById<View>(button).performClick()
            // Each button starts a chooser whose EXTRA_INTENT holds the share intent, aimed at a
            // fixed component and carrying the share text with the user's share page.
            val share = shadowOf(invite).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(target, share.component!!.flattenToShortString())
            assertEquals("兄弟，我在示例游戏玩《示例游戏》，送你5元，来《示例游戏》找我吧！\n" +
                    "http://share.example/aboutshare/sharepage/userid/10086/appid/1001", share.getStringExtra(Intent.EXTRA_TEXT))
        }
        // Robolectric's network is mobile data: the download asks first (the fixed remote address is not fetched).
        assertEquals("https://downloads.example/xiaoxin.apk", Host.downloadUrl {
            invite.findViewById<View>(R.id.downloadXiaoxin).performClick()
            // The mobile-data question must appear inside the block, before the download address
            // is read.
            assertEquals("是否使用流量下载?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString())
        })
    }

    private fun open(): Activity {
        Host.start()
        return Robolectric.buildActivity(InviteActivity::class.java).setup().get()
    }
}
