/*
 * Shows a pull-to-refresh list of games fetched from the server and lets each row download, pause,
 * resume, install, update or open its APK. A refresh calls loadGames, which fills the shared games
 * list and picks between the game Adapter and a one-row EmptyAdapter. Each GameHolader observes
 * one download key through the activity's single DownloadProxy. The proxy is registered with the
 * DownloadManager controller only between onResume and onPause. While registered, its onPublish
 * callbacks redraw the row's button colour, label and progress text.
 */
package com.valmelor.center.ui

import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.valmelor.center.CenterDownloadHelper
import com.valmelor.center.R
import com.valmelor.center.picasso.RoundTransform
import com.valmelor.center.util.DownloadUtil
import com.valmelor.downloader.DownloadManager
import com.valmelor.downloader.DownloadMsg
import com.valmelor.downloader.DownloadProxy
import com.valmelor.downloader.IDownloadKeyObserver
import com.valmelor.downloader.Request
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanGame
import java.io.File
import kotlinx.android.synthetic.main.act_game.*
import valmelor.mobile.framework.utils.AndroidUtils
import valmelor.mobile.library.util.StatusBarCompat
import valmelor.mobile.library.widget.CoolRefreshView
import valmelor.mobile.library.widget.SimpleOnPullListener
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Action
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView

/**
 * The proxy is shared by every visible row; rows attach and detach themselves, and the activity
 * only registers and unregisters it.
 */
class GameActivity : RxActivity() {

    private var downloadProxy = DownloadProxy()

    override fun finish() {
        super.finish()
        // Passing 0, 0 turns off the exit animation, so the screen closes without a transition.
        overridePendingTransition(0, 0)
    }

    /**
     * This is the adapter's data source; loadGames replaces its contents in place so the existing
     * Adapter can simply be notified.
     */
    private var games = java.util.ArrayList<BeanGame.DataBean>()

    override fun onPause() {
        super.onPause()
        // Unregistering here means rows get no progress callbacks while the activity is in the
        // background.
        DownloadManager.getInstance().controller.unregister(downloadProxy)
    }

    override fun onResume() {
        super.onResume()
        DownloadManager.getInstance().controller.register(downloadProxy)
        // Registering the proxy alone does not redraw rows, so sync is called to bring them up to
        // date with downloads that changed while paused.
        downloadProxy.sync()
    }

    private fun initViews() {
        refreshView.addOnPullListener(object : SimpleOnPullListener() {
            override fun onRefreshing(refreshView: CoolRefreshView?) {
                // loadGames is called only from this listener, so the first load depends on
                // setRefreshing(true) below reaching it.
                loadGames()
            }
        })
        recyclerView.layoutManager = LinearLayoutManager(this)
        refreshView.setRefreshing(true)
        val downloadValmelor = LayoutInflater.from(this).inflate(R.layout.holder_valmelor_download, recyclerView, false)
        downloadValmelor.setOnClickListener {
            DownloadUtil.downloadXiaoxin(this, "https://dl.app-vendor.example/client.apk")
        }
        // The footer is added once here, not per load, so it stays attached whichever adapter is
        // set later.
        recyclerView.addFooterView(downloadValmelor)
    }

    private fun loadGames() {
        // The request is bound to DESTROY, so a response that arrives after the activity is gone
        // is dropped. It runs on the io scheduler, and results are handled on the main thread.
        YDelegateSdk.delegate().retrofit.gamesList()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer { beanGame ->
                    if (beanGame != null && beanGame.result == 0) {
                        // A successful result with a null or empty list shows the single empty row
                        // instead of any earlier games.
                        if (beanGame.data == null || beanGame.data!!.size == 0) {
                            recyclerView.adapter = EmptyAdapter()
                        } else {
                            games.clear()
                            games.addAll(beanGame.data!!)
                            // The emptyText view exists only in EmptyAdapter's layout. Finding it
                            // means the empty row is showing, so a new Adapter is needed and a
                            // notify on the old adapter would not do.
                            if (recyclerView.adapter == null || recyclerView.findViewById<View>(R.id.emptyText) != null) {
                                recyclerView.adapter = Adapter()
                            } else {
                                recyclerView.adapter.notifyDataSetChanged()
                            }
                        }
                    } else {
                        // On a non-zero result, any list already shown is kept; the empty row
                        // appears only when nothing was shown before.
                        if (recyclerView.adapter == null) {
                            recyclerView.setAdapter(EmptyAdapter())
                        }
                    }
                }, Consumer { _ ->
                    if (recyclerView.adapter == null) {
                        recyclerView.adapter = EmptyAdapter()
                    }
                    // Refreshing is stopped in the error and completion handlers, not in onNext,
                    // so the spinner ends however the stream finishes.
                    refreshView.setRefreshing(false)
                }, Action { refreshView.setRefreshing(false) })
    }

    override protected fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_game)
        StatusBarCompat.createStatusBar(this)
        backToLast.setOnClickListener {finish()}
        titleView.text = "推荐游戏"
        initViews()
    }

    /**
     * Sets the placeholder text when the holder is created, since EmptyAdapter binds nothing.
     */
    open inner class EmptyHolader(val view: View) : RecyclerView.ViewHolder(view) {
        init {
            (view.findViewById(R.id.emptyText) as TextView).text = "暂无推荐"
        }
    }

    inner class EmptyAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return object : EmptyHolader(LayoutInflater.from(this@GameActivity).inflate(R.layout.pull_to_refresh_empty_view, parent, false)) {}
        }

        override fun getItemCount(): Int {
            // Always one row, so the placeholder shows even though there is no data.
            return 1
        }
    }

    /**
     * A recycled holder is reused for different games, so its download fields are overwritten on
     * every bind. It is kept as the proxy's observer for the current key only.
     */
    open inner class GameHolader(val view: View) : RecyclerView.ViewHolder(view), IDownloadKeyObserver {

        lateinit var sizeView: TextView
        lateinit var progressView: TextView
        lateinit var downloadView: TextView

        /**
         * Indexed directly by the state value in setState, so every state from
         * CenterDownloadHelper must fall within these eight entries.
         */
        private val stateColors = intArrayOf(R.color.bg_download_download, R.color.bg_download_pause, R.color.bg_download_resume, R.color.bg_download_install, R.color.bg_download_open, R.color.bg_download_update, R.color.bg_download_failed, R.color.bg_download_pause)

        var mDownloadFile: String? = null
        var mDownloadUrl: String? = null
        var mKey: String? = null
        var mVersionCode: Int = 0
        /**
         * The last message from onPublish; processDownload reads it to choose its action, and it
         * stays null until the proxy publishes.
         */
        var mMessage: DownloadMsg? = null
        lateinit var game: BeanGame.DataBean

        fun bind(game: BeanGame.DataBean) {
            // A non-empty mKey means this holder was bound before, so it is detached from the old
            // key first; otherwise a recycled row would keep getting the previous game's updates.
            if (!TextUtils.isEmpty(mKey)) {
                downloadProxy.detach(this)
            }
            this.game = game
            (view.findViewById(R.id.tvGameName) as TextView).setText(game.game)
            (view.findViewById(R.id.tvDownloadCount) as TextView).setText(game.downloadCount.toString() + "人下载" + "   " + game.size + "M")
            (view.findViewById(R.id.tvGameInfo) as TextView).setText(game.instru)
            // The count and info views are reused as size and progress lines, so onPublish
            // overwrites the text set just above.
            sizeView = view.findViewById(R.id.tvDownloadCount) as TextView
            progressView = view.findViewById(R.id.tvGameInfo) as TextView
            downloadView = view.findViewById(R.id.btnDownload) as TextView
            Picasso.with(this@GameActivity).load(game.pic).resize(AndroidUtils.dp(50f), AndroidUtils.dp(50f)).transform(RoundTransform(12)).into(view.findViewById(R.id.imageView) as ImageView)
            // Only the last path segment of the game name is kept. For example, a name "x/Foo"
            // gives "Foo.apk" under the download directory.
            mDownloadFile = DownloadManager.getDownloadPath() + File("${game.game}").name + ".apk"
            mDownloadUrl = game.downurl
            // initPackage is both the download key and the package used to open the installed app.
            mKey = game.initPackage
            // Parsed from the bean's version; getDownloadApkStatus compares it to decide between
            // install, open and update.
            mVersionCode = game.version.toInt()
            downloadView.setOnClickListener {
                processDownload()
            }
            downloadProxy.attach(this)
            // Attaching alone shows no state, so sync makes the proxy publish this key's current
            // status to the fresh row.
            downloadProxy.sync()
        }

        override fun downloadFileURI(): Uri? {
            var uri: Uri? = null
            // Any exception from building the file URI is printed and null is returned.
            try {
                uri = Uri.fromFile(File(mDownloadFile))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return uri
        }

        override fun downloadURI(): Uri? {
            return Uri.parse(mDownloadUrl)
        }

        override fun key(): String? {
            return mKey
        }

        override fun onPublish(downloadMsg: DownloadMsg?) {
            this.mMessage = downloadMsg
            // The state is worked out from the message, the file on disk, the package key and the
            // version code, and not from the message alone.
            val state = CenterDownloadHelper.getDownloadApkStatus(mMessage, mDownloadFile, key(), mVersionCode)

            setState(state)
            when (state) {
                CenterDownloadHelper.APK_DOWNLOADING -> {
                    // percent is a fraction, so 0.256 becomes " 25.6" with "%4.1f". The current
                    // and total sizes are appended after it.
                    val percent = String.format("%4.1f", mMessage!!.percent * 100)
                    progressView.text = percent + "%    " + CenterDownloadHelper.formatSize(mMessage!!.current) + "/" + CenterDownloadHelper.formatSize(mMessage!!.total)
                }
                CenterDownloadHelper.APK_DOWNLOAD_PAUSE -> {
                    progressView.text = "已暂停" + "    " + CenterDownloadHelper.formatSize(mMessage!!.current) + "/" + CenterDownloadHelper.formatSize(mMessage!!.total)
                }
                CenterDownloadHelper.APK_DOWNLOAD_WAIT -> {
                    val percent1 = String.format("%4.1f", mMessage!!.percent * 100)
                    progressView.text = "$percent1%"
                }
            }
        }

        fun processDownload() {
            // The same status function as onPublish is used, so the tap action matches the label
            // shown.
            val status = CenterDownloadHelper.getDownloadApkStatus(mMessage, mDownloadFile, key(), mVersionCode)
            when (status) {
                CenterDownloadHelper.APK_NEED_DOWNLOAD -> {
                    //检测不同的网络状态继续下载
                    CenterDownloadHelper.checkState(this@GameActivity, object : CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            // The network check runs first, and the request is queued only once
                            // the listener continues.
                            val request = Request(key(), downloadURI(), downloadFileURI()).setTitle(game.game).setAllowedOverRoaming(true).setNotificationVisibility(2)
                            DownloadManager.getInstance().enqueue(request)
                        }
                    })
                }
                CenterDownloadHelper.APK_DOWNLOADING -> {
                    //下载中点击暂停
                    DownloadManager.getInstance().pause(key())
                }
                CenterDownloadHelper.APK_DOWNLOAD_PAUSE -> {
                    CenterDownloadHelper.checkState(this@GameActivity, object : CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            DownloadManager.getInstance().resume(key())
                        }
                    })
                }
                CenterDownloadHelper.APK_NEED_INSTALL -> {
                    CenterDownloadHelper.install(this@GameActivity, mDownloadFile)
                }
                CenterDownloadHelper.APK_INSTALLED -> {
                    CenterDownloadHelper.open(this@GameActivity, key())
                }
                CenterDownloadHelper.APK_NEED_UPDATE -> {
                    //检测不同的网络状态继续下载
                    CenterDownloadHelper.checkState(this@GameActivity, object : CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            // For update and error, the old entry under this key is removed before
                            // a fresh request is queued, so the new download does not resume the
                            // stale one.
                            DownloadManager.getInstance().remove(key())
                            val request = Request(key(), downloadURI(), downloadFileURI()).setTitle(game.game).setAllowedOverRoaming(true).setNotificationVisibility(2)
                            DownloadManager.getInstance().enqueue(request)
                        }
                    })
                }
                CenterDownloadHelper.APK_DOWNLOAD_ERROR -> {
                    //检测不同的网络状态继续下载
                    CenterDownloadHelper.checkState(this@GameActivity, object : CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            DownloadManager.getInstance().remove(key())
                            val request = Request(key(), downloadURI(), downloadFileURI()).setTitle(game.game).setAllowedOverRoaming(true).setNotificationVisibility(2)
                            DownloadManager.getInstance().enqueue(request)
                        }
                    })
                }
                // A waiting download is paused like a running one, matching the pause label
                // setState gives it.
                CenterDownloadHelper.APK_DOWNLOAD_WAIT -> {
                    DownloadManager.getInstance().pause(key())
                }
            }
        }

        fun setState(state: Int) {
            (downloadView.getBackground() as GradientDrawable).setColor(resources.getColor(stateColors[state]))
            when (state) {
                CenterDownloadHelper.APK_NEED_DOWNLOAD -> {
                    downloadView.text = "下载"
                }
                CenterDownloadHelper.APK_DOWNLOADING -> {
                    downloadView.text = "暂停"
                }
                CenterDownloadHelper.APK_DOWNLOAD_PAUSE -> {
                    downloadView.text = "继续"
                }
                CenterDownloadHelper.APK_NEED_INSTALL -> {
                    downloadView.text = "安装"
                }
                CenterDownloadHelper.APK_INSTALLED -> {
                    downloadView.text = "打开"
                }
                CenterDownloadHelper.APK_NEED_UPDATE -> {
                    downloadView.text = "更新"
                }
                CenterDownloadHelper.APK_DOWNLOAD_ERROR -> {
                    downloadView.text = "重试"
                }
                CenterDownloadHelper.APK_DOWNLOAD_WAIT -> {
                    downloadView.text = "暂停"
                }
            }
        }
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            (holder!! as GameHolader).bind(games[position])
        }

        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return object : GameHolader(LayoutInflater.from(this@GameActivity).inflate(R.layout.holder_game, parent, false)) {}
        }

        override fun getItemCount(): Int {
            // Follows the shared games list, which loadGames refills before notifying or replacing
            // this adapter.
            return games.size
        }

    }
}
