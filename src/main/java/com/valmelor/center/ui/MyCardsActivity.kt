/*
 * Shows the user's claimed gift packs in a pull-to-refresh list fed by the SDK's retrofit service.
 * onCreate sets up the back button and title, then initViews hooks the pull listener to loadCards
 * and turns refreshing on. loadCards refills the shared welfares list and installs a new
 * WelfareAdapter, or an EmptyAdapter when nothing usable came back and no adapter is set yet. Each
 * GiftHolder reads its row from welfares by position, and its button either claims a card through
 * getOneGiftCard or opens GetGiftDialog. Both requests are bound to the activity's DESTROY event,
 * so their callbacks stop once the activity is destroyed.
 */
package com.valmelor.center.ui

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
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanGift
import com.valmelor.realsdk.http.bean.BeanMyCard
import valmelor.mobile.framework.dialog.LoadingDialog
import valmelor.mobile.framework.utils.AndroidUtils
import valmelor.mobile.library.util.StatusBarCompat
import valmelor.mobile.library.widget.CoolRefreshView
import valmelor.mobile.library.widget.SimpleOnPullListener
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * 我的礼包
 */
class MyCardsActivity : RxActivity() {

    /**
     * Backing list shared by WelfareAdapter and GiftHolder. It is cleared and refilled only when a
     * load returns at least one card, so a failed or empty reload keeps the rows that are already
     * shown.
     */
    private var welfares = ArrayList<Welfare>()

    private fun initViews() {
        // Every pull reruns loadCards. The spinner is turned off in that load's error or
        // completion callback, not here.
        findViewById<CoolRefreshView>(R.id.refreshView).addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(view: CoolRefreshView?) {
                loadCards()
            }
        })
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = LinearLayoutManager(this)
        // Turns the spinner on before any data has arrived.
        findViewById<CoolRefreshView>(R.id.refreshView).setRefreshing(true)
    }

    /**
     * 加载领取的礼包
     */
    private fun loadCards() {
        // The request runs on the io scheduler and delivers on the main thread, so the callbacks
        // below may touch views.
        YDelegateSdk.delegate().retrofit.myGiftCards()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(object : Consumer<BeanMyCard?> {
                    override fun accept(cards: BeanMyCard?) {
                        // Only result 0 with non-null data counts as success. Anything else falls
                        // through to the empty-view fallback.
                        if (cards != null && cards.result == 0 && cards.data != null) {
                            if (cards.data.size > 0) {
                                // Clearing first stops repeated refreshes from appending duplicate
                                // rows. Each card becomes a type 2 row, which WelfareAdapter
                                // builds as a GiftHolder.
                                welfares.clear()
                                for (gift in cards.data) {
                                    val welfare = Welfare()
                                    welfare.type = 2
                                    welfare.gift = gift
                                    welfares.add(welfare)
                                }
                                // A fresh adapter is set instead of a change notification, so
                                // every row is rebuilt from welfares.
                                findViewById<RecyclerView>(R.id.recyclerView).adapter = WelfareAdapter()
                            } else {
                                // The empty view is installed only when no adapter exists, so an
                                // empty reply after an earlier successful load leaves the old list
                                // on screen.
                                if (findViewById<RecyclerView>(R.id.recyclerView).adapter == null)
                                    findViewById<RecyclerView>(R.id.recyclerView).adapter = EmptyAdapter()
                            }
                        } else {
                            if (findViewById<RecyclerView>(R.id.recyclerView).adapter == null)
                                findViewById<RecyclerView>(R.id.recyclerView).adapter = EmptyAdapter()
                        }
                    }
                }, object : Consumer<Throwable?> {
                    override fun accept(throwable: Throwable?) {
                        if (findViewById<RecyclerView>(R.id.recyclerView).adapter == null)
                            findViewById<RecyclerView>(R.id.recyclerView).adapter = EmptyAdapter()
                        // The error path has to stop the spinner itself, because in RxJava the
                        // completion Action does not run after an error.
                        findViewById<CoolRefreshView>(R.id.refreshView).setRefreshing(false)
                    }
                }, object : Action {
                    override fun run() {
                        // Runs only after the success callback, once the stream completes
                        // normally.
                        findViewById<CoolRefreshView>(R.id.refreshView).setRefreshing(false)
                    }
                })
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_my_cards)
        StatusBarCompat.createStatusBar(this)
        //标题
        findViewById<ImageView>(R.id.backToLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        findViewById<TextView>(R.id.titleView).text = "我的礼包"
        initViews()
    }

    // 显示模型
    class Welfare {
        var type = 1
        var gift: BeanMyCard.DataBean? = null
    }

    inner class WelfareAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private var hasTitle: Boolean = false

        /**
         * Type 2 creates a GiftHolder and type 3 a TitleHolder. Any other type makes
         * onCreateViewHolder return null.
         */
        override fun getItemViewType(position: Int): Int {
            return welfares[position].type
        }

        override fun getItemCount(): Int {
            return welfares.size
        }

        /**
         * Only gift rows need binding. The title row's layout is static.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            if (holder is GiftHolder) {
                holder.bind(position)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder? {
            if (viewType == 2) {
                return GiftHolder(R.layout.holder_gift)
            } else if (viewType == 3) {
                hasTitle = true
                return TitleHolder()
            }
            return null
        }

    }

    /**
     * Inflates with the RecyclerView as parent but unattached, so the row receives layout params
     * from the list without being added to it here.
     */
    inner class TitleHolder : RecyclerView.ViewHolder(
            LayoutInflater.from(this@MyCardsActivity)
                    .inflate(R.layout.holder_gift_title, findViewById<RecyclerView>(R.id.recyclerView), false)
    )


    inner class GiftHolder(val layout: Int) : RecyclerView.ViewHolder(
            LayoutInflater.from(this@MyCardsActivity)
                    .inflate(layout, findViewById<RecyclerView>(R.id.recyclerView), false)) {
        fun bind(position: Int) {
            // Game and name are joined in book-title brackets, for example game "A" and name "B"
            // gives 《A》B. A null field appears as the text "null" through Kotlin string templates.
            itemView.findViewById<TextView>(R.id.giftName).text = "《${welfares[position].gift?.game}》${welfares[position].gift?.name}"
            itemView.findViewById<TextView>(R.id.giftDesc).text = welfares[position].gift?.content
            val progress: Float? = welfares[position].gift?.surplus?.toFloat()
            val all: Float? = welfares[position].gift?.nums?.toFloat()
            // The icon is resized to 36dp square, decoded as ARGB_4444 and rounded by
            // RoundTransform.
            Picasso.with(this@MyCardsActivity).load(welfares[position].gift?.pic).resize(AndroidUtils.dp(36f), AndroidUtils.dp(36f)).config(Bitmap.Config.ARGB_4444).transform(RoundTransform()).into(itemView.findViewById<ImageView>(R.id.giftIcon))
            // Remaining share is surplus / nums * 100, truncated. For example surplus 30 and nums
            // 120 gives 25, shown as 剩余:25%. The bar and label keep their old values when either
            // field is null.
            if (progress != null && all != null) {
                itemView.findViewById<ProgressBar>(R.id.giftProgress)
                        .progress = (progress / all * 100).toInt()
                itemView.findViewById<TextView>(R.id.giftProgressPercent).text = "剩余:${(progress / all * 100).toInt()}%"
            }
            // An empty haveGetGift means unclaimed, shown as a green 领取. Otherwise the button is
            // an orange 查看. The casts require the button background to be a GradientDrawable.
            if (TextUtils.isEmpty(welfares[position].gift?.haveGetGift)) {
                itemView.findViewById<TextView>(R.id.getGift).text = "领取"
                (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable)
                        .setColor(0xff34c083.toInt())
            } else {
                itemView.findViewById<TextView>(R.id.getGift).text = "查看"
                (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable)
                        .setColor(0xffff8200.toInt())
            }
            // The position is captured at bind time, but haveGetGift is read again at click time,
            // so a card claimed after binding opens the dialog instead of being claimed again.
            itemView.findViewById<View>(R.id.getGift).setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (TextUtils.isEmpty(welfares[position].gift?.haveGetGift)) {
                        //领取后查看
                        submit(position)
                    } else {
                        //查看
                        show(position)
                    }
                }
            })


        }

        /**
         * Requires the row's gift to be non-null. The dialog shows whatever is currently stored
         * for that card.
         */
        fun show(pos: Int) {
            val giftDialog = GetGiftDialog()
            giftDialog.setGiftCard(welfares[pos].gift!!)
            giftDialog.show(this@MyCardsActivity)
        }

        /**
         * If the package named by initPackage is not installed, no request is sent and the dialog
         * opens with the current data.
         */
        fun submit(c: Int) {
            if (!CenterDownloadHelper.isPackageInstalled(welfares[c].gift?.initPackage)) {
                show(c)
                return
            }
            val loading = LoadingDialog().setMessage("与服务器\n通讯中")
            loading.show(this@MyCardsActivity)
            YDelegateSdk.delegate().retrofit.getOneGiftCard(welfares[c].gift!!.id)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .compose(bindUntilEvent(ActivityEvent.DESTROY))
                    .subscribe(object : Consumer<BeanGift?> {
                        override fun accept(gift: BeanGift?) {
                            loading.dismiss()
                            // A claim succeeds only with result 0 and a non-empty cardNo. The card
                            // number is stored in haveGetGift, which is what later turns the
                            // button into 查看.
                            if (gift != null && gift.result == 0 && gift.data != null && !TextUtils.isEmpty(gift.data?.cardNo)) {
                                welfares[c].gift?.haveGetGift = gift.data?.cardNo
                                show(c)
                                // The button is repainted only while this holder still shows row
                                // c, since the holder may be recycled to another row during the
                                // request.
                                if (TextUtils.isEmpty(welfares[c].gift?.haveGetGift)) {
                                    itemView.findViewById<TextView>(R.id.getGift).text = "领取"
                                    (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable)
                                            .setColor(0xff34c083.toInt())
                                } else if (adapterPosition == c) {
                                    itemView.findViewById<TextView>(R.id.getGift).text = "查看"
                                    (itemView.findViewById<View>(R.id.getGift).background as GradientDrawable)
                                            .setColor(0xffff8200.toInt())
                                }
                            } else {
                                // Reports the server's error text for a rejected claim.
                                Toast.makeText(Systems.getContext(), "领取失败:${gift!!.error}", Toast.LENGTH_SHORT).show()
                            }
                        }
                    }, object : Consumer<Throwable?> {
                        override fun accept(throwable: Throwable?) {
                            loading.dismiss()
                            // On a network or parsing failure, the loading dialog is closed before
                            // the toast, just as on success.
                            Toast.makeText(Systems.getContext(), "领取失败:${throwable!!.message}", Toast.LENGTH_SHORT).show()
                        }
                    })
        }

    }

    /**
     * 空的页面
     */
    inner open class EmptyHolader(val view: View) : RecyclerView.ViewHolder(view) {
        /**
         * The placeholder text is set once when the holder is created, which is why EmptyAdapter
         * binds nothing.
         */
        init {
            view.findViewById<TextView>(R.id.emptyText).text = "暂无领取礼包"
        }
    }

    inner class EmptyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int {
            // Always exactly one row: the empty placeholder.
            return 1
        }


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {

        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            val view = LayoutInflater.from(this@MyCardsActivity).inflate(R.layout.pull_to_refresh_empty_view, parent, false)
            return object : EmptyHolader(view) {}
        }

    }
}
