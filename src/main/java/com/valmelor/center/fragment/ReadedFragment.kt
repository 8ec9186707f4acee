/*
 * Shows a pull-to-refresh expandable list of messages, filtered by readFlag and fetched page by
 * page through the SDK's retrofit messageList call. setup makes a pull call refresh and makes
 * scrolling to the bottom call loadmore. refresh replaces the shared messages list with page "1",
 * loadmore appends the next page, and notifyDataSetChanged puts one item at the front. Each of the
 * three puts a MessageAdapter over that same list when the list view holds no adapter or an
 * EmptyAdapter, and otherwise notifies the adapter already there. The isLast flag on the final
 * item sets hasMore and decides whether the footer spinner stays; subclasses override readFlag and
 * emptyText.
 */
package com.valmelor.center.fragment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.Toast

import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.center.adapter.EmptyAdapter
import com.valmelor.center.adapter.MessageAdapter
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanMessage

import kotlinx.android.synthetic.main.fragment_message_list.*

import valmelor.mobile.library.pulltorefresh.PullToRefreshBase
import valmelor.mobile.library.pulltorefresh.PullToRefreshExpandableListView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.FragmentEvent
import com.trello.rxlifecycle2.components.support.RxFragment

open class ReadedFragment : RxFragment() {
    /**
     * The inflated layout is kept across view recreation: onCreateView inflates it only while this
     * is null, and onDestroyView detaches it from its old parent so the same view can be attached
     * again.
     */
    private var rootView: View? = null
    private lateinit var footerView: View
    /**
     * Set before a page request starts and cleared only in the completion callback, so scrolling
     * cannot start a second loadmore while one is running.
     */
    private var loading = false
    protected var messages = ArrayList<BeanMessage.DataBean>()
    /**
     * Updated from the isLast flag of the final message after each load; the scroll listener loads
     * more only while this is true.
     */
    private var hasMore = true
    /**
     * Passed as the second argument of messageList on every request; subclasses override it along
     * with emptyText.
     */
    protected open val readFlag = "1"
    protected open val emptyText = "暂无已读消息"
    /**
     * Returns the cached layout instead of the view stored by the fragment base class.
     */
    override fun getView(): View? {
        return rootView
    }

    fun loadmore() {
        if (!loading) {
            // Pulling is turned off while a page loads and switched back to PULL_FROM_START in the
            // completion callback.
            listView.setMode(PullToRefreshBase.Mode.DISABLED)
            loading = true
            footerView.findViewById<View>(R.id.pull_to_refresh_footer_progress).visibility = View.VISIBLE
            // pages hold 20 items each
            YDelegateSdk.delegate().retrofit.messageList((messages.size / 20 + 1).toString(), readFlag)
                .onErrorResumeNext(io.reactivex.Observable.empty())
                .compose(bindUntilEvent(FragmentEvent.DESTROY))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                    { message ->
                        if (message.data != null && message.data.size != 0) {
                            // Items are appended to the same list instance that any MessageAdapter
                            // already holds, so notifying that adapter is enough to show them.
                            messages.addAll(message.data)
                            if (listView.refreshableView.expandableListAdapter != null) {
                                if (listView.refreshableView.expandableListAdapter is EmptyAdapter) {
                                    listView.refreshableView.setAdapter(MessageAdapter(messages))
                                } else {
                                    (listView.refreshableView.expandableListAdapter as BaseExpandableListAdapter).notifyDataSetChanged()
                                }
                            } else {
                                listView.refreshableView.setAdapter(MessageAdapter(messages))
                            }
                            // The list cannot be empty here because the page just added had at
                            // least one item.
                            if (messages[messages.size - 1].isLast) {
                                hasMore = false
                                if (listView.refreshableView.footerViewsCount > 0) {
                                    listView.refreshableView.removeFooterView(footerView)
                                }
                            } else {
                                hasMore = true
                            }
                        }
                    },
                    { },
                    {
                        // onErrorResumeNext turns a failed request into an empty, completed
                        // stream, so this reset also runs after errors and loading never stays
                        // stuck.
                        footerView.findViewById<View>(R.id.pull_to_refresh_footer_progress).visibility = View.GONE
                        loading = false
                        listView.mode = PullToRefreshBase.Mode.PULL_FROM_START
                    }
                )
        }
    }

    /**
     * The item is marked read and flagged isLast before insertion. It goes to index 0, so it
     * becomes the last item only if the list was empty. For example, with an empty list the check
     * below sees isLast true, so hasMore becomes false and the footer is removed.
     */
    open fun notifyDataSetChanged(data: BeanMessage.DataBean?) {
        if (data != null) {
            data.isread = "1"
            data.isLast = true
            messages.add(0, data)
            if (listView.refreshableView.expandableListAdapter != null) {
                if (listView.refreshableView.expandableListAdapter is EmptyAdapter) {
                    listView.refreshableView.setAdapter(MessageAdapter(messages))
                } else {
                    (listView.refreshableView.expandableListAdapter as BaseExpandableListAdapter).notifyDataSetChanged()
                }
            } else {
                listView.refreshableView.setAdapter(MessageAdapter(messages))
            }
            if (messages[messages.size - 1].isLast) {
                hasMore = false
                if (listView.refreshableView.footerViewsCount > 0) {
                    listView.refreshableView.removeFooterView(footerView)
                }
            } else {
                hasMore = true
            }
        }
    }


    /**
     * setup runs only on the first inflation, so listeners and the footer are not set up again on
     * later view creations.
     */
    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        if (rootView == null) {
            rootView = inflater?.inflate(R.layout.fragment_message_list, null)
            setup()
        }
        return rootView
    }


    override fun onDestroyView() {
        super.onDestroyView()
        val parent = rootView?.parent
        parent?.let { (it as ViewGroup).removeView(rootView) }
    }

    /**
     * The footer is removed first so that the not-last branch below adds it at most once per
     * refresh.
     */
    fun refresh() {
        if (listView.refreshableView.footerViewsCount > 0) {
            listView.refreshableView.removeFooterView(footerView)
        }
        YDelegateSdk.delegate().retrofit.messageList("1", readFlag)
            .compose(bindUntilEvent(FragmentEvent.DESTROY))
            .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
            .subscribe(
                { message ->
                    if (message != null && message.result == 0) {
                        if (message.data != null && message.data.size != 0) {
                            // clear then addAll keeps the list instance that MessageAdapter
                            // already references.
                            messages.clear()
                            messages.addAll(message.data)
                            if (listView.refreshableView.expandableListAdapter != null) {
                                if (listView.refreshableView.expandableListAdapter is EmptyAdapter) {
                                    listView.refreshableView.setAdapter(MessageAdapter(messages))
                                } else {
                                    (listView.refreshableView.expandableListAdapter as BaseExpandableListAdapter).notifyDataSetChanged()
                                }
                            } else {
                                listView.refreshableView.setAdapter(MessageAdapter(messages))
                            }
                            if (messages[messages.size - 1].isLast) {
                                hasMore = false
                                if (listView.refreshableView.footerViewsCount > 0) {
                                    listView.refreshableView.removeFooterView(footerView)
                                }
                            } else {
                                hasMore = true
                                // The footer with its progress spinner stays only while more pages
                                // exist; loadmore shows and hides the spinner.
                                listView.refreshableView.addFooterView(footerView)
                            }
                        } else {
                            // A successful response with no data replaces whatever adapter is set
                            // with an EmptyAdapter that shows emptyText.
                            listView.refreshableView.setAdapter(
                                EmptyAdapter(
                                    listView,
                                    emptyText
                                )
                            )
                        }

                    } else {
                        // On failure, items already loaded stay visible; the empty placeholder
                        // goes in only if no adapter is set.
                        if (listView.refreshableView.adapter == null) {
                            listView.refreshableView.setAdapter(
                                EmptyAdapter(
                                    listView,
                                    emptyText
                                )
                            )
                        }
                        Toast.makeText(Systems.getContext(), "刷新失败", Toast.LENGTH_SHORT).show()
                    }

                },
                { e ->
                    if (listView.refreshableView.adapter == null) {
                        listView.refreshableView.setAdapter(
                            EmptyAdapter(
                                listView,
                                emptyText
                            )
                        )
                    }
                    Toast.makeText(Systems.getContext(), "刷新失败", Toast.LENGTH_SHORT).show()
                    // After an error the completion callback does not run, so the pull-to-refresh
                    // state is ended here.
                    listView.onRefreshComplete()
                },
                {
                    // On success the refresh spinner stops only when the stream completes, after
                    // the list has been updated.
                    listView.onRefreshComplete()
                }
            )
    }

    /**
     * Called from onCreateView after inflation, because listView comes from the inflated layout;
     * footerView must be set before refresh or loadmore use it.
     */
    fun setup() {
        footerView =
            LayoutInflater.from(activity).inflate(R.layout.pull_to_refresh_footer_vertical, null)
        listView.mode = PullToRefreshBase.Mode.PULL_FROM_START
        listView.refreshableView.selector = ColorDrawable(Color.TRANSPARENT)
        // activity!! throws if the fragment is not attached when setup runs.
        listView.refreshableView.setGroupIndicator(activity!!.resources.getDrawable(R.drawable.expandablelistviewselector))
        listView.setOnRefreshListener(object : PullToRefreshBase.OnRefreshListener<ExpandableListView> {
            override fun onRefresh(refreshView: PullToRefreshBase<ExpandableListView>?) {
                refresh()
            }

        })
        // The list starts in the refreshing state as soon as it is set up.
        listView.setRefreshing(true)
        listView.refreshableView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // The check runs only when scrolling stops, not on every scroll frame.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    Log.e("KySdk", view?.lastVisiblePosition.toString())
                    Log.e("KySdk", (view!!.count - 1).toString())
                    // load the next page once the last item is visible
                    if (!loading && hasMore) {
                        // For example, with a count of 21 the last position is 20, so loadmore
                        // runs only when position 20 is visible.
                        if (view.lastVisiblePosition == view.count - 1) {
                            loadmore()
                        }
                    }
                }
            }

            override fun onScroll(
                view: AbsListView?,
                firstVisibleItem: Int,
                visibleItemCount: Int,
                totalItemCount: Int,
            ) {

            }

        })
    }
}
