/*
 * Checks under Robolectric that a HeaderViewAdapter wrapping a two-item adapter, with two header
 * and two footer views, lays out the headers, then the items, then the footers, each header and
 * footer showing its own view.
 */
package com.valmelor.center.widget

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HeaderViewAdapterTest {

    @Test
    fun eachHeaderAndFooterShowsItsOwnViewAroundTheItems() {
        val context = RuntimeEnvironment.getApplication()
        fun view(text: String) = TextView(context).apply { this.text = text }
        val items = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = 2
            // Each holder gets a fresh empty TextView, which binding then fills with "item" plus
            // its position.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(view("")) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                (holder.itemView as TextView).text = "item$position"
            }
        }
        val list = RecyclerView(context)
        list.layoutManager = LinearLayoutManager(context)
        list.adapter = HeaderViewAdapter(items, listOf(view("header0"), view("header1")), listOf(view("footer0"), view("footer1")))
        // An exact measure and layout pass makes the RecyclerView create and attach its rows, and
        // 2000 pixels of height leave room for all six.
        list.measure(View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 500, 2000)
        assertEquals(listOf("header0", "header1", "item0", "item1", "footer0", "footer1"),
                (0 until list.childCount).map { (list.getChildAt(it) as TextView).text.toString() })
    }
}
