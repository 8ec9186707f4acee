/*
 * Drives the complaint screen through the taps a user makes: choosing a type from the list, typing
 * contact and description, picking photos into three slots through ACTION_PICK results, and
 * submitting. Each submission is judged by the toast it shows and by what the server's complaints
 * array received: type, contact, content and photo sizes. frame advances the looper clock so
 * Picasso's batched results reach the slots. One test replaces RxJava's io scheduler with a
 * TestScheduler to hold uploads until the test releases them.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.view.MotionEvent
import android.view.View
import android.widget.*
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.center.luban.Luban
import com.valmelor.center.widget.ComplaintImageView
import com.valmelor.center.widget.ComplaintView
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import valmelor.mobile.framework.utils.AndroidUtils

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ComplaintActivityTest {
    /**
     * Set by open; every helper reads views from the screen opened last.
     */
    private lateinit var complaint: ComplaintActivity

    @Test
    fun complainsWithAnAlbumPhoto() {
        open()
        // List position 2 reaches the server as type "3", as the last assertion checks.
        fill(2, "QQ 10001", "客服态度差")
        assertEquals("游戏建议", text(R.id.questionType))
        pick(0, photo("a", 400, 300))
        assertEquals("(1/3)", text(R.id.iconCount))
        // Only the filled slot shows a delete cross, and only the third slot shows its mask.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.GONE), (0..2).map { slot(it, R.id.deleteView).visibility })
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), (0..2).map { slot(it, R.id.maskView).visibility })
        assertEquals("投诉成功", submit())
        assertTrue(complaint.isFinishing)
        val sent = complaints().getJSONObject(0)
        assertEquals(listOf("3", "QQ 10001", "客服态度差", 1), listOf(sent["type"], sent["contact"], sent["content"], sent.getJSONArray("photos").length()))
    }

    @Test
    fun threePhotosFillTheSlotsAndDeleteFreesOne() {
        open()
        val photos = listOf(photo("a", 400, 300), photo("b", 300, 300), photo("c", 200, 500))
        // Photo i is picked through slot i, so the three slots fill in order.
        photos.forEachIndexed { i, file -> pick(i, file) }
        assertEquals("(3/3)", text(R.id.iconCount))
        // Waits until every slot shows a decoded image instead of the empty-slot background
        // drawable; the frame call in each round lets Picasso deliver its results.
        Host.waitFor { frame(); (0..2).all { image(it) != null && image(it) !is ComplaintImageView.BackgroundDrawable } }
        slot(1, R.id.imageView).performClick()
        // Tapping a filled slot starts no picker.
        assertNull(shadowOf(complaint).nextStartedActivityForResult)
        // Deleting slot 1 leaves two photos, and the last slot goes back to the empty background
        // with no delete cross.
        slot(1, R.id.deleteView).performClick()
        frame()
        assertEquals("(2/3)", text(R.id.iconCount))
        assertTrue(image(2) is ComplaintImageView.BackgroundDrawable)
        assertEquals(View.GONE, slot(2, R.id.deleteView).visibility)
        fill(0, "13800000000", "外挂")
        assertEquals("投诉成功", submit())
        // Compresses the two remaining photos with Luban to get the expected sizes; the server's
        // photos array is compared as the list of these lengths, in slot order.
        val sizes = Luban.with(complaint).loadFromUri(listOf(photos[0], photos[2]).map { Uri.fromFile(it) }).get().map { it.length() }
        assertEquals(sizes.joinToString(",", "[", "]"), complaints().getJSONObject(0).getJSONArray("photos").toString())
    }

    @Test
    fun checksTypeThenContactThenDescriptionThenUploadsWithoutPhotos() {
        open()
        assertEquals("请选择投诉类型", submit())
        // A whitespace-only contact counts as missing, and the description gets the same check
        // next.
        fill(0, " ", "")
        assertEquals("请输入联系方式", submit())
        fill(0, "13800000000", " ")
        assertEquals("请输入投诉描述", submit())
        fill(0, "13800000000", "举报外挂")
        // With the server offline, the submission fails and the screen stays open for another try.
        Host.server.setOnline(false)
        assertEquals("投诉失败，请重试！", submit())
        assertFalse(complaint.isFinishing)
        Host.server.setOnline(true)
        assertEquals("投诉成功", submit())
        // A complaint without photos is sent with an empty photos array.
        assertEquals("[]", complaints().getJSONObject(0).getJSONArray("photos").toString())
    }

    @Test
    fun aPhotoThatCannotBeReadFailsTheUpload() {
        open()
        fill(1, "QQ 10001", "截图")
        // Text saved under a .png name cannot be decoded, so the upload fails and nothing reaches
        // the server.
        pick(0, File(complaint.filesDir, "note.png").apply { writeText("not an image") })
        assertTrue(submit().startsWith("图片上传失败:"))
        assertFalse(complaint.isFinishing)
        assertEquals(0, complaints().length())
    }

    /** Luban's JPEG of a 1280 px image stays near 1 MB even for noise, so the limit is not reached through the screen. */
    @Test
    fun eachPhotoMustStayUnder2Mb() {
        open()
        // The limit is 2097152 bytes. A file one byte smaller passes and a file of exactly that
        // size throws, so the limit is exclusive.
        val limit = 2 * 1024 * 1024
        val under = File(complaint.cacheDir, "under.jpg").apply { writeBytes(ByteArray(limit - 1)) }
        val at = File(complaint.cacheDir, "at.jpg").apply { writeBytes(ByteArray(limit)) }
        // createMap is called directly on raw files, with no compression, so the sizes are exact.
        assertEquals(limit - 1L, complaint.createMap(listOf(under)).single().body().contentLength())
        // One oversize file in the list fails the whole call.
        assertThrows(ComplaintActivity.FileSizeLimiteException::class.java) { complaint.createMap(listOf(under, at)) }
    }

    /** A tap as the user makes it, through touch events: a disabled button takes none. */
    @Test
    fun aSecondTapWhileSendingSendsOnce() {
        open()
        fill(0, "13800000000", "外挂")
        val button = complaint.findViewById<View>(R.id.submitQuestion)
        repeat(2) {
            // Each tap is a down and then an up at (1, 1) inside the button. The idle between taps
            // runs the first submit's main-thread work before the second tap arrives.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) button.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
            shadowOf(Looper.getMainLooper()).idle()
        }
        Host.waitFor { complaint.isFinishing }
        Host.settle()
        // Only one complaint reaches the server, so the second tap sent nothing.
        assertEquals(1, complaints().length())
    }

    @Test
    fun aPhotoDeletedWhileSendingIsStillSentAndALateReplyTouchesNoClosedScreen() {
        val io = TestScheduler()
        // All io work now waits on this scheduler until triggerActions, so the delete below
        // happens while the upload is still queued.
        RxJavaPlugins.setIoSchedulerHandler { io }
        try {
            open()
            fill(0, "13800000000", "外挂")
            pick(0, photo("a", 40, 30))
            pick(1, photo("b", 30, 30))
            complaint.findViewById<View>(R.id.submitQuestion).performClick()
            slot(1, R.id.deleteView).performClick()
            // Each round runs the queued io work and then delivers its main-thread results; the
            // second round runs whatever the first one queued.
            repeat(2) { io.triggerActions(); frame() }
            // Both photos arrive even though one slot was deleted after the tap.
            assertEquals(2, complaints().getJSONObject(0).getJSONArray("photos").length())
        } finally {
            // Resetting in finally keeps the TestScheduler from holding io work in the part below
            // and in later tests.
            RxJavaPlugins.reset()
        }
        val screen = open()
        fill(0, "13800000000", "外挂")
        // Zero toasts: the reply that arrives after destroy shows nothing.
        assertEquals(0, Host.toastsAfterDestroy(screen) { complaint.findViewById<View>(R.id.submitQuestion).performClick() })
    }

    @Test
    fun complaintViewDrawsItsCrossInItsCircle() {
        // A 200 by 40 pixel canvas; the sample point is 10 dp in from the top-right corner,
        // converted to pixels at the test density.
        val bitmap = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888)
        ComplaintView(RuntimeEnvironment.getApplication()).apply { layout(0, 0, 200, 40) }.draw(Canvas(bitmap))
        // A red channel above 0xAA at that point counts as the cross being drawn inside the
        // circle.
        assertTrue(Color.red(bitmap.getPixel(200 - AndroidUtils.dp(10f), AndroidUtils.dp(10f))) > 0xAA)
    }

    private fun open(): ActivityController<ComplaintActivity> {
        Host.start()
        val intent = Intent(RuntimeEnvironment.getApplication(), ComplaintActivity::class.java)
        val screen = Robolectric.buildActivity(ComplaintActivity::class.java, intent).setup()
        complaint = screen.get()
        // Lets the first layout and any image loads finish before the test touches views.
        frame()
        return screen
    }

    private fun fill(type: Int, contact: String, content: String) {
        complaint.findViewById<View>(R.id.questionType).performClick()
        // The frame lays out the type list before one of its children is tapped by position.
        frame()
        complaint.findViewById<ListView>(R.id.feedListView).getChildAt(type).performClick()
        complaint.findViewById<EditText>(R.id.connectType).setText(contact)
        complaint.findViewById<EditText>(R.id.questionInfo).setText(content)
    }

    private fun pick(slot: Int, file: File) {
        slot(slot, R.id.imageView).performClick()
        // A slot tap must start a pick for a result, and the result is fed back with the file's
        // URI.
        val pick = shadowOf(complaint).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_PICK, pick.action)
        shadowOf(complaint).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        frame()
    }

    private fun photo(name: String, width: Int, height: Int) = File(complaint.filesDir, "$name.png").also { file ->
        val pixels = IntArray(width * height) { it * 31 or 0xFF000000.toInt() }
        file.outputStream().use { Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /**
     * Slots are looked up as the recycler's children by position, which relies on all three being
     * laid out.
     */
    private fun slot(position: Int, id: Int): View = complaint.findViewById<RecyclerView>(R.id.recyclerView).getChildAt(position).findViewById(id)

    private fun image(position: Int) = (slot(position, R.id.imageView) as ImageView).drawable

    private fun text(id: Int) = complaint.findViewById<TextView>(id).text.toString()

    private fun complaints() = Host.server.data.getJSONArray("complaints")

    private fun submit(): String {
        val count = ShadowToast.shownToastCount()
        complaint.findViewById<View>(R.id.submitQuestion).performClick()
        Host.waitFor { ShadowToast.shownToastCount() > count }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    /** Runs a frame: the layout, and Picasso's results, which its dispatcher batches for 200 ms of the looper clock. */
    private fun frame() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
}
