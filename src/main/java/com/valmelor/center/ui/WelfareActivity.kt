/*
 * Shows a scrolling list of welfare items loaded from a Retrofit call: an optional banner row, a
 * title row when both banners and gifts exist, and one row per gift. loadWelfare rebuilds the
 * shared welfares list and installs a fresh WelfareAdapter, whose view types come straight from
 * each Welfare's type. The holders then read welfares by position, and the banner always reads
 * index 0. GiftHolder handles claiming a gift through a second request, and it records the
 * returned card number back into the same list. Both requests are bound to the activity's DESTROY
 * event.
 */
package com.valmelor.center.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.didi.virtualapk.Systems
import com.valmelor.center.CenterDownloadHelper
import com.valmelor.center.R
import com.valmelor.center.dialog.GetGiftDialog
import com.valmelor.center.picasso.RoundTransform
import com.valmelor.floater.NotifyActivity
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanWelfare

import valmelor.mobile.framework.dialog.LoadingDialog
import valmelor.mobile.framework.utils.AndroidUtils
import valmelor.mobile.library.util.StatusBarCompat
import valmelor.mobile.library.widget.CoolRefreshView
import valmelor.mobile.library.widget.PagerRecyclerView
import valmelor.mobile.library.widget.SimpleOnPullListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxFragmentActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

class WelfareActivity : RxFragmentActivity() {


    /**
     * Shared by the adapter and every holder. It is cleared and refilled only when a response
     * carries at least one banner or gift, so a failed or empty refresh leaves the previous rows
     * in place.
     */
    private var welfares = ArrayList<Welfare>()

    private fun initViews() {
        // Each pull-to-refresh reloads the whole list through loadWelfare.
        findViewById<CoolRefreshView>(R.id.refreshView).addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                loadWelfare()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Nothing else here calls loadWelfare at startup, so the first load depends on this
        // refreshing state reaching the listener registered above.
        findViewById<CoolRefreshView>(R.id.refreshView).refreshing = true

        findViewById<TextView>(R.id.myCards).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                startActivity(Intent(this@WelfareActivity, MyCardsActivity::class.java))
                overridePendingTransition(0, 0)
            }

        })
    }

    private fun loadWelfare() {
        // The request runs on the io scheduler, and its results are handled on the main thread
        // because they touch views.
        YDelegateSdk.delegate().retrofit.welfare()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { bean ->
                    if (bean == null || bean.result != 0) {
                        // Both a non-zero result and a null bean count as failure. EmptyAdapter is
                        // set only if nothing is shown yet, so an older list survives a failed
                        // refresh.
                        if (findViewById<RecyclerView>(R.id.recyclerView).adapter == null)
                            findViewById<RecyclerView>(R.id.recyclerView).adapter = EmptyAdapter()
                        return@Consumer
                    }
                    // Missing lists count as zero. For example, 2 activities and 3 gifts give
                    // [banner, title, gift, gift, gift], which is five rows.
                    val bannerCount = bean.data?.activity?.size ?: 0
                    val giftCount = bean.data?.gift?.size ?: 0
                    if (bannerCount + giftCount > 0) {
                        welfares.clear()
                        if (bean.data?.activity != null) {
                            // Every banner goes into a single row at index 0, which is where
                            // ActivityHolder looks for it.
                            if (bean.data?.activity!!.size > 0) {
                                val banners = Welfare()
                                banners.type = 1
                                banners.activity.addAll(bean.data?.activity!!)
                                welfares.add(banners)
                            }
                        }
                        // The title row separates banners from gifts, so it is added only when
                        // both kinds are present.
                        if (bannerCount > 0 && giftCount > 0) {
                            val title = Welfare()
                            title.type = 3
                            welfares.add(title)
                        }
                        if (bean.data?.gift != null) {
                            // Each gift becomes its own row of type 2, and GiftHolder later reads
                            // its gift without a null check.
                            for (gift in bean.data?.gift!!) {
                                val wel = Welfare()
                                wel.type = 2
                                wel.gift = gift
                                welfares.add(wel)
                            }
                        }
                        // A new adapter replaces the old one rather than being notified. This
                        // recreates the banner and title holders, which only fill themselves in at
                        // construction.
                        findViewById<RecyclerView>(R.id.recyclerView).adapter = WelfareAdapter()
                    }
                    else {
                        if (findViewById<RecyclerView>(R.id.recyclerView).adapter == null)
                            findViewById<RecyclerView>(R.id.recyclerView).adapter = EmptyAdapter()
                    }
                }, Consumer { e ->
                    if (findViewById<RecyclerView>(R.id.recyclerView).adapter == null)
                        findViewById<RecyclerView>(R.id.recyclerView).adapter = EmptyAdapter()
                    findViewById<CoolRefreshView>(R.id.refreshView).refreshing = false
                }, Action {
                    // On normal completion, the spinner is stopped here, because the success
                    // consumer above never does it.
                    findViewById<CoolRefreshView>(R.id.refreshView).refreshing = false
                })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_welfare)
        StatusBarCompat.createStatusBar(this)
        findViewById<ImageView>(R.id.backToLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }

        })
        findViewById<TextView>(R.id.titleView).text = "福利礼包"
        initViews()
    }

    inner class WelfareAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private var bannerAdded = false
        private var titleAdded = false

        override fun getItemCount(): Int {
            return welfares.size
        }

        /**
         * The view type is the row's Welfare.type as stored: 1 for banner, 2 for gift, 3 for
         * title.
         */
        override fun getItemViewType(position: Int): Int {
            return welfares[position].type
        }

        /**
         * Only gift rows need per-position binding. The banner and title holders set themselves up
         * once when they are created.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
           if (holder is GiftHolder) {
               holder.bind(position)
           }
        }

        /**
         * Maps each view type to its holder class. Each holder inflates its layout against the
         * RecyclerView without attaching it.
         */
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
            var view: RecyclerView.ViewHolder? = null
            if (viewType == 1) {
                bannerAdded = true
                view = ActivityHolder(R.layout.holder_banner)
            } else if (viewType == 2){
                view = GiftHolder(R.layout.holder_gift)
            }
            else if (viewType == 3) {
                titleAdded = true
                view = TitleHolder()
            }
            return view
        }

    }

    /**
     * A static header row with no binding logic.
     */
    inner class TitleHolder : RecyclerView.ViewHolder(LayoutInflater.from(this@WelfareActivity).inflate(R.layout.holder_gift_title, findViewById<RecyclerView>(R.id.recyclerView), false))

    inner class ActivityHolder(val layout: Int) : RecyclerView.ViewHolder(LayoutInflater.from(this@WelfareActivity).inflate(layout, findViewById<RecyclerView>(R.id.recyclerView), false)) {

        init {
            val banner = itemView.findViewById<PagerRecyclerView>(R.id.bannerView)
            // The banner takes its data from welfares[0], because the only type-1 row is always
            // inserted first.
            banner.setRvBannerData(welfares[0].activity)
            banner.setOnSwitchRvBannerListener(object : PagerRecyclerView.OnSwitchRvBannerListener{
                override fun switchBanner(position: Int, imageView: ImageView?) {
                    // Each switched page loads its picture sized to the banner item's current
                    // width and height.
                    Picasso.with(this@WelfareActivity).load(welfares[0].activity[position].pic).resize(itemView.width, itemView.height).into(imageView)
                    banner.setOnRvBannerClickListener(object : PagerRecyclerView.OnRvBannerClickListener{
                        override fun onClick(position: Int) {
                            // Tapping a banner opens NotifyActivity and passes the banner's href
                            // under the "url" extra.
                            startActivity(Intent(this@WelfareActivity, NotifyActivity::class.java).putExtra("url", welfares[0].activity[position].href))
                            overridePendingTransition(0, 0)
                        }

                    })
                }

            })
        }
    }

    inner class EmptyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // Always exactly one row, which holds the placeholder view.
            return 1
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return object : EmptyHolader(LayoutInflater.from(this@WelfareActivity).inflate(R.layout.pull_to_refresh_empty_view, parent, false)) {

            }
        }

    }

    /**
     * Open so that EmptyAdapter can create it as an anonymous subclass; it sets the placeholder
     * text once.
     */
    inner open class EmptyHolader(val view: View) : RecyclerView.ViewHolder(view) {
        init {
            view.findViewById<TextView>(R.id.emptyText).text = "暂无推荐"
        }
    }

    inner class GiftHolder(val layout: Int) : RecyclerView.ViewHolder(LayoutInflater.from(this@WelfareActivity).inflate(layout, findViewById<RecyclerView>(R.id.recyclerView), false)) {
        fun bind(position: Int) {
            // The title is rendered as 《game》name. A null field prints as "null" inside the
            // template.
            itemView.findViewById<TextView>(R.id.giftName).text = "《${welfares[position].gift?.game}》${welfares[position].gift?.name}"
            itemView.findViewById<TextView>(R.id.giftContent).text = welfares[position].gift?.content
            // For example, surplus 30 and nums 120 give 30/120*100 = 25, which shows as "剩余:25%".
            // If nums is 0, the float division yields Infinity or NaN, and toInt turns these into
            // Int.MAX_VALUE or 0.
            val remain = welfares[position].gift?.surplus?.toFloat()
            val total = welfares[position].gift?.nums?.toFloat()
            Picasso.with(this@WelfareActivity).load(welfares[position].gift?.pic).resize(AndroidUtils.dp(36f), AndroidUtils.dp(36f)).config(Bitmap.Config.ARGB_4444).transform(RoundTransform()).into(itemView.findViewById<ImageView>(R.id.giftIcon))
            if (remain != null && total != null) {
                itemView.findViewById<ProgressBar>(R.id.giftProgress).progress = (remain / total * 100f).toInt()
                itemView.findViewById<TextView>(R.id.giftProgressPercent).text = "剩余:${(remain / total * 100f).toInt()}%"
            }
            // An empty haveGetGift means the gift has not been claimed, which gives a green "领取"
            // button; otherwise the button is an orange "查看". The casts require the button's
            // background to be a GradientDrawable.
            if (TextUtils.isEmpty(welfares[position].gift?.haveGetGift)) {
                (itemView.findViewById<TextView>(R.id.getGift)).text = "领取"
                (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable).setColor(0xFF34C083.toInt())
            } else {
                (itemView.findViewById<TextView>(R.id.getGift)).text = "查看"
                (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable).setColor(0xFFFF8200.toInt())
            }
            // The listener is replaced on every bind. It checks haveGetGift at click time, so once
            // a claim succeeds the same button opens the dialog instead.
            itemView.findViewById<View>(R.id.getGift).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (TextUtils.isEmpty(welfares[position].gift?.haveGetGift)) {
                        submit(position)
                    }
                    else {
                        show(position)
                    }
                }

            })
        }

        fun show(pos: Int) {
            // The dialog receives the row's gift object itself, including any cardNo stored by
            // submit.
            GetGiftDialog().apply { setGift(welfares[pos].gift) }.show(this@WelfareActivity)

        }

        /**
         * If the gift's initPackage is not installed, the dialog is shown without any request.
         * Otherwise a loading dialog stays up while the card is fetched.
         */
        fun submit(position: Int) {
            var gift = welfares[position].gift
            if (!CenterDownloadHelper.isPackageInstalled(gift?.initPackage)) {
                show(position)
            }
            else {
                val loading = LoadingDialog().setMessage("与服务器\n通讯中")
                loading.show(this@WelfareActivity)
                // The gift is non-null here because submit is only reached from gift rows, and
                // every type-2 Welfare has its gift assigned.
                YDelegateSdk.delegate().retrofit.getOneGiftCard(welfares[position].gift!!.id)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .compose(bindUntilEvent(ActivityEvent.DESTROY))
                        .subscribe(Consumer { bean ->
                            loading.dismiss()
                            // Success needs result 0 and a non-empty cardNo. The cardNo is written
                            // into the shared list, so any later bind of this row shows "查看".
                            if (bean != null && bean.result == 0 && bean.data != null && !TextUtils.isEmpty(bean.data?.cardNo)) {
                                welfares[position].gift?.haveGetGift = bean.data?.cardNo
                                show(position)
                                // cardNo was checked non-empty above, so this re-styles the button
                                // to "view" without waiting for a rebind, while this holder still
                                // shows the row; a holder rebound to another row is left alone.
                                if (TextUtils.isEmpty(welfares[position].gift?.haveGetGift)) {
                                    (itemView.findViewById<TextView>(R.id.getGift)).text = "领取"
                                    (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable).setColor(0xFF34C083.toInt())
                                } else if (adapterPosition == position) {
                                    (itemView.findViewById<TextView>(R.id.getGift)).text = "查看"
                                    (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable).setColor(0xFFFF8200.toInt())
                                }
                            }
                            else {
                                // The message is shown through the context from Systems rather
                                // than the activity.
                                Toast.makeText(Systems.getContext(), "领取失败:${bean.error}", Toast.LENGTH_SHORT).show()
                            }
                        }, Consumer { e ->
                            loading.dismiss()
                            // Network or parsing errors also dismiss the loading dialog before the
                            // failure is reported.
                            Toast.makeText(Systems.getContext(), "领取失败:${e.message}", Toast.LENGTH_SHORT).show()
                        })
            }
        }
    }

    /**
     * A single list row. Which of activity or gift is used depends on type.
     */
    class Welfare {

        // 1 = banner, 2 = gift, 3 = gift list title
        var type: Int = 1
        /**
         * Filled only for the type-1 row, where it holds every banner from the response.
         */
        var activity: ArrayList<BeanWelfare.DataBean.ActivityBean> = ArrayList()
        /**
         * Set only for type-2 rows.
         */
        var gift: BeanWelfare.DataBean.GiftBean? = null
    }

}
