/*
 * Tests the "my cards" list that is opened from the welfare tab against the test server's "gifts"
 * and "myCards" data. `open` clicks through from the tab, lets a test change the server data
 * before the new screen is taken, and keeps the controller so a test can destroy the screen. Each
 * row's button either shows a claimed card or claims one, and either way the result appears in a
 * `GetGiftDialog` found by its class-name tag. Whether a claim goes ahead depends on the game's
 * package being installed, which tests set through Robolectric's package manager.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.app.DialogFragment
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.support.v7.widget.RecyclerView
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.valmelor.center.Host
import com.valmelor.center.R
import com.valmelor.center.dialog.GetGiftDialog
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import valmelor.mobile.library.widget.CoolRefreshView

@RunWith(RobolectricTestRunner::class)
class MyCardsActivityTest {

    private lateinit var controller: ActivityController<Activity>
    private lateinit var activity: MyCardsActivity
    private val list get() = activity.findViewById<RecyclerView>(R.id.recyclerView)
    /**
     * Null until a row's button has opened the gift dialog.
     */
    private val dialog get() = activity.fragmentManager.findFragmentByTag(GetGiftDialog::class.java.name) as DialogFragment?

    private fun open(serverState: () -> Unit = {}) {
        val welfare = Host.openTab("福利礼包").get()
        welfare.findViewById<View>(R.id.myCards).performClick()
        serverState()
        controller = Host.next(welfare)
        activity = controller.get() as MyCardsActivity
    }

    private fun row(position: Int): View {
        // Idles the main looper first so that the recycler has laid out its rows before a holder
        // is asked for.
        shadowOf(Looper.getMainLooper()).idle()
        return list.findViewHolderForAdapterPosition(position)!!.itemView
    }

    private fun gift(id: String): JSONObject = Host.server.data.getJSONArray("gifts").let { gifts ->
        (0 until gifts.length()).map { gifts.getJSONObject(it) }.first { it.getString("id") == id }
    }

    private fun cardNo() = dialog!!.view.findViewById<TextView>(R.id.giftCardNo).text.toString()

    @Test
    fun listsMyCardsAndShowsAClaimedCard() {
        open()
        Host.waitFor { list.adapter is MyCardsActivity.WelfareAdapter }
        // The first card is already claimed: it shows 0% left and offers "查看", which opens the
        // card number.
        assertEquals(listOf("《星辰传说》豪华礼包", "元宝x500,高级坐骑7天", "剩余:0%", "查看"), Host.texts(row(0)))
        assertEquals("领取", row(1).findViewById<TextView>(R.id.getGift).text.toString())
        row(0).findViewById<View>(R.id.getGift).performClick()
        Host.waitFor { dialog != null }
        assertEquals("XC8K2M7Q9DLA", cardNo())
    }

    @Test
    fun aCardOfAGameNotInstalledOffersTheDownloadAndOnceInstalledIsClaimed() {
        open()
        Host.waitFor { list.adapter is MyCardsActivity.WelfareAdapter }
        row(1).findViewById<View>(R.id.getGift).performClick()
        Host.waitFor { dialog != null }
        // Without the game installed, the dialog offers the download and takes no card: the gift's
        // "haveGetGift" stays empty.
        assertEquals(View.VISIBLE, dialog!!.view.findViewById<View>(R.id.downloadLayout).visibility)
        assertEquals("", gift("g4").getString("haveGetGift"))
        dialog!!.dismiss()
        Host.settle()
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(PackageInfo().apply {
            packageName = "com.example.game3"; applicationInfo = ApplicationInfo().apply { packageName = "com.example.game3" }
        })
        row(1).findViewById<View>(R.id.getGift).performClick()
        Host.waitFor { dialog != null }
        // Once the package is installed, the claim goes through and takes one card from the gift's
        // stock, which then stands at 8.
        assertEquals(8, gift("g4").getInt("surplus"))
        assertEquals(gift("g4").getString("haveGetGift"), cardNo())
        // After the claim, the row switches from "领取" to "查看".
        assertEquals("查看", row(1).findViewById<TextView>(R.id.getGift).text.toString())
    }

    @Test
    fun aClaimAnsweredAfterItsRowWasReboundOrTheScreenClosedLeavesBoth() {
        Host.install("com.example.game1")
        Host.install("com.example.game2")
        open { Host.server.data.put("myCards", JSONArray().put("g1").put("g3")) }
        Host.waitFor { list.adapter is MyCardsActivity.WelfareAdapter }
        // The claim starts from row 0, but the holder is rebound to row 1 before the answer
        // arrives, and the answer must not relabel the card that the holder now shows.
        val holder = list.findViewHolderForAdapterPosition(0)!!
        holder.itemView.findViewById<View>(R.id.getGift).performClick()
        list.adapter.bindViewHolder(holder, 1)
        Host.waitFor { dialog != null }
        assertEquals("领取", holder.itemView.findViewById<TextView>(R.id.getGift).text.toString())
        // A claim that is answered after the screen is destroyed shows no toast.
        assertEquals(0, Host.toastsAfterDestroy(controller) { holder.itemView.findViewById<View>(R.id.getGift).performClick() })
    }

    @Test
    fun noCardsShowTheEmptyTextAndAFailedRefreshKeepsTheList() {
        open { Host.server.data.put("myCards", JSONArray()) }
        val refresh = activity.findViewById<CoolRefreshView>(R.id.refreshView)
        Host.waitFor { list.adapter != null && !refresh.refreshing }
        // An empty list shows one row with the empty text.
        assertEquals(listOf("暂无领取礼包"), Host.texts(row(0)))
        Host.server.data.put("myCards", JSONArray().put("g2").put("g4"))
        refresh.refreshing = true
        Host.waitFor { list.adapter is MyCardsActivity.WelfareAdapter }
        Host.server.setOnline(false)
        // An offline refresh ends without replacing the adapter, so the 2 loaded cards stay.
        refresh.refreshing = true
        Host.waitFor { !refresh.refreshing }
        assertEquals(2, list.adapter.itemCount)
    }
}
