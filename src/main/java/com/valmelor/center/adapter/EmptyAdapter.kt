/*
 * Fills a PullToRefreshExpandableListView with one group row that shows a given text and has no
 * children. It is used when a list has nothing to show. getGroupView inflates that row from the
 * empty-view layout and sizes it from the list's current height.
 */
package com.valmelor.center.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.valmelor.center.R
import valmelor.mobile.library.pulltorefresh.PullToRefreshExpandableListView

/**
 * Placeholder of an empty list: one group row with the given text and no children. The row is
 * as tall as the list, so the text stands in the middle of it.
 */
class EmptyAdapter(private val listView: PullToRefreshExpandableListView, private val text: String) : BaseExpandableListAdapter() {

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return null
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View?, parent: ViewGroup?): View? {
        return null
    }

    /**
     * With zero children the list does not ask for getChild or getChildView, so their null results
     * are not used.
     */
    override fun getChildrenCount(groupPosition: Int): Int {
        return 0
    }

    override fun getGroup(groupPosition: Int): Any {
        return text
    }

    override fun getGroupCount(): Int {
        return 1
    }

    override fun getGroupId(groupPosition: Int): Long {
        return 0
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        // convertView is ignored, so the single row is inflated anew on each call.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.pull_to_refresh_empty_view, parent, false)
        view.findViewById<TextView>(R.id.emptyText).text = text
        // Before the list is laid out its height is 0; the row then wraps its content.
        val height = if (listView.height > 0) listView.height else ViewGroup.LayoutParams.WRAP_CONTENT
        // For a list laid out 900 px high, the row gets MATCH_PARENT width and a height of 900 px.
        view.layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height)
        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }
}
