/*
 * Hosts the in-game user center: a profile header, auto-login and floating-window toggles, a pager
 * of shortcut tabs, and up to three recommended games with download buttons. setup() runs once
 * from onCreate and wires every view and listener. onResume redraws the header from the cached
 * "userinfo" bean. Binding the message tab calls loadCenterData, which fetches server data, writes
 * balance and unread count back into that bean, and builds one DownloadHolder per game.
 * downloadProxy is registered with the DownloadManager controller while the activity is resumed,
 * and passes download progress to each attached holder's onPublish.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.text.Html
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.didi.virtualapk.PluginManager
import com.didi.virtualapk.Systems
import org.joor.Reflect
import com.valmelor.center.CenterDownloadHelper
import com.valmelor.center.R
import com.valmelor.center.picasso.RoundTransform
import com.valmelor.center.widget.ItemViewPager
import com.valmelor.downloader.DownloadManager
import com.valmelor.downloader.DownloadMsg
import com.valmelor.downloader.DownloadProxy
import com.valmelor.downloader.IDownloadKeyObserver
import com.valmelor.downloader.Request
import com.valmelor.floater.FloaterWindowManager
import com.valmelor.imageloader.CircleTransform
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanCenter
import com.valmelor.realsdk.http.bean.BeanUser

import java.io.File

import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.dialog.MessageDialog
import valmelor.mobile.framework.utils.AndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.functions.Function
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxFragmentActivity

class CenterActivity : RxFragmentActivity() {

    private var mobileLayout: ViewGroup? = null
    /**
     * Set only when ItemViewPager binds the message tab. Until then it is null, and the
     * message-related code in onResume skips it through the safe call.
     */
    private var messageView: ViewGroup? = null
    /**
     * Collects the DownloadHolders attached in bindGameList. It is registered in onResume,
     * unregistered in onPause, and registered again after new holders are attached.
     */
    private var downloadProxy = DownloadProxy()
    /**
     * Mirrors whether the floating window is visible. It is read once in setup and then flipped
     * locally on each tap of the connectClient row.
     */
    private var floaterShown = false
    /**
     * Both stay empty until loadCenterData receives a non-empty title and number; the contact tab
     * passes whatever they hold at click time.
     */
    private var serviceTitle = ""
    private var serviceWechat = ""

    /**
     * Every exit path goes through here, so the activity always closes without a transition
     * animation.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Routes the back key through finish so it also gets the zero-animation exit.
     */
    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before onResume and bindGameList call DownloadManager.getInstance().
        DownloadManager.setup(this, AndroidUtils.isDebuggable(), 1)
        setContentView(R.layout.act_center)
        // Cleared on every create; loadCenterData later sets it from the server's isFirstEditPawd
        // value.
        GlobalVar.password = false
        setup()
    }

    override fun onPause() {
        super.onPause()
        // Hides the content while paused; the plain-render branch of onResume is the only place
        // that shows it again.
        findViewById<LinearLayout>(R.id.centerLayout).visibility = View.INVISIBLE
        // Stops progress callbacks reaching the holders while off screen; onResume re-registers
        // the proxy and calls sync to catch up.
        DownloadManager.getInstance().controller.unregister(downloadProxy)
    }

    override fun onResume() {
        super.onResume()

        DownloadManager.getInstance().controller.register(downloadProxy)
        // sync pushes the current download state to attached holders, so buttons reflect progress
        // made while paused.
        downloadProxy.sync()

        if (GlobalVar.restart) {
            // schedule a relaunch of the app, then end the current process
            val restartIntent = baseContext.packageManager.getLaunchIntentForPackage(baseContext.packageName)
            // FLAG_ONE_SHOT lets the pending intent fire only once, so the relaunch happens a
            // single time.
            val restartPendingIntent = PendingIntent.getActivity(applicationContext, 0, restartIntent, PendingIntent.FLAG_ONE_SHOT)

            val mgr = this.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // The alarm fires 2000 ms later on wall-clock time, after System.exit below has ended
            // this process, and launches the package's entry activity.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, restartPendingIntent)
            finish()
            Configuration.impl().game?.finish()
            System.exit(0)
        } else if (GlobalVar.finish) {
            // The flag is reset before finishing so the next center that resumes is not closed
            // immediately.
            GlobalVar.finish = false
            finish()
        } else {
            findViewById<LinearLayout>(R.id.centerLayout).visibility = View.VISIBLE
            // Requires the SDK cache to hold a BeanUser.DataBean under "userinfo"; any other type
            // makes the cast throw.
            val dataBean = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean

            Picasso.with(this)
                    .load(dataBean.photo)
                    .resize(AndroidUtils.dp(50f), AndroidUtils.dp(50f))
                    .transform(CircleTransform())
                    .into(findViewById<ImageView>(R.id.userAvatar))

            if (dataBean.isCertify) {
                findViewById<TextView>(R.id.haveIdentity).visibility = View.GONE
            }

            // A username of "ky_" plus the bound mobile shows the mobile instead. For example,
            // mobile 13812345678 with username ky_13812345678 displays 13812345678; any other
            // username is shown as is.
            findViewById<TextView>(R.id.userName).text = "账号:" + run {
                if (!TextUtils.isEmpty(dataBean.mobile) && dataBean.username.equals("ky_" + dataBean.mobile)) {
                    dataBean.mobile
                } else {
                    dataBean.username
                }
            }

            findViewById<TextView>(R.id.userMobile).text =
                    Html.fromHtml("手机:" + if (TextUtils.isEmpty(dataBean.mobile)) {
                        "<font color=\"#ff0000\">绑定手机送平台币</font>"
                    } else {
                        (dataBean.mobile ?: "").let {
                            // Only 11-character values are masked; shorter or longer strings are
                            // shown unchanged.
                            if (it == null || it.isEmpty() || it.length != 11) {
                                it
                            } else {
                                try {
                                    // The parse only checks that all characters are digits; a
                                    // non-numeric value falls to the catch and is shown unmasked.
                                    // For example, 13812345678 becomes 138****5678 (characters
                                    // 0–2, then 7–10).
                                    java.lang.Long.parseLong(it)
                                    it.substring(0, 3) + "****" + it.substring(7, 11)
                                } catch (e: Exception) {
                                    it
                                }
                            }
                        }
                    })

            mobileLayout?.let {
                if (TextUtils.isEmpty(dataBean.mobile)) {
                    (it.getChildAt(1) as TextView).text = "绑定手机"
                } else {
                    (it.getChildAt(1) as TextView).text = "修改手机"
                }
            }

            findViewById<TextView>(R.id.userAmount).text =
                    Html.fromHtml("余额:<font color=\"#34c083\">" + dataBean.amount + "平台币</font>")

            messageView?.let {
                val animation = (it.getChildAt(0) as ImageView).drawable as AnimationDrawable
                // Only stops the animation and resets the label; starting it for unread messages
                // happens in refreshBalanceAndMessages.
                if (dataBean.unreadMessage <= 0) {
                    animation.stop()
                    (it.getChildAt(1) as TextView).text = "我的消息"
                }
            }
        }
    }

    /**
     * Builds one "package:versionName" line per loaded plugin and toasts the joined text. Any
     * exception is printed; the dir argument is not read and the return value is always an empty
     * string.
     */
    private fun showPluginInfo(dir: String): String {
        try {
            var plugins = ""
            val loadedPlugins = PluginManager.getInstance(Systems.getContext()).allLoadedPlugins

            for (plugin in loadedPlugins) {
                plugins += "${plugin.packageName}:${plugin.packageInfo.versionName}\n"
            }

            Toast.makeText(Systems.getContext(), plugins, Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return ""
    }

    fun setup() {

        // Captured once here; the avatar and mobile click listeners read this instance, not
        // whatever onResume fetches later.
        val dataBean = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean

        // The logout button shows only when supportLogout is true, but its listener below is
        // attached either way.
        if (Configuration.impl().supportLogout()) {
            findViewById<TextView>(R.id.doLogout).visibility = View.VISIBLE
        }

        findViewById<TextView>(R.id.doLogout).setOnClickListener {
            // On confirm, the dialog closes, then this activity finishes, then the SDK logout
            // runs; cancel only dismisses.
            MessageDialog()
                    .setMessage("是否退出该账号", "退出", "取消")
                    .setListener(DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                        finish()
                        overridePendingTransition(0, 0)
                        Configuration.impl().sdk?.logout()
                    }, DialogInterface.OnClickListener { dialog, which ->
                        dialog.dismiss()
                    })
                    .show(this)
        }
        findViewById<TextView>(R.id.titleView).text = "用户中心"

        findViewById<ImageView>(R.id.userAvatar).setOnClickListener {
            val intent = Intent(this, UserActivity::class.java)
            // Uncertified users open UserActivity with safe=true; certified users open it with
            // safe=false.
            intent.putExtra("safe", !dataBean.isCertify)
            startActivity(intent)
            overridePendingTransition(0, 0)
        }

        // Reads the "auto" column for the current VALMELOR_ID. Each row's text becomes a Boolean
        // through parseBoolean, which is true only for "true" in any letter case.
        YDelegateSdk.delegate().mSqlite!!.createQuery("game_table_v2",
            "select * from game_table_v2 where appid=?",
            Configuration.impl().getInt("VALMELOR_ID").toString())
                .mapToList(Function<Cursor, Boolean> { cursor ->
                    java.lang.Boolean.parseBoolean(cursor.getString(cursor.getColumnIndexOrThrow("auto")))
                })
                .subscribe(Consumer<List<Boolean>> {
                    // The checkbox is cleared only when the first row parses to false; a null list
                    // keeps it checked, and the error path also checks it, so auto-login defaults
                    // to on.
                    if (it == null || it[0] != false) {
                        (findViewById<LinearLayout>(R.id.autoLoginLayout).getChildAt(0) as Checkable).isChecked = true
                    } else {
                        (findViewById<LinearLayout>(R.id.autoLoginLayout).getChildAt(0) as Checkable).isChecked = false
                    }
                },
                        Consumer<Throwable> {
                    (findViewById<LinearLayout>(R.id.autoLoginLayout).getChildAt(0) as Checkable).isChecked = true
                })

        findViewById<LinearLayout>(R.id.autoLoginLayout).setOnClickListener {
            // Writes the negation of the current checkbox state, replacing the stored row for this
            // appid.
            val sql = String.format("insert or replace into game_table_v2(id,appid,auto) values(null,'%s','%s')",
                    Configuration.impl().getInt("VALMELOR_ID").toString(),
                (!(findViewById<LinearLayout>(R.id.autoLoginLayout).getChildAt(0) as Checkable).isChecked).toString())

            try {
                // The checkbox flips only if execSQL did not throw, so the UI follows the stored
                // value. When mSqlite or its database is null, nothing is written and the box
                // still flips.
                YDelegateSdk.delegate().mSqlite?.writableDatabase?.execSQL(sql)

                (findViewById<LinearLayout>(R.id.autoLoginLayout).getChildAt(0) as Checkable).isChecked =
                        !(findViewById<LinearLayout>(R.id.autoLoginLayout).getChildAt(0) as Checkable).isChecked
            } catch (ex:Exception)  {
                ex.printStackTrace()
            }
        }

        try {
            // A NoSuchMethodError means the floater library at runtime lacks isShow; the whole
            // toggle row is then hidden and treated as off.
            floaterShown = FloaterWindowManager.isShow(Configuration.impl().game)
        } catch (ignore: NoSuchMethodError) {
            floaterShown = false
            findViewById<LinearLayout>(R.id.connectClient).visibility = View.GONE
        }

        (findViewById<LinearLayout>(R.id.connectClient).getChildAt(0) as Checkable).isChecked = floaterShown
        (findViewById<LinearLayout>(R.id.connectClient).getChildAt(1) as TextView).text = if (floaterShown) "隐藏悬浮窗" else "显示悬浮窗"

        findViewById<LinearLayout>(R.id.connectClient).setOnClickListener {
            // Flips the local flag first, then shows or hides the floater, then refreshes the
            // checkbox and label to match.
            floaterShown = !floaterShown
            if (floaterShown) {
                FloaterWindowManager.showFloater(Configuration.impl().game)
            } else {
                FloaterWindowManager.hideFloater(Configuration.impl().game)
            }

            (findViewById<LinearLayout>(R.id.connectClient).getChildAt(0) as Checkable).isChecked = floaterShown
            (findViewById<LinearLayout>(R.id.connectClient).getChildAt(1) as TextView).text = if (floaterShown) "隐藏悬浮窗" else "显示悬浮窗"
        }

        findViewById<TextView>(R.id.userMobile).setOnClickListener {
            // Opens the bind screen with type 1 only when no mobile is bound; taps do nothing once
            // a mobile exists.
            if (TextUtils.isEmpty(dataBean.mobile)) {
                val intent = Intent(this, MobileActivity::class.java)
                intent.putExtra("type", 1)
                startActivity(intent)
            }
        }

        val items = ArrayList<ItemViewPager.TabItem>()
        // Non-market channels get nine shortcut tabs. Market channels get five and lose the
        // hot-games block; both lists then end with the about tab.
        if (!YDelegateSdk.delegate().preferences.isMarketChannel(false)) {
            items.add(ItemViewPager.TabItem(R.mipmap.ic_gift_icon, "福利礼包", View.OnClickListener {
                openActivity(WelfareActivity::class.java)
            }))
            // The OnBindView callback stores the tab view and starts the first server load. Server
            // data is therefore fetched only after the pager binds this tab.
            items.add(ItemViewPager.TabItem(R.drawable.animation_message_tip, "我的消息", View.OnClickListener {
                startActivity(Intent(this@CenterActivity, MessageActivity::class.java))
            }, ItemViewPager.OnBindView {
                messageView = it as ViewGroup
                loadCenterData()
            }))
            items.add(ItemViewPager.TabItem(R.mipmap.ic_free_money, "免费元宝", View.OnClickListener {
                openActivity(WechatActivity::class.java)
            }))
            items.add(ItemViewPager.TabItem(R.mipmap.ic_identity, "用户信息", View.OnClickListener {
                val intent = Intent(this@CenterActivity, UserActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }))

            items.add(ItemViewPager.TabItem(R.mipmap.ic_account_safe, "账户安全", View.OnClickListener {
                val intent = Intent(this@CenterActivity, UserActivity::class.java)
                intent.putExtra("safe", true)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }))

            // Passes the title and wechat values loaded from the server, which may still be empty
            // if the load has not finished.
            items.add(ItemViewPager.TabItem(R.mipmap.ic_connect_client, "联系客服", View.OnClickListener {
                val intent = Intent(this@CenterActivity, ConnectUsActivity::class.java)
                intent.putExtra("title", serviceTitle)
                intent.putExtra("wechat", serviceWechat)
                startActivity(intent)
            }))

            items.add(ItemViewPager.TabItem(R.mipmap.ic_pay_histroy, "充值记录", View.OnClickListener {
                openActivity(PayHistroyActivity::class.java)
            }))

            items.add(ItemViewPager.TabItem(R.mipmap.ic_invitation, "邀请有礼", View.OnClickListener {
                openActivity(InviteActivity::class.java)
            }))

            items.add(ItemViewPager.TabItem(R.mipmap.ic_hot_game, "热门推荐", View.OnClickListener {
                openActivity(GameActivity::class.java)
            }))
        } else {
            // Hides the recommended-games block; bindGameList may still fill its views, but they
            // stay hidden.
            findViewById<View>(R.id.hotGamesLayout).visibility = View.GONE

            items.add(ItemViewPager.TabItem(R.drawable.animation_message_tip, "我的消息", View.OnClickListener {
                startActivity(Intent(this@CenterActivity, MessageActivity::class.java))
            }, ItemViewPager.OnBindView {
                messageView = it as ViewGroup
                loadCenterData()
            }))
            items.add(ItemViewPager.TabItem(R.mipmap.ic_identity, "用户信息", View.OnClickListener {
                val intent = Intent(this@CenterActivity, UserActivity::class.java)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }))
            items.add(ItemViewPager.TabItem(R.mipmap.ic_account_safe, "账户安全", View.OnClickListener {
                val intent = Intent(this@CenterActivity, UserActivity::class.java)
                intent.putExtra("safe", true)
                startActivity(intent)
                overridePendingTransition(0, 0)
            }))
            // Unlike the non-market tab, this one opens the contact screen without the title or
            // wechat extras.
            items.add(ItemViewPager.TabItem(R.mipmap.ic_connect_client, "联系客服", View.OnClickListener {
                openActivity(ConnectUsActivity::class.java)
            }))
            items.add(ItemViewPager.TabItem(R.mipmap.ic_pay_histroy, "充值记录", View.OnClickListener {
                openActivity(PayHistroyActivity::class.java)
            }))
        }

        // Appended in both branches and resolved by class name at click time, so the about screen
        // does not have to be compiled into this module.
        items.add(ItemViewPager.TabItem(R.mipmap.ic_tab_about, "关于我们", View.OnClickListener {
            openActivity(Class.forName("com.valmelor.about.AboutActivity") as Class<out Activity>)
        }))

        findViewById<ItemViewPager>(R.id.viewPager).setTabs(items)

        // Reads a static VERSION field by reflection; when it is null, the label shows the
        // hard-coded fallback after the "V".
        val version = Reflect.on("com.valmelor.about.Version").get<String>("VERSION")
        findViewById<TextView>(R.id.versionShow).text = "V" + (version ?: "5.2.6")

        // tapping the version label 15+ times lists the loaded plugins
        var clickCount = 0

        // The counter is checked before it is incremented, so the toast appears from the sixteenth
        // tap on and on every tap after that.
        findViewById<TextView>(R.id.versionShow).setOnClickListener {
            if (clickCount >= 15) {
                showPluginInfo("")
            }
            clickCount ++
        }

        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            finish()
        }

        findViewById<TextView>(R.id.showMoreGames).setOnClickListener {
            openActivity(GameActivity::class.java)
        }
    }

    /**
     * Any failure to start the activity is swallowed, so a tab whose target cannot be launched
     * simply does nothing.
     */
    private fun openActivity(c: Class<out Activity>) {
        try {
            startActivity(Intent(this@CenterActivity, c))
            overridePendingTransition(0, 0)
        } catch (ignore: Exception) {

        }
    }

    /**
     * Runs the request on the io scheduler and delivers results on the main thread.
     * bindUntilEvent(DESTROY) drops the subscription once the activity is destroyed.
     */
    private fun loadCenterData() {
        YDelegateSdk.delegate().retrofit.gemasListInCenter()
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer<BeanCenter> {
                    // Only a response with result 0 and non-null data updates anything; other
                    // responses are ignored without a retry.
                    if (it != null && it.data != null && it.result == 0) {
                        bindGameList(it.data.gamelist as ArrayList<BeanCenter.GameBean>)
                        refreshBalanceAndMessages(it.data.userinfo)
                        Log.e("TAG", "${it.data.userinfo.kefu.title}")
                        Log.e("TAG", "${it.data.userinfo.kefu.number}")
                        // Keeps the previous contact values unless both the title and the number
                        // are non-empty.
                        if (!TextUtils.isEmpty(it.data.userinfo.kefu.title) && !TextUtils.isEmpty(it.data.userinfo.kefu.number)) {
                            serviceTitle = it.data.userinfo.kefu.title
                            serviceWechat = it.data.userinfo.kefu.number
                        }

                        // Shares the server's first-password-edit flag through GlobalVar for use
                        // outside this method.
                        GlobalVar.password = it.data.userinfo.isFirstEditPawd
                    }
                }, Consumer<Throwable> {
                    // Each failure schedules another full request 3000 ms later, so failures retry
                    // repeatedly.
                    Handler().postDelayed({ loadCenterData() }, 3000)
                });
    }

    /**
     * Merges server balance and unread count into the cached user bean, so the next onResume
     * renders the fresh values too.
     */
    private fun refreshBalanceAndMessages(userInfo: BeanCenter.UserBean?) {
        val beanUserInfo = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean

        if (userInfo != null && !TextUtils.isEmpty(userInfo.amount)) {
            // Updated only when the server sends a non-empty amount; otherwise the cached balance
            // and label stay.
            beanUserInfo.amount = userInfo.amount
            findViewById<TextView>(R.id.userAmount).text =
                    Html.fromHtml("余额:<font color=\"#34c083\">" + userInfo.amount + "平台币</font>")
        }

        if (userInfo != null && !TextUtils.isEmpty(userInfo.unread_message)) {

            // A non-numeric count such as "abc" becomes 0, which stops the animation like an empty
            // inbox.
            val unreadMessage: Int = try {
                Integer.parseInt(userInfo.unread_message)
            } catch (ignored: Exception) {
                0
            }

            beanUserInfo.unreadMessage = unreadMessage
            // Depends on messageView being bound, which is true here because the load starts from
            // that tab's bind callback.
            val animation = (messageView?.getChildAt(0) as ImageView).drawable as AnimationDrawable
            if (unreadMessage > 0) {
                (messageView?.getChildAt(1) as TextView).text = Html.fromHtml("我的消息<font color=\"#ff0000\">(新)</font>")
                animation.start()
            } else {
                animation.stop()
            }
        }
    }

    private fun bindGameList(gameList: ArrayList<BeanCenter.GameBean>?) {

        // Renders nothing unless at least two games arrive; with exactly two, the third slot is
        // left untouched.
        if (gameList != null && gameList.size >= 2) {
            Picasso.with(this).load(gameList[0].pic)
                    .resize(AndroidUtils.dp(40f), AndroidUtils.dp(40f))
                    .transform(RoundTransform())
                    .into(findViewById<ImageView>(R.id.gameIcon1))

            findViewById<TextView>(R.id.gameName1).text = gameList[0].game
            findViewById<TextView>(R.id.gameSize1).text = "${gameList[0].downloadCount}人下载   ${gameList[0].size}M"
            findViewById<TextView>(R.id.gameContent1).text = gameList[0].instru
            findViewById<TextView>(R.id.gameDownload1).visibility = View.VISIBLE

            // Each holder registers its button's click handler and becomes a key observer inside
            // downloadProxy.
            downloadProxy.attach(DownloadHolder(gameList[0], findViewById<TextView>(R.id.gameSize1),
                    findViewById<TextView>(R.id.gameContent1), findViewById<TextView>(R.id.gameDownload1)))

            Picasso.with(this).load(gameList[1].pic)
                    .resize(AndroidUtils.dp(40f), AndroidUtils.dp(40f))
                    .transform(RoundTransform())
                    .into(findViewById<ImageView>(R.id.gameIcon2))

            findViewById<TextView>(R.id.gameName2).text = gameList[1].game
            findViewById<TextView>(R.id.gameSize2).text = "${gameList[1].downloadCount}人下载    ${gameList[1].size}M"
            findViewById<TextView>(R.id.gameContent2).text = gameList[1].instru
            findViewById<TextView>(R.id.gameDownload2).visibility = View.VISIBLE

            downloadProxy.attach(DownloadHolder(gameList[1], findViewById<TextView>(R.id.gameSize2),
                    findViewById<TextView>(R.id.gameContent2), findViewById<TextView>(R.id.gameDownload2)))

            // The third game is used only if the layout has a container3 view and the list has
            // three or more entries.
            if (findViewById<View>(R.id.container3) != null && gameList.size >= 3) {

                Picasso.with(this).load(gameList[2].pic)
                        .resize(AndroidUtils.dp(40f), AndroidUtils.dp(40f))
                        .transform(RoundTransform())
                        .into(findViewById<ImageView>(R.id.gameIcon3))

                findViewById<TextView>(R.id.gameName3).text = gameList[2].game
                findViewById<TextView>(R.id.gameSize3).text = "${gameList[2].downloadCount}人下载    ${gameList[2].size}M"
                findViewById<TextView>(R.id.gameContent3).text = gameList[2].instru
                findViewById<TextView>(R.id.gameDownload3).visibility = View.VISIBLE

                downloadProxy.attach(DownloadHolder(gameList[2], findViewById<TextView>(R.id.gameSize3),
                        findViewById<TextView>(R.id.gameContent3), findViewById<TextView>(R.id.gameDownload3)))
            }

            // Registers after attaching, then syncs, so the new holders receive the current
            // download state right away.
            DownloadManager.getInstance().controller.register(downloadProxy)
            downloadProxy.sync()
        }
    }

    /**
     * Links one recommended game to its size, progress and button views. It derives the apk path,
     * url, package key and version code, then maps DownloadManager messages to button colour,
     * label and click action.
     */
    inner class DownloadHolder(game:BeanCenter.GameBean,
                               sizeView:TextView,
                               progressView:TextView,
                               downloadView:TextView) : IDownloadKeyObserver {
        var mDownloadFile: String? = null
        var mDownloadUrl: String? = null
        var mVersionCode: Int = 0
        var mKey: String? = null
        val game = game
        val sizeView = sizeView
        val progressView = progressView
        val downloadView = downloadView
        /**
         * Indexed directly by the state value in setState, so states must fall within 0 to 7 for
         * the eight entries.
         */
        private val stateColors = intArrayOf(R.color.bg_download_download, R.color.bg_download_pause,
            R.color.bg_download_resume, R.color.bg_download_install, R.color.bg_download_open,
            R.color.bg_download_update, R.color.bg_download_failed, R.color.bg_download_pause)
        var mMessage: DownloadMsg? = null

        override fun key(): String? {
            return mKey
        }

        init {
            // The file name is the last path segment of the game name; for example, a name of
            // "x/y" gives <download path>y.apk.
            mDownloadFile = DownloadManager.getDownloadPath() + apkBaseName(game.game) + ".apk"
            mDownloadUrl = game.downurl
            // The package name doubles as the download key, and onPublish and processDownload use
            // it to look up status.
            mKey = game.initPackage
            // The version must be a decimal integer string; anything else makes this constructor
            // throw.
            mVersionCode = Integer.parseInt(game.version)

            downloadView.setOnClickListener {
                processDownload()
            }
        }

        /**
         * A null name becomes the text "null" through toString before File.name takes the last
         * segment.
         */
        private fun apkBaseName(name: String?): String = File(name.toString()).name

        /**
         * Keeps the latest message so later clicks in processDownload judge status from the same
         * data shown on screen.
         */
        override fun onPublish(msg: DownloadMsg?) {
            mMessage = msg

            val state = CenterDownloadHelper.getDownloadApkStatus(mMessage, mDownloadFile, key(), mVersionCode)

            setState(state)

            when (state) {
                // percent is a 0–1 fraction; for example, 0.456 is shown as "45.6%" followed by
                // the current/total sizes.
                CenterDownloadHelper.APK_DOWNLOADING -> progressView.text = "${String.format("%4.1f", mMessage!!.percent * 100)}%    ${CenterDownloadHelper.formatSize(mMessage!!.current)}/${CenterDownloadHelper.formatSize(mMessage!!.total)}"
                CenterDownloadHelper.APK_DOWNLOAD_PAUSE -> progressView.text = "已暂停    ${CenterDownloadHelper.formatSize(mMessage!!.current)}/${CenterDownloadHelper.formatSize(mMessage!!.total)}"
                CenterDownloadHelper.APK_DOWNLOAD_WAIT -> progressView.text = "${String.format("%4.1f", mMessage!!.percent * 100)}%"
                else -> {

                }
            }
        }

        /**
         * Colours the button's GradientDrawable background and sets its label; a state outside 0–7
         * throws on the array lookup before the label is set.
         */
        fun setState(state: Int) {
            (downloadView.background as GradientDrawable).setColor(resources.getColor(stateColors[state]))
            when (state) {
                CenterDownloadHelper.APK_NEED_DOWNLOAD -> downloadView.text = "下载"
                CenterDownloadHelper.APK_DOWNLOADING -> downloadView.text = "暂停"
                CenterDownloadHelper.APK_DOWNLOAD_PAUSE -> downloadView.text = "继续"
                CenterDownloadHelper.APK_NEED_INSTALL -> downloadView.text = "安装"
                CenterDownloadHelper.APK_INSTALLED -> downloadView.text = "打开"
                CenterDownloadHelper.APK_NEED_UPDATE -> downloadView.text = "更新"
                CenterDownloadHelper.APK_DOWNLOAD_ERROR -> downloadView.text = "重试"
                CenterDownloadHelper.APK_DOWNLOAD_WAIT -> downloadView.text = "暂停"
                else -> {

                }
            }
        }

        /**
         * Returns null if building the file Uri throws, and the exception is printed.
         */
        override fun downloadFileURI() : Uri? {
            var uri: Uri? = null
            try {
                uri = Uri.fromFile(File(mDownloadFile))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            return uri
        }

        override fun downloadURI(): Uri? = Uri.parse(mDownloadUrl)

        /**
         * Re-evaluates the status at click time and picks the action; the states that start or
         * resume network work are gated by checkState's continue callback.
         */
        fun processDownload() {
            when (CenterDownloadHelper.getDownloadApkStatus(mMessage, mDownloadFile, key(), mVersionCode)) {
                CenterDownloadHelper.APK_NEED_DOWNLOAD -> {//下载
                    // The request is queued only if checkState calls onContinue.
                    CenterDownloadHelper.checkState(this@CenterActivity, object:CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            val request = Request(key(), downloadURI(), downloadFileURI())
                                    .setTitle(game.game)
                                    .setAllowedOverRoaming(true)
                                    .setNotificationVisibility(2)
                            DownloadManager.getInstance().enqueue(request)
                        }
                    })
                }
                // A tap while downloading pauses by key; the next tap sees the paused state and
                // resumes after the checkState gate.
                CenterDownloadHelper.APK_DOWNLOADING -> DownloadManager.getInstance().pause(key())
                CenterDownloadHelper.APK_DOWNLOAD_PAUSE -> {
                    CenterDownloadHelper.checkState(this@CenterActivity, object:CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            DownloadManager.getInstance().resume(key())
                        }
                    })
                }
                CenterDownloadHelper.APK_NEED_INSTALL -> {//安装
                    CenterDownloadHelper.install(this@CenterActivity, mDownloadFile)
                }
                CenterDownloadHelper.APK_INSTALLED -> {
                    CenterDownloadHelper.open(this@CenterActivity, key())
                }
                // Removes the old record for this key before queueing a fresh request, so the new
                // download does not reuse the previous entry.
                CenterDownloadHelper.APK_NEED_UPDATE -> {
                    CenterDownloadHelper.checkState(this@CenterActivity, object:CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            DownloadManager.getInstance().remove(key())
                            val request = Request(key(), downloadURI(), downloadFileURI())
                                    .setTitle(game.game)
                                    .setAllowedOverRoaming(true)
                                    .setNotificationVisibility(2)
                            DownloadManager.getInstance().enqueue(request)
                        }
                    })
                }
                // Retries the same way as an update: remove the failed record, then queue a new
                // request.
                CenterDownloadHelper.APK_DOWNLOAD_ERROR -> {
                    CenterDownloadHelper.checkState(this@CenterActivity, object:CenterDownloadHelper.OnContinueListener {
                        override fun onContinue() {
                            DownloadManager.getInstance().remove(key())
                            val request = Request(key(), downloadURI(), downloadFileURI())
                                    .setTitle(game.game)
                                    .setAllowedOverRoaming(true)
                                    .setNotificationVisibility(2)
                            DownloadManager.getInstance().enqueue(request)
                        }
                    })
                }
                // A queued download is paused like an active one, matching the pause label
                // setState gives this state.
                CenterDownloadHelper.APK_DOWNLOAD_WAIT -> DownloadManager.getInstance().pause(key())
                else -> {

                }
            }
        }
    }
}
