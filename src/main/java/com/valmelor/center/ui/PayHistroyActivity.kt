/*
 * Shows a paged list of recharge orders in a pull-to-refresh expandable list. A pull (or the
 * initial refreshing state) calls refreshData, which reloads the first page into the shared data
 * list. Scrolling to the bottom calls loadMore, which appends the next page using the last order's
 * id. isLoadingMore and hasMore gate paging, and footerView shows a progress row while more pages
 * may exist. Both requests are bound to the activity lifecycle and deliver results on the main
 * thread.
 */
package com.valmelor.center.ui

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.AbsListView
import android.widget.BaseExpandableListAdapter
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.center.adapter.EmptyAdapter
import com.valmelor.center.adapter.PayHistroyAdapter
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanOrder
import kotlinx.android.synthetic.main.act_pay_histroy.*
import valmelor.mobile.library.pulltorefresh.PullToRefreshBase
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity

/**
 * 充值记录
 */
class PayHistroyActivity : RxActivity() {
    /**
     * Progress row added under the list only while hasMore is true; it is inflated once and reused
     * across refreshes.
     */
    private lateinit var footerView: View
    /**
     * 当前是否正在加载数据
     */
    private var isLoadingMore = false

    /**
     * The same list instance is handed to PayHistroyAdapter, so refreshes and appends mutate it in
     * place and then call notifyDataSetChanged.
     */
    private var data: ArrayList<BeanOrder.DataBean> = ArrayList()

    /**
     * 是否有更多数据
     */
    private var hasMore = false

    /**
     * Must run after setContentView, because listView and titleView come from the act_pay_histroy
     * layout.
     */
    private fun initView() {
        findViewById<TextView>(R.id.titleView).text = "充值记录"
        footerView = LayoutInflater.from(this).inflate(R.layout.pull_to_refresh_footer_vertical, null)
        listView.mode = PullToRefreshBase.Mode.PULL_FROM_START
        listView.refreshableView.selector = ColorDrawable(Color.TRANSPARENT)
        listView.refreshableView.setGroupIndicator(resources.getDrawable(R.drawable.expandablelistviewselector))
        // The refresh listener is the only caller of refreshData.
        listView.setOnRefreshListener(PullToRefreshBase.OnRefreshListener<ExpandableListView> {
            refreshData()
        })
        listView.setRefreshing(true)

        listView.refreshableView.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView?, scrollState: Int) {
                // Acts only once the list comes to rest, so a fling triggers at most one bottom
                // check.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    return
                }

                Log.e("KySdk", view?.lastVisiblePosition.toString())
                Log.e("KySdk", (view!!.count - 1).toString())
                // 判断是否滚动到底部
                val isBottom = view.lastVisiblePosition == view.count - 1
                // Skips the request if a page is already in flight or the last page was short.
                if (isBottom && !isLoadingMore && hasMore) {
                    // 加载更多
                    loadMore()
                }
            }

            override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
            }
        })
    }

    /**
     * Removing the footer first prevents a second copy when a full page adds it again further
     * down.
     */
    private fun refreshData() {
        if (listView.refreshableView.footerViewsCount > 0) {
            listView.refreshableView.removeFooterView(footerView)
        }
        // The first page is requested with "-1", while loadMore passes an order id instead.
        YDelegateSdk.delegate().retrofit.orderInfo("-1")
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // A failed reply keeps any rows already shown and installs the empty
                    // placeholder only when no adapter exists yet.
                    if (it == null || it.result != 0) {
                        if (listView.refreshableView.adapter == null) {
                            listView.refreshableView.setAdapter(EmptyAdapter(listView, "暂无充值记录"))
                        }
                        Toast.makeText(Systems.getContext(), "刷新失败", Toast.LENGTH_SHORT).show()
                    } else {
                        // An empty first page swaps in the placeholder but leaves data untouched.
                        if (it.data == null || it.data.size == 0) {
                            listView.refreshableView.setAdapter(EmptyAdapter(listView, "暂无充值记录"))
                            hasMore = false
                        } else {
                            // Clearing and refilling the list, rather than replacing it, keeps an
                            // existing PayHistroyAdapter pointed at the current rows.
                            data.clear()
                            data.addAll(it.data)
                            if (listView.refreshableView.expandableListAdapter != null) {
                                // The placeholder cannot display orders, so it is replaced by a
                                // real adapter the first time rows arrive.
                                if (listView.refreshableView.expandableListAdapter is EmptyAdapter) {
                                    listView.refreshableView.setAdapter(PayHistroyAdapter(data))
                                } else {
                                    (listView.refreshableView.expandableListAdapter as BaseExpandableListAdapter).notifyDataSetChanged()
                                }
                            } else {
                                listView.refreshableView.setAdapter(PayHistroyAdapter(data))
                            }
                            // A page of exactly 20 rows means another page may follow. For
                            // example, 20 rows sets hasMore and shows the footer, while 7 rows
                            // ends paging.
                            if (it.data.size != 20) {
                                hasMore = false
                                if (listView.refreshableView.footerViewsCount > 0) {
                                    listView.refreshableView.removeFooterView(footerView)
                                }
                            } else {
                                hasMore = true
                                listView.refreshableView.addFooterView(footerView)
                            }
                        }
                    }
                },
                        {
                            // onComplete does not run after onError, so this handler must end the
                            // refresh animation itself.
                            if (listView.refreshableView.adapter == null) {
                                listView.refreshableView.setAdapter(EmptyAdapter(listView, "暂无充值记录"))
                            }
                            Toast.makeText(Systems.getContext(), "刷新失败", Toast.LENGTH_SHORT).show()
                            listView.onRefreshComplete()
                        },
                { listView.onRefreshComplete() })
    }

    /**
     * Pull-to-refresh is disabled while a page loads, so refreshData cannot clear data in the
     * middle of an append.
     */
    private fun loadMore() {
        if (!isLoadingMore) {
            listView.mode = PullToRefreshBase.Mode.DISABLED
            isLoadingMore = true
            footerView.findViewById<android.view.View>(R.id.pull_to_refresh_footer_progress)?.visibility = android.view.View.VISIBLE
            // The id of the last loaded order is the cursor for the next page.
            YDelegateSdk.delegate().retrofit.orderInfo(data[data.size - 1].id)
                    .onErrorResumeNext(io.reactivex.Observable.empty())
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({
                        // An empty page ends paging and hides the footer.
                        if (it.data == null || it.data.size == 0) {
                            hasMore = false
                            if (listView.refreshableView.footerViewsCount > 0) {
                                listView.refreshableView.removeFooterView(footerView)
                            }
                        } else {
                            // New rows are appended after the existing ones. A 20-row next page
                            // brings the total from 20 to 40.
                            data.addAll(it.data)
                            if (listView.refreshableView.expandableListAdapter != null) {
                                if (listView.refreshableView.expandableListAdapter is EmptyAdapter) {
                                    listView.refreshableView.setAdapter(PayHistroyAdapter(data))
                                } else {
                                    (listView.refreshableView.expandableListAdapter as BaseExpandableListAdapter).notifyDataSetChanged()
                                }
                            } else {
                                listView.refreshableView.setAdapter(PayHistroyAdapter(data))
                            }
                            if (it.data.size != 20) {
                                hasMore = false
                                if (listView.refreshableView.footerViewsCount > 0) {
                                    listView.refreshableView.removeFooterView(footerView)
                                }
                            } else {
                                // The footer stays in place because it was already added by
                                // refreshData.
                                hasMore = true
                            }
                        }
                    }, {

                    },
                            {
                                // Runs after every finished page, whether it succeeded or its
                                // error was swallowed, and restores the spinner, the flag and
                                // pulling.
                                footerView.findViewById<android.view.View>(R.id.pull_to_refresh_footer_progress)?.visibility = View.GONE
                                isLoadingMore = false
                                listView.mode = PullToRefreshBase.Mode.PULL_FROM_START
                            })
        }
    }

    /**
     * Closing the screen plays no transition animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Back goes through finish so that the no-animation exit applies here as well.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_pay_histroy)
        // Sets GlobalVar.finish before closing, which the back arrow at 194 does not do.
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            // 回到游戏
            GlobalVar.finish = true
            finish()
        }
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            // 返回上一页
            finish()
        }
        initView()
    }
}
