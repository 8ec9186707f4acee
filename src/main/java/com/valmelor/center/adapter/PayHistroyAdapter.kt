/*
 * Shows payment orders as a flat expandable list, where every group is one order and no group has
 * children. getGroupView inflates a row only when none is recycled. On every bind it then looks
 * each view up by id and writes the order's time, contact name, amount and status. A status of
 * "succ" selects the success text and colour, and any other value selects the failure text and
 * colour.
 */
package com.valmelor.center.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.TextView
import com.valmelor.center.R
import com.valmelor.realsdk.http.bean.BeanOrder
import java.text.SimpleDateFormat
import java.util.Date

class PayHistroyAdapter(private val list: ArrayList<BeanOrder.DataBean>) : BaseExpandableListAdapter() {

    // the timestamp is in seconds; appending "000" turns it into milliseconds
    private fun formatTime(time: String): String {
        val t = time + "000"
        // "yy" gives a two-digit year, so on a device set to UTC a timestamp of "0" shows as
        // 70-01-01 00:00.
        return SimpleDateFormat("yy-MM-dd HH:mm").format(Date(java.lang.Long.valueOf(t)))
    }

    /**
     * The cast is unchecked, so a mismatched T fails with ClassCastException at the call site.
     */
    fun <T : View> findViewById(parent: View, id: Int): T {
        return parent.findViewById<View>(id) as T
    }

    override fun getChild(groupPosition: Int, childPosition: Int): Any? {
        return null
    }

    override fun getChildId(groupPosition: Int, childPosition: Int): Long {
        return 0
    }

    override fun getChildView(groupPosition: Int, childPosition: Int, isLastChild: Boolean, convertView: View, parent: ViewGroup): View? {
        return null
    }

    override fun getChildrenCount(groupPosition: Int): Int {
        return 0
    }

    override fun getGroup(groupPosition: Int): Any {
        return list[groupPosition]
    }

    override fun getGroupCount(): Int {
        return list.size
    }

    /**
     * Ids are positions and hasStableIds is false, so an id does not stay with an order when the
     * list changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View? {
        var view = convertView
        // No holder is kept, so every bind repeats each findViewById lookup on the row.
        if (view == null) {
            view = LayoutInflater.from(parent.context).inflate(R.layout.holder_pay_histroy, null)
        }

        this.findViewById<TextView>(view!!, R.id.payTime).text = formatTime(list[groupPosition].addtime)
        this.findViewById<TextView>(view, R.id.payInfo).text = list[groupPosition].contactname
        this.findViewById<TextView>(view, R.id.payMoney).text = "￥" + list[groupPosition].money
        this.findViewById<TextView>(view, R.id.payState).text = if (list[groupPosition].status == "succ") "支付成功" else "支付失败"
        this.findViewById<TextView>(view, R.id.payState).setTextColor(if (list[groupPosition].status == "succ") 0xFF34C083.toInt() else 0xFFEE0000.toInt())
        // Visibility is reset first because a recycled row may still carry INVISIBLE from having
        // been the last row. INVISIBLE hides the line but keeps its space.
        this.findViewById<View>(view, R.id.payItemLine).visibility = View.VISIBLE
        if (groupPosition == list.size - 1) this.findViewById<View>(view, R.id.payItemLine).visibility = View.INVISIBLE

        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }
}
