/*
 * Drives the user-centre screens under Robolectric against the test server and the SDK's signed-in
 * user, checking what the account-security and user-info screens show and which screens their rows
 * start. Each test opens its screen through Host, changes either the live user bean (user) or the
 * server's account JSON (account), then clicks or submits and reads back toasts, started intents
 * and both stores. Screens opened with open() are real activities whose started-intent queue is
 * emptied first, so later reads see only what later clicks start. Camera, album and crop screens
 * are never run; their results are fed back with receiveResult.
 */
package com.valmelor.center.ui

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.NumberPicker
import android.widget.TextView
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser
import com.valmelor.realsdk.ui.IdentityActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UserActivityTest {

    /** The device's media store, which the platform asks to scan the camera's output file (target SDK < 30). */
    class MediaStoreProvider : ContentProvider() {
        /**
         * Every method gets a Bundle whose EXTRA_STREAM is a file Uri built from the path passed
         * in arg; a null arg makes the !! throw.
         */
        override fun call(method: String, arg: String?, extras: Bundle?) =
            Bundle().apply { putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(File(arg!!))) }
        /**
         * onCreate returns true so the provider counts as loaded; the other operations find, add
         * or change nothing.
         */
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) = null
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    /**
     * Read afresh on each use from the SDK delegate, so a write here changes the bean the screens
     * read when they resume.
     */
    private val user get() = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean
    /**
     * The server-side account record; comparing it with user tells a change the server saved from
     * one made only locally.
     */
    private val account get() = Host.server.data.getJSONObject("account")

    /**
     * Clicks the row and returns the intent it started without running the target; if nothing was
     * started, Robolectric's null fails Kotlin's non-null return check.
     */
    private fun started(from: Activity, row: Int): Intent {
        from.findViewById<View>(row).performClick()
        return shadowOf(from).nextStartedActivity
    }

    /**
     * Unlike started, this returns a running activity for the started screen, then empties that
     * activity's started-intent queue so later reads see only what later clicks start.
     */
    private fun open(from: Activity, row: Int): Activity {
        from.findViewById<View>(row).performClick()
        return Host.next(from).get().also { shadowOf(it).clearNextStartedActivities() }
    }

    /**
     * Completes the runtime permission request, which the platform sends as a for-result intent;
     * the result extras carry the camera permission and 0 or -1, PackageManager's values for
     * granted and denied.
     */
    private fun answerCamera(avatar: Activity, granted: Boolean) {
        shadowOf(avatar).receiveResult(shadowOf(avatar).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(Manifest.permission.CAMERA))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (granted) 0 else -1)))
    }

    /**
     * Returns the NumberPickers under birthLayout's first child in layout order, year, month and
     * day by the values asserted below; any other child type makes the cast throw.
     */
    private fun pickers(birth: Activity) = birth.findViewById<FrameLayout>(R.id.birthLayout).let { layout ->
        (0 until (layout.getChildAt(0) as ViewGroup).childCount).map { (layout.getChildAt(0) as ViewGroup).getChildAt(it) as NumberPicker }
    }

    @Test
    fun avatarAndTabsOpenBothModesAndTheirRows() {
        val center = Host.openCenter().get()
        center.findViewById<View>(R.id.userAvatar).performClick()
        val safe = Host.next(center).get()
        // An eleven-digit mobile shows its first three and last four digits with four stars
        // between, as 138****5678.
        assertEquals(listOf("账户安全", "返回游戏", "实名认证", "修改手机", "138****5678", "修改密码"), Host.texts(safe.window.decorView))
        assertEquals(IdentityActivity::class.java.name, started(safe, R.id.identityLayout).component!!.className)
        val mobile = started(safe, R.id.bindMobileLayout)
        // The change path starts the mobile screen with type 2; with no mobile bound the same row
        // passes type 1.
        assertEquals(MobileActivity::class.java.name to 2, mobile.component!!.className to mobile.getIntExtra("type", 0))
        assertEquals(ResetPawdActivity::class.java.name, started(safe, R.id.modifyPasswordLayout).component!!.className)

        assertEquals("账户安全", Host.openTab("账户安全", center).get().findViewById<TextView>(R.id.titleView).text.toString())
        val info = Host.openTab("用户信息", center).get()
        assertEquals(listOf("用户信息", "返回游戏", "头像", "昵称", "清风", "生日设置", "充值记录"), Host.texts(info.window.decorView))
        // nextStartedActivity removes the intent it returns, so each row's intent is read before
        // the next row is clicked.
        assertEquals(listOf(AvatarActivity::class, NickNameActivity::class, BindBirthActivity::class, PayHistroyActivity::class).map { it.java.name },
            listOf(R.id.userAvatarLayout, R.id.nickNameLayout, R.id.birthdayLayout, R.id.rechargeHistroyLayout).map { started(info, it).component!!.className })
    }

    @Test
    fun mobileRowMasksOnlyElevenDigitsAndResumeRereadsTheUser() {
        val controller = Host.openTab("账户安全")
        val safe = controller.get()
        val row = safe.findViewById<LinearLayout>(R.id.bindMobileLayout)
        // Neither value is eleven digits, one has a letter and the other a country prefix (14
        // characters), so both are shown as stored.
        for (mobile in listOf("1381234567x", "+8613812345678")) {
            user.mobile = mobile
            // Pausing and resuming makes the screen read the user again; without it the row keeps
            // its old text.
            controller.pause().resume()
            assertEquals(listOf("修改手机", mobile), Host.texts(row))
        }
        // With no mobile, the row offers binding in opaque red text, and a certified user's
        // identity row is hidden.
        user.mobile = ""
        user.isCertify = true
        controller.pause().resume()
        assertEquals(listOf("绑定手机", "去绑定"), Host.texts(row))
        assertEquals(0xFFFF0000.toInt(), (row.getChildAt(1) as TextView).currentTextColor)
        assertEquals(View.GONE, safe.findViewById<View>(R.id.identityLayout).visibility)
        assertEquals(1, started(safe, R.id.bindMobileLayout).getIntExtra("type", 0))

        // With GlobalVar.finish set, the next resume finishes the screen.
        GlobalVar.finish = true
        controller.pause().resume()
        assertTrue(safe.isFinishing)
    }

    @Test
    fun avatarFromCameraIsCroppedUploadedAndCached() {
        // Registers MediaStoreProvider under the media store authority so the avatar screen's
        // media store calls reach it.
        Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val info = Host.openTab("用户信息").get()
        val avatar = open(info, R.id.userAvatarLayout)
        avatar.findViewById<View>(R.id.openCamera).performClick()
        // The camera button first asks for the permission; the capture intent follows only once it
        // is granted.
        answerCamera(avatar, true)
        val camera = shadowOf(avatar).nextStartedActivityForResult.intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The capture writes to this Uri, and the crop step must start from the same Uri.
        val photo = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        shadowOf(avatar).receiveResult(camera, Activity.RESULT_OK, null)
        val crop = shadowOf(avatar).nextStartedActivityForResult.intent
        // The crop intent works on the photo and asks for a 150-pixel-wide output.
        assertEquals(photo to 150, crop.data to crop.getIntExtra("outputX", 0))
        // A cropped result arrives as a bitmap in the data extra; this one starts the upload.
        shadowOf(avatar).receiveResult(crop, Activity.RESULT_OK, Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)))
        Host.waitFor { avatar.isFinishing }
        assertEquals("头像上传成功", ShadowToast.getTextOfLatestToast())
        // The local photo equals the address the server stored, and that address parses to a
        // non-empty local file, so the avatar is also kept on disk.
        assertEquals(account.getString("photo"), user.photo)
        assertTrue(File(Uri.parse(user.photo).path!!).length() > 0)
    }

    @Test
    fun deniedCameraCancelledCropAndFailedUploadKeepThePhoto() {
        val avatar = open(Host.openTab("用户信息").get(), R.id.userAvatarLayout)
        val before = user.photo
        avatar.findViewById<View>(R.id.openCamera).performClick()
        answerCamera(avatar, false)
        // A denied permission starts no camera.
        assertNull(shadowOf(avatar).nextStartedActivityForResult)

        avatar.findViewById<View>(R.id.openAlbum).performClick()
        val album = shadowOf(avatar).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, album.action)
        val picked = Uri.parse("content://media/external/images/media/7")
        // A picked image goes to crop with the picked Uri as its data.
        shadowOf(avatar).receiveResult(album, Activity.RESULT_OK, Intent().setData(picked))
        val crop = shadowOf(avatar).nextStartedActivityForResult.intent
        assertEquals(picked, crop.data)
        // A cancelled crop ends the flow with nothing further started.
        shadowOf(avatar).receiveResult(crop, Activity.RESULT_CANCELED, null)
        assertNull(shadowOf(avatar).nextStartedActivityForResult)
        avatar.findViewById<View>(R.id.openAlbum).performClick()
        shadowOf(avatar).receiveResult(shadowOf(avatar).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // A crop returning OK with no data bitmap starts no upload, so no progress dialog appears.
        shadowOf(avatar).receiveResult(shadowOf(avatar).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent())
        assertNull(ShadowDialog.getLatestDialog())

        avatar.findViewById<View>(R.id.openAlbum).performClick()
        shadowOf(avatar).receiveResult(shadowOf(avatar).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // Going offline after the album step makes the upload fail.
        Host.server.setOnline(false)
        shadowOf(avatar).receiveResult(shadowOf(avatar).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)))
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "头像上传失败:网络连接失败" }
        // Both must be false: the screen stays open and the progress dialog, which was shown, is
        // no longer showing.
        assertFalse(avatar.isFinishing || ShadowDialog.getLatestDialog().isShowing)
        assertEquals(before, user.photo)
    }

    @Test
    fun nicknameIsSavedTrimmedAndShownOnReturn() {
        val controller = Host.openTab("用户信息")
        val nick = open(controller.get(), R.id.nickNameLayout)
        // The nickname box starts with the current nickname.
        assertEquals("清风", nick.findViewById<EditText>(R.id.nickName).text.toString())
        // Spaces around the name are trimmed before saving, so this is stored as 明月.
        nick.findViewById<EditText>(R.id.nickName).setText("  明月 ")
        nick.findViewById<View>(R.id.submitNickname).performClick()
        Host.waitFor { nick.isFinishing }
        assertEquals("明月", account.getString("nickname"))
        // Resuming the info tab rereads the user, so its row shows the new nickname.
        controller.pause().resume()
        assertEquals("明月", controller.get().findViewById<TextView>(R.id.nickName).text.toString())
    }

    @Test
    fun nicknameAndMobileScreensOpenedWithNoUserSignedInShowNoUser() {
        Host.start()
        // Logging out leaves no signed-in user, so both screens are built directly rather than
        // through the centre.
        YDelegateSdk.delegate().logout()
        val nick = Robolectric.buildActivity(NickNameActivity::class.java).setup().get()
        assertEquals("", nick.findViewById<EditText>(R.id.nickName).text.toString())
        nick.findViewById<EditText>(R.id.nickName).setText("明月")
        nick.findViewById<View>(R.id.submitNickname).performClick()
        // With no user the box starts empty, and a submit still ends with the screen finishing.
        Host.waitFor { nick.isFinishing }
        // The change-mobile screen (type 2) shows no old mobile either.
        val mobile = Robolectric.buildActivity(MobileActivity::class.java, Intent().putExtra("type", 2)).setup().get()
        assertEquals("", mobile.findViewById<EditText>(R.id.oldMobile).text.toString())
    }

    @Test
    fun blankNicknameIsRejectedAndAFailedSaveKeepsTheScreen() {
        val nick = open(Host.openTab("用户信息").get(), R.id.nickNameLayout)
        // Whitespace alone counts as blank and is refused with a toast before any dialog is shown.
        nick.findViewById<EditText>(R.id.nickName).setText("   ")
        nick.findViewById<View>(R.id.submitNickname).performClick()
        assertEquals("昵称不能为空", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())

        Host.server.setOnline(false)
        nick.findViewById<EditText>(R.id.nickName).setText("明月")
        nick.findViewById<View>(R.id.submitNickname).performClick()
        // Offline, the toast carries the network error, the screen stays open and the progress
        // dialog is dismissed.
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "昵称修改失败:网络连接失败" }
        assertFalse(nick.isFinishing || ShadowDialog.getLatestDialog().isShowing)
        // Neither the server nor the local user takes the new name.
        assertEquals("清风" to "清风", account.getString("nickname") to user.nickname)
    }

    @Test
    fun chosenBirthdayIsSaved() {
        val birth = open(Host.openTab("用户信息").get(), R.id.birthdayLayout)
        val year = pickers(birth)[0]
        // The month picker is zero-based, so 1990, 0, 1 is the first of January 1990.
        assertEquals(listOf(1990, 0, 1), pickers(birth).map { it.value })
        // Scrolls the year picker forward one step through its accessibility provider, as a swipe
        // would, aiming at 1991.
        year.accessibilityNodeProvider.performAction(View.NO_ID, AccessibilityNodeInfo.ACTION_SCROLL_FORWARD, null)
        // Lets a second of looper time pass for the scroll animation.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val root = birth.window.decorView
        // The picker moves its value while its scroller is stepped during drawing, so the window
        // is drawn once after the animation time has passed.
        root.draw(Canvas(Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)))
        birth.findViewById<View>(R.id.sumbitBirth).performClick()
        Host.waitFor { birth.isFinishing }
        assertEquals("生日设置成功", ShadowToast.getTextOfLatestToast())
        // Saved as year-month-day with the month plus one and two-digit month and day: 1991, 0, 1
        // becomes 1991-01-01.
        assertEquals("1991-01-01", account.getString("birthday"))
        // The local user gets the same date and its birth flag turns true.
        assertEquals("1991-01-01" to true, user.birthday to user.birth)
    }

    @Test
    fun setBirthdayIsShownLockedAndTheServersRefusalKeepsTheUser() {
        val info = Host.openTab("用户信息").get()
        // A user with a birthday already set opens the screen locked on that date.
        user.birthday = "1985-06-15"
        val locked = open(info, R.id.birthdayLayout)
        // June shows as 5 in the zero-based month picker.
        assertEquals(listOf(1985, 5, 15), pickers(locked).map { it.value })
        assertFalse(locked.findViewById<Button>(R.id.sumbitBirth).isEnabled)
        // The last child of a FrameLayout is drawn on top, so this clickable LinearLayout covers
        // the pickers and takes their touches.
        val cover = locked.findViewById<FrameLayout>(R.id.birthLayout).let { it.getChildAt(it.childCount - 1) }
        assertTrue(cover is LinearLayout && cover.hasOnClickListeners())

        user.birthday = ""
        // Only the server holds a birthday here, so the screen opens for editing and the server
        // refuses the save.
        account.put("birthday", "1985-06-15")
        val birth = open(info, R.id.birthdayLayout)
        birth.findViewById<View>(R.id.sumbitBirth).performClick()
        Host.waitFor { ShadowToast.getTextOfLatestToast() == "生日设置失败:生日已设置,不能修改" }
        // The refusal keeps the screen open, leaving the local birth flag false and the birthday
        // empty.
        assertFalse(birth.isFinishing || user.birth)
        assertEquals("", user.birthday)
    }
}
