/*
 * Shows a flat list of messages in an expandable list view, where every message is a group with no
 * children, so only the group methods return data. getGroupView inflates a row or reuses one,
 * caches its views in a ViewHolder kept in the row's tag, dims read messages and fills in the
 * title, description and date. Tapping a row sends a read request through YDelegateSdk's retrofit
 * service on the io scheduler and handles the reply on the main thread. There, MessageActivity is
 * told to refresh the entry and to open the message.
 */
package com.valmelor.center.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.center.ui.MessageActivity
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanMessage
import com.valmelor.realsdk.http.bean.BeanMessageItem
import com.valmelor.realsdk.http.bean.BeanUser
import java.text.SimpleDateFormat
import java.util.Date
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers

/**
 * The adapter keeps the passed list itself and never reassigns it, so changes made to that list
 * are read on the next getGroupView call.
 */
class MessageAdapter(private var list: ArrayList<BeanMessage.DataBean>) : BaseExpandableListAdapter() {
    // the timestamp is in seconds; appending "000" turns it into milliseconds
    private fun formatTime(time: String): String {
        // For example "1500000000" becomes "1500000000000". Long.valueOf throws
        // NumberFormatException for text that is not a number, and the date is formatted in the
        // device's default time zone.
        val t = time + "000"
        return SimpleDateFormat("yyyy-MM-dd").format(Date(java.lang.Long.valueOf(t)))
    }

    /**
     * Built once per inflated row and stored in the row's tag, so a recycled row skips the view
     * lookups.
     */
    inner class ViewHolder(view: View) {
        lateinit var titleView: TextView
        lateinit var contentView: TextView
        lateinit var timeView: TextView
        lateinit var soundView: ImageView
        lateinit var lineView: View

        init {
            titleView = findViewById(view, R.id.titleView)
            soundView = findViewById(view, R.id.imageView)
            contentView = findViewById(view, R.id.descpView)
            timeView = findViewById(view, R.id.timeView)
            lineView = findViewById(view, R.id.lineView)
        }
    }

    /**
     * The cast is unchecked, so a wrong T for the id fails with ClassCastException where the
     * result is assigned, not inside this method.
     */
    internal fun <T : View> findViewById(parent: View, id: Int): T {
        return parent.findViewById<View>(id) as T
    }

    /**
     * getChildrenCount returns 0, and ExpandableListView asks for children only up to that count,
     * so these child methods only return empty values.
     */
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
     * Ids are positions and hasStableIds is false, so an id does not stay with a message when the
     * list changes.
     */
    override fun getGroupId(groupPosition: Int): Long {
        return groupPosition.toLong()
    }

    override fun getGroupView(groupPosition: Int, isExpanded: Boolean, convertView: View?, parent: ViewGroup): View {
        val view: View
        var convertView = convertView
        // A fresh row gets a ViewHolder in its tag, while a recycled row already has one, which
        // the cast below relies on.
        if (convertView == null) {
            convertView = LayoutInflater.from(parent.context).inflate(R.layout.holder_message, null)

            val newHolder = ViewHolder(convertView)
            convertView!!.tag = newHolder
        }
        view = convertView
        val holder = convertView.tag as ViewHolder

        // Visibility and alpha are set on every call because a recycled row keeps the values of
        // the message it showed before; the divider is hidden only on the last row.
        holder.lineView.visibility = View.VISIBLE
        if (groupPosition == list.size - 1) holder.lineView.visibility = View.GONE

        // An isread of "1", in any letter case, marks a read message, drawn at 0.4 alpha; any
        // other value is drawn fully opaque.
        if (list[groupPosition].isread.equals("1", ignoreCase = true)) {
            holder.soundView.alpha = 0.4f
            holder.titleView.alpha = 0.4f
            holder.timeView.alpha = 0.4f
            holder.contentView.alpha = 0.4f
        } else {
            holder.soundView.alpha = 1.0f
            holder.titleView.alpha = 1.0f
            holder.timeView.alpha = 1.0f
            holder.contentView.alpha = 1.0f
        }

        holder.titleView.text = list[groupPosition].title
        holder.contentView.text = list[groupPosition].desc
        holder.timeView.text = formatTime(list[groupPosition].createtime)

        // The listener is replaced on every bind and reads list[groupPosition] when tapped, so it
        // uses the entry at the position of the latest bind.
        convertView.setOnClickListener {
            YDelegateSdk.delegate().retrofit.readMessage(list[groupPosition].id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(Consumer<BeanMessageItem> { pBeanMessageItem ->
                        if (list[groupPosition].isread != "1") {
                            // With no signed-in "userinfo" there is no unread count to lower.
                            (YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean?)?.let { user ->
                                user.unreadMessage = user.unreadMessage - 1
                                // The count is clamped at zero, so 0 - 1 = -1 is stored as 0.
                                if (user.unreadMessage < 0) user.unreadMessage = 0
                            }
                            (convertView?.context as MessageActivity).notifyDataSetChanged(list[groupPosition])
                        }
                        // The message opens only on result 0 with non-null data. A failed request
                        // leaves the screen unchanged and says so in a toast.
                        if (pBeanMessageItem != null && pBeanMessageItem.result == 0 && pBeanMessageItem.data != null) {
                            (convertView?.context as MessageActivity).openMessage(pBeanMessageItem.data)
                        }
                    }, Consumer<Throwable> { Toast.makeText(Systems.getContext(), "读取消息失败:${it.message}", Toast.LENGTH_SHORT).show() })
        }
        return view
    }

    override fun hasStableIds(): Boolean {
        return false
    }

    override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
        return false
    }
}
