/*
 * Narrows ReadedFragment to unread messages by overriding its read flag and its empty text. It
 * keeps the shown list in step when a message is opened.
 */
package com.valmelor.center.fragment

import android.widget.BaseExpandableListAdapter

import com.valmelor.center.adapter.EmptyAdapter
import com.valmelor.realsdk.http.bean.BeanMessage

import kotlinx.android.synthetic.main.fragment_message_list.*

/**
 * The unread page of MessageActivity: ReadedFragment's paged list over the unread messages. An
 * opened message leaves this list (MessageActivity hands it on to ReadedFragment).
 */
class UnreadFragment : ReadedFragment() {
    override val readFlag = "0"
    override val emptyText = "暂无未读消息"

    /**
     * Takes the opened message off the list. When none is left, the placeholder row is shown.
     */
    override fun notifyDataSetChanged(data: BeanMessage.DataBean?) {
        // A null message, or one that is not in the list, changes nothing. remove matches by
        // equals.
        if (data != null && messages.remove(data)) {
            if (messages.isEmpty()) {
                // The adapter is replaced rather than notified, because the single placeholder row
                // belongs to a separate adapter.
                listView.refreshableView.setAdapter(EmptyAdapter(listView, emptyText))
            } else {
                (listView.refreshableView.expandableListAdapter as BaseExpandableListAdapter).notifyDataSetChanged()
            }
        }
    }
}
