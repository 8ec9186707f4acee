/*
 * Gives the tests one way to set up the host side and to drive the plug-in's asynchronous work
 * under Robolectric's paused looper. start resets the plug-in's global flags, hands it a game
 * activity and creates the SDK; openCenter and the tab helpers build on start, so each test begins
 * from a fresh host. waitFor and settle advance the main looper while background threads post
 * back. The view searches walk the decor view depth first, and downloadUrl and queuedUrl read the
 * downloader's private executor and task map by reflection.
 */
package com.valmelor.center

import android.app.Activity
import android.content.DialogInterface
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.valmelor.center.ui.CenterActivity
import com.valmelor.downloader.DownloadManager
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.StandInServer
import org.joor.Reflect
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPausedLooper
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.io.FileOutputStream
import java.time.Duration
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import valmelor.mobile.framework.configuration.Configuration

/** The host's part, shared by the start and the tests: the game, the signed-in SDK, waiting for the plug-in's work. */
object Host {
    /** The host app's game screen, handed to the plug-in, and the SDK signed in from the stand-in server's data. */
    fun start() {
        // The plug-in's process-wide flags outlive a test in Robolectric's sandbox: a new host process starts clear.
        for (flag in listOf("restart", "finish", "password")) Reflect.onClass("com.valmelor.center.ui.GlobalVar").set(flag, false)
        // The plug-in reads the game activity from the shared Configuration, so it is set before
        // any centre screen is built.
        Configuration.impl().game = Robolectric.buildActivity(Activity::class.java).setup().get()
        YDelegateSdk.delegate()
    }

    /** Installs the package [name] at [version] on the device, as another app would be. */
    fun install(name: String, version: Int = 0) = shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
        packageName = name
        // The rows compare this versionCode with the listed version: in the tests, 3 gives an open
        // row, and 0 under a listed 1 gives an update row.
        versionCode = version
        applicationInfo = ApplicationInfo().apply { packageName = name }
    })

    /**
     * The cast assumes the SDK's retrofit is the server object whose data and online switch the
     * tests change.
     */
    val server: StandInServer get() = YDelegateSdk.delegate().retrofit as StandInServer

    fun openCenter(): ActivityController<CenterActivity> {
        start()
        val controller = Robolectric.buildActivity(CenterActivity::class.java).setup()
        // setup returns before the game list loads; waiting for the first game name makes every
        // caller start from a filled list.
        waitFor { controller.get().findViewById<TextView>(R.id.gameName1).text.isNotEmpty() }
        return controller
    }

    /** Runs the main looper, waits for the io scheduler's work to post back and lets the clock run, until [done] holds. */
    fun waitFor(done: () -> Boolean) {
        val looper = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
        // The ten-second limit is wall-clock time, not looper time, so time spent in background
        // threads counts toward it.
        val end = System.currentTimeMillis() + 10000
        // One idle comes first, so a condition met by pending main-thread work returns without
        // polling.
        looper.idle()
        while (!done()) {
            if (System.currentTimeMillis() > end) fail("timed out")
            // poll waits up to 50 ms of real time for a background post to arrive; idleFor then
            // advances the looper clock by 50 ms so delayed messages also run.
            looper.poll(50)
            looper.idleFor(Duration.ofMillis(50))
        }
    }

    /** Lets pending background work finish and runs what it posted. */
    fun settle() {
        val looper = Shadow.extract<ShadowPausedLooper>(Looper.getMainLooper())
        // Five rounds of idle plus a 50 ms poll give work chained through several posts time to
        // finish, and the closing idle runs the last post.
        repeat(5) { looper.idle(); looper.poll(50) }
        looper.idle()
    }

    /** The row at [position] of [list], scrolled into view and bound. */
    fun row(list: RecyclerView, position: Int): View {
        // Scrolling and then idling runs the layout pass that creates the view holder; without it,
        // findViewHolderForAdapterPosition gives null and the !! throws.
        list.scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    /**
     * Collects visible, non-blank texts depth first. A hidden group hides all its children, and
     * views that are neither text nor group add nothing.
     */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** The first view under [root] (depth first) that is a TextView whose text satisfies [match]. */
    fun withText(root: View, match: (CharSequence) -> Boolean): View? = when {
        root is TextView && match(root.text) -> root
        // The sequence is lazy, so the search stops at the first match instead of visiting every
        // subtree.
        root is ViewGroup -> (0 until root.childCount).asSequence().mapNotNull { withText(root.getChildAt(it), match) }.firstOrNull()
        else -> null
    }

    /** The first view under [root] that is a TextView showing exactly [text]. */
    fun withText(root: View, text: String): View? = withText(root) { it.toString() == text }

    /** Builds and sets up the activity of the Intent [from] started last. */
    @Suppress("UNCHECKED_CAST")
    fun next(from: Activity): ActivityController<Activity> {
        val intent = shadowOf(from).nextStartedActivity
        // Builds the class named by the intent's component with that same intent, so the new
        // screen sees the extras the click put in.
        return Robolectric.buildActivity(Class.forName(intent.component!!.className) as Class<Activity>, intent).setup()
    }

    /** Clicks the row of [center]'s tab showing [name] (a new centre unless given), runs [before], opens the started screen. */
    fun openTab(name: String, center: Activity = openCenter().get(), before: () -> Unit = {}): ActivityController<Activity> {
        (withText(center.window.decorView, name)!!.parent as View).performClick()
        // before runs after the click but before the next screen is built, so the state it sets is
        // what that screen loads.
        before()
        return next(center)
    }

    /** The url that [click] hands the downloader (the mobile-data question answered yes); the download is removed unfetched. */
    fun downloadUrl(click: () -> Unit): String {
        val manager = DownloadManager.getInstance()
        val hold = CountDownLatch(1)
        // The downloader's one worker waits meanwhile, so the request is not fetched.
        Reflect.on(manager).get<ExecutorService>("executor").execute { hold.await() }
        try {
            click()
            // The click asks the mobile-data question, and answering yes queues the download.
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            shadowOf(Looper.getMainLooper()).idle()
            // single fails unless the click queued exactly one task.
            val key = Reflect.on(manager).get<Map<String, Any>>("tasks").keys.single()
            // The task is removed before the finally block frees the worker, so it is never
            // fetched.
            return queuedUrl(key).also { manager.remove(key) }
        } finally {
            // Frees the worker on every path, including a failed assertion, so later downloads in
            // the process can run.
            hold.countDown()
        }
    }

    /** The url of the downloader's task [key]. */
    fun queuedUrl(key: String): String =
            Reflect.on(DownloadManager.getInstance()).field("tasks").call("get", key).field("request").get<Any>("url").toString()

    /** Runs [action] on [screen] and destroys it before the server's reply comes back: the toasts shown after. */
    fun toastsAfterDestroy(screen: ActivityController<*>, action: () -> Unit): Int {
        val count = ShadowToast.shownToastCount()
        action()
        // The screen is torn down before settle delivers the reply, so any toast counted came from
        // a callback that outlived the screen.
        screen.pause().stop().destroy()
        settle()
        return ShadowToast.shownToastCount() - count
    }

    /** Runs [action], waits for a new toast and returns its text. */
    fun toastAfter(action: () -> Unit): String {
        val count = ShadowToast.shownToastCount()
        action()
        // Waits for the count to grow rather than reading the latest toast right away, which could
        // be one shown earlier.
        waitFor { ShadowToast.shownToastCount() > count }
        return ShadowToast.getTextOfLatestToast().toString()
    }

    fun screenshot(activity: Activity, file: File) {
        val root = activity.window.decorView
        // Measures and lays out the decor view at exactly 1080 by 1920 pixels, so it fills the
        // bitmap created below.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        root.layout(0, 0, 1080, 1920)
        val bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // Creates the target directory when it is absent.
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality of 100 has no effect.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
