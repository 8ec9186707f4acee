/*
 * Builds share actions that send a game-invite message to specific external apps or to the
 * clipboard. Each message combines the app label with a per-user URL from getShareUrl or
 * getInviteShareUrl. Both of those read the current user from the SDK's "userinfo" entry and the
 * numeric VALMELOR_ID configuration value. Text-only shares send ACTION_SEND through a chooser.
 * Image shares first call saveShareImage, which rewrites one PNG in external storage and exposes
 * it through a FileProvider Uri, then send ACTION_SEND_MULTIPLE straight to a fixed component.
 * Every share method except copyShare turns any exception into a short toast.
 */
package com.valmelor.center.util

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Environment
import android.support.v4.content.ContextCompat
import android.support.v4.content.FileProvider
import android.text.ClipboardManager
import android.widget.Toast

import com.valmelor.center.R
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException

import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.utils.AndroidUtils

object ShareHelper {

    fun sinaShare(context: Context) {
        // Everything inside this try ends in the single toast below, including the user lookup in
        // getShareUrl, the image save and startActivity, so a missing target app and a missing
        // user record look the same to the user.
        try {
            val shareUrl = getShareUrl()
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，快来一起互相伤害吧！\n$shareUrl"
            val intent = Intent()
            val componentName = ComponentName(
                "com.sina.weibo",
                "com.sina.weibo.composerinde.ComposerDispatchActivity"
            )
            // An explicit component skips intent resolution; if that package or activity is
            // absent, startActivity throws ActivityNotFoundException, which the catch reports.
            intent.setComponent(componentName)
            val uri = saveShareImage(context)
            // When the image could not be written, the method returns without starting anything
            // and without a toast.
            if (uri != null) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                intent.setType("image/*")
                val imageList = ArrayList<Uri>()
                imageList.add(uri)
                // ACTION_SEND_MULTIPLE expects the stream extra as an ArrayList of Uris, hence the
                // one-element list.
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList)
                intent.putExtra(Intent.EXTRA_TEXT, shareText)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到手机微博客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun tencentShare(context: Context) {
        try {
            val shareUrl = getShareUrl()
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，快来一起互相伤害吧！\n$shareUrl"
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.type = "text/plain"
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            // Unlike the image shares, this intent goes through a chooser titled with the game
            // name and carries no stream extra.
            context.startActivity(Intent.createChooser(intent, "示例游戏"))
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到手机QQ客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun wechatShare(context: Context) {
        try {
            val shareUrl = getShareUrl()
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，快来一起互相伤害吧！\n$shareUrl"
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            context.startActivity(Intent.createChooser(intent, "示例游戏"))
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到微信客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun tencentInviteShare(context: Context) {
        try {
            val shareUrl = getInviteShareUrl()
            // The invite text differs from the plain share in wording and uses getInviteShareUrl;
            // the label is read twice, once for each mention.
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，送你5元，来《${AndroidUtils.getLabel()}》找我吧！\n$shareUrl"
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.type = "text/plain"
            intent.setClassName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity")
            context.startActivity(Intent.createChooser(intent, "示例游戏"))
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到手机QQ客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun wechatInviteShare(context: Context) {
        try {
            val shareUrl = getInviteShareUrl()
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，送你5元，来《${AndroidUtils.getLabel()}》找我吧！\n$shareUrl"
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.type = "text/plain"
            intent.putExtra(Intent.EXTRA_TEXT, shareText)
            intent.setClassName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI")
            context.startActivity(Intent.createChooser(intent, "示例游戏"))
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到微信客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun circleShare(context: Context) {
        try {
            val shareUrl = getShareUrl()
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，快来一起互相伤害吧！\n$shareUrl"
            val intent = Intent()
            val componentName = ComponentName(
                "com.tencent.mm",
                "com.tencent.mm.ui.tools.ShareToTimeLineUI"
            )
            intent.setComponent(componentName)
            val uri = saveShareImage(context)
            if (uri != null) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                intent.setType("image/*")
                val imageList = ArrayList<Uri>()
                imageList.add(uri)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList)
                // The caption goes in a "Kdescription" extra here, not in EXTRA_TEXT as in
                // sinaShare and qzoneShare.
                intent.putExtra("Kdescription", shareText)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到微信客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun qzoneShare(context: Context) {
        try {
            val shareUrl = getShareUrl()
            val shareText = "兄弟，我在示例游戏玩《${AndroidUtils.getLabel()}》，快来一起互相伤害吧！\n$shareUrl"
            val intent = Intent()
            val componentName = ComponentName(
                "com.qzone",
                "com.qzonex.module.operation.ui.QZonePublishMoodActivity"
            )
            intent.setComponent(componentName)
            val uri = saveShareImage(context)
            if (uri != null) {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE)
                intent.setType("image/*")
                val imageList = ArrayList<Uri>()
                imageList.add(uri)
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageList)
                intent.putExtra(Intent.EXTRA_TEXT, shareText)
                context.startActivity(intent)
            }
        } catch (e: Exception) {
            Toast.makeText(context.applicationContext, "未找到QQ空间客服端", Toast.LENGTH_SHORT).show()
        }
    }

    fun copyShare(context: Context) {
        // There is no try here, so a failed user lookup in getShareUrl propagates to the caller;
        // once the text is set, the toast always shows.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val shareUrl = getShareUrl()
        clipboard.text = shareUrl
        Toast.makeText(context.applicationContext, "分享地址复制成功", Toast.LENGTH_SHORT).show()
    }

    /**
     * For userid 42 and VALMELOR_ID 1001 this gives .../afterclick/userid/42/appid/1001;
     * getInviteShareUrl differs only in the "sharepage" segment.
     */
    fun getShareUrl(): String {
        // The cast throws when the "userinfo" entry is absent or of another type, so this may only
        // run after the SDK has stored the logged-in user.
        val userinfo = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
        // The appid segment is the integer VALMELOR_ID read from Configuration on every call, so a
        // config change shows up in the next URL built.
        return "http://share.example/aboutshare/afterclick/userid/${userinfo.userid}/appid/${Configuration.impl().getInt("VALMELOR_ID")}"
    }

    fun getInviteShareUrl(): String {
        val userinfo = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
        return "http://share.example/aboutshare/sharepage/userid/${userinfo.userid}/appid/${Configuration.impl().getInt("VALMELOR_ID")}"
    }

    /**
     * Writes the app icon (or the bundled share logo as fallback) to external storage
     * and returns a content Uri to it that the target app may read, or null if writing failed.
     */
    private fun saveShareImage(context: Context): Uri? {
        var bitmapDrawable: BitmapDrawable? = null
        var mUri: Uri? = null
        val pckManager = context.packageManager
        try {
            // The icon is fetched through the package's own ApplicationInfo; only a
            // NameNotFoundException leaves bitmapDrawable null and triggers the bundled logo
            // below.
            bitmapDrawable = pckManager.getApplicationIcon(
                pckManager.getPackageInfo(
                    context.packageName,
                    0
                ).applicationInfo
            ) as BitmapDrawable
        } catch (e: PackageManager.NameNotFoundException) {
            e.printStackTrace()
        }
        if (bitmapDrawable == null) {
            bitmapDrawable =
                ContextCompat.getDrawable(context, R.mipmap.com_valmelor_sdk_logo_share) as BitmapDrawable
        }
        // Fixed folder and name: each call replaces the share.png left by the previous share
        // instead of creating a new file.
        val path = Environment.getExternalStorageDirectory().toString() + "/XKShare/"
        val file = File(path)
        if (!file.exists()) {
            // The mkdirs result is ignored; if the folder cannot be made, the FileOutputStream
            // below throws FileNotFoundException and the method returns null.
            file.mkdirs()
        }
        val f = File(path, "share.png")
        if (f.exists()) {
            f.delete()
        }
        try {
            // The !! holds because the block above assigns the fallback logo whenever the icon
            // lookup left null.
            val bitmap = bitmapDrawable!!.bitmap
            // use closes the stream even if compress throws; the quality argument of 90 has no
            // effect for PNG, which is lossless.
            FileOutputStream(f).use { output ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, output)
                output.flush()
            }
            // The authority is the package name plus ".fileprovider" and must match a provider
            // declared for this app whose paths cover the XKShare folder. Otherwise getUriForFile
            // throws IllegalArgumentException, which is not caught here and reaches the calling
            // share method's catch.
            mUri = FileProvider.getUriForFile(context, context.packageName + ".fileprovider", f)
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        }

        // Null here means the file could not be opened or written; callers then skip
        // startActivity.
        return mUri
    }

}
