/*
 * Checks the contact screen and the feedback screen it leads to. The contact screen copies an
 * account name to the clipboard and hands off to an app only when that app's package is installed;
 * the dial row finishes the screen only when an activity takes the call. The feedback tests go
 * from the contact tab into the feedback screen and check its validations in order, the exact JSON
 * the server stores, and that a reply arriving after destroy shows no toast.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.content.*
import android.content.pm.PackageInfo
import android.os.Looper
import android.view.*
import android.widget.*
import com.valmelor.center.Host
import com.valmelor.center.R
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ConnectUsActivityTest {
    @Test
    fun contactTabCopiesTheServiceWechatAndOpensWechat() {
        // Installed before the tab opens; the next test shows the same row doing nothing without
        // this package.
        installWechat()
        val connect = Host.openTab("联系客服").get()
        assertEquals(listOf("问题反馈", "客服微信:kefu_2024"), listOf(R.id.titleView, R.id.connectWechat).map { connect.findViewById<TextView>(it).text.toString() })
        connect.findViewById<View>(R.id.connect3).performClick()
        // The account is copied without the label before it.
        assertEquals("kefu_2024", clipboard(connect))
        val wechat = shadowOf(connect).nextStartedActivity
        // Starts the launcher activity of the installed package in a new task, and the contact
        // screen then finishes.
        assertEquals("com.tencent.mm/.ui.LauncherUI", wechat.component!!.flattenToShortString())
        assertTrue(wechat.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertTrue(connect.isFinishing)
    }

    @Test
    fun wechatRowNeedsWechatAndFallsBackToTheLaidOutAccount() {
        // Opened directly rather than through the tab; the shown account is the laid-out one that
        // the tap later copies.
        val connect = open()
        assertEquals("微信公众号:example_account", connect.findViewById<TextView>(R.id.connectWechat).text.toString())
        connect.findViewById<View>(R.id.connect3).performClick()
        // Without the package, the tap starts nothing and the screen stays open.
        assertNull(shadowOf(connect).nextStartedActivity)
        assertFalse(connect.isFinishing)
        installWechat()
        connect.findViewById<View>(R.id.connect3).performClick()
        assertEquals("example_account", clipboard(connect))
    }

    @Test
    fun dialClosesTheScreenOnlyWhenAnAppTakesIt() {
        // With checkActivities(true), starting an intent that no activity resolves fails, as on a
        // device without a dialer.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        val connect = open()
        connect.findViewById<View>(R.id.connect1).performClick()
        // The failed start leaves the screen open.
        assertFalse(connect.isFinishing)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false)
        connect.findViewById<View>(R.id.connect1).performClick()
        // The dial intent carries a tel: URI with the number.
        assertEquals("tel:00000000000", shadowOf(connect).nextStartedActivity.data.toString())
        assertTrue(connect.isFinishing)
    }

    private fun open(): Activity {
        Host.start()
        return Robolectric.buildActivity(ConnectUsActivity::class.java).setup().get()
    }

    private fun installWechat() =
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply { packageName = "com.tencent.mm" })

    /**
     * Reads the first item of the primary clip; the !! fails the test if nothing was copied.
     */
    private fun clipboard(activity: Activity) =
        (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
}

@RunWith(RobolectricTestRunner::class)
class FeedbackActivityTest {
    @Test
    fun sendsFeedbackFromTheContactScreenThenOpensQq() {
        val connect = Host.openTab("联系客服").get()
        // The fourth row finishes the contact screen and starts the feedback screen that next
        // builds.
        connect.findViewById<View>(R.id.connect4).performClick()
        assertTrue(connect.isFinishing)
        val feedback = Host.next(connect).get()
        assertEquals("ky_13812345678", feedback.findViewById<TextView>(R.id.valmelorUid).text.toString())
        // List position 2 reaches the server as type "3".
        chooseType(feedback, 2)
        assertEquals("游戏BUG", feedback.findViewById<TextView>(R.id.questionType).text.toString())
        feedback.findViewById<EditText>(R.id.connectType).setText("QQ 10001")
        // The spaces around the text are trimmed before sending, as the stored JSON shows.
        feedback.findViewById<EditText>(R.id.questionInfo).setText(" 登录后闪退 ")
        assertEquals("反馈成功", Host.toastAfter { feedback.findViewById<View>(R.id.submitQuestion).performClick() })
        // After success, the screen starts a chat URI and finishes.
        assertEquals("mqq://im/chat?chat_type=crm&uin=000000000", shadowOf(feedback).nextStartedActivity.data.toString())
        assertTrue(feedback.isFinishing)
        // The whole JSON is compared as a string, so key order matters: type, the role and server
        // fields, contact, then content.
        assertEquals("{\"type\":\"3\",\"roleName\":\"Hero\",\"roleLevel\":\"12\",\"serverName\":\"S1\",\"contact\":\"QQ 10001\"," +
                "\"content\":\"登录后闪退\"}", Host.server.data.getJSONArray("feedbacks").getJSONObject(0).toString())
    }

    @Test
    fun checksTypeThenContactThenDescriptionThenTheServer() {
        Host.start()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val submit = feedback.findViewById<View>(R.id.submitQuestion)
        // Each failed check shows its own toast and stops the submit, so each step fixes one
        // field.
        assertEquals("请选择反馈类型", Host.toastAfter { submit.performClick() })
        chooseType(feedback, 0)
        feedback.findViewById<EditText>(R.id.connectType).setText("  ")
        assertEquals("请输入联系方式", Host.toastAfter { submit.performClick() })
        feedback.findViewById<EditText>(R.id.connectType).setText("13800000000")
        assertEquals("请输入问题描述", Host.toastAfter { submit.performClick() })
        feedback.findViewById<EditText>(R.id.questionInfo).setText("充值未到账")
        Host.server.setOnline(false)
        // Offline, the toast names the network failure, the screen stays open and nothing is
        // stored.
        assertEquals("反馈失败:网络连接失败", Host.toastAfter { submit.performClick() })
        assertFalse(feedback.isFinishing)
        assertEquals(0, Host.server.data.getJSONArray("feedbacks").length())
    }

    @Test
    fun aReplyAfterLeavingTouchesNoClosedScreen() {
        Host.start()
        val feedback = Robolectric.buildActivity(FeedbackActivity::class.java).setup()
        chooseType(feedback.get(), 0)
        feedback.get().findViewById<EditText>(R.id.connectType).setText("13800000000")
        feedback.get().findViewById<EditText>(R.id.questionInfo).setText("充值未到账")
        // The screen is destroyed before the reply arrives, so no toast is shown.
        assertEquals(0, Host.toastsAfterDestroy(feedback) { feedback.get().findViewById<View>(R.id.submitQuestion).performClick() })
    }

    private fun chooseType(feedback: Activity, position: Int) {
        feedback.findViewById<View>(R.id.questionType).performClick()
        // Advances the looper 100 ms so the type list is laid out before a child is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        feedback.findViewById<ListView>(R.id.feedListView).getChildAt(position).performClick()
        // Choosing a type hides the list again.
        assertEquals(View.GONE, feedback.findViewById<View>(R.id.feedListLayout).visibility)
    }
}
