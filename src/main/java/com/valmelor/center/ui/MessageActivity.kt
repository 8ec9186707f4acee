/*
 * Runs the message center screen, where a ViewPager switches between an unread and a read message
 * fragment and a hidden web layout shows one message's content in a WebView. onCreate builds the
 * pager and tab labels, then setupWebView copies web assets to external storage and configures the
 * WebView. openMessage stores the content in pendingContent and loads the bundled message.html.
 * When that page finishes, the content is passed to its insert() function and pendingContent is
 * cleared. Back navigation hides an open message before it closes the activity, and
 * notifyDataSetChanged forwards new message data to both fragments.
 */
package com.valmelor.center.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.text.TextUtils
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.valmelor.center.R
import com.valmelor.center.fragment.ReadedFragment
import com.valmelor.center.fragment.UnreadFragment
import com.valmelor.realsdk.http.bean.BeanMessage
import com.valmelor.realsdk.http.bean.BeanMessageItem

import java.io.File
import java.io.FileOutputStream

import org.json.JSONObject

import valmelor.mobile.framework.widget.ChromiumView
import com.trello.rxlifecycle2.components.support.RxFragmentActivity

class MessageActivity : RxFragmentActivity() {

    /**
     * Index 0 holds the unread fragment and index 1 the read one. notifyDataSetChanged casts by
     * these positions, and the adapter swaps in restored instances.
     */
    private lateinit var fragments: ArrayList<Fragment>

    // Copies assets/web/<filename> into the XKSDK folder on external storage
    private fun copyWebAsset(filename: String) {
        try {
            // The folder is not created here. If it is missing, FileOutputStream throws and the
            // catch below only prints the stack trace.
            val filePath = Environment.getExternalStorageDirectory().absolutePath + File.separator + "XKSDK" + File.separator
            val file = File("$filePath$filename")
            // An existing file with that name is removed first, so the copy starts from an empty
            // file.
            if (file.exists() && file.isFile) {
                file.delete()
            }
            val os = FileOutputStream("$filePath$filename")
            val open = assets.open("web/$filename")
            var len: Int
            var buf = ByteArray(1024)
            len = open.read(buf)
            // Copies in 1024-byte chunks until read returns -1 at end of stream. For example, a
            // 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while (len > 0) {
                os.write(buf, 0, len)
                len = open.read(buf)
            }
            os.flush()
            open.close()
            os.close()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun finish() {
        super.finish()
        // Passing 0 for both animations turns off the transition when this activity closes.
        overridePendingTransition(0, 0)
    }

    /**
     * Both fragments receive the same data. Calling this before onCreate throws, because the
     * lateinit fragments list is not yet set.
     */
    fun notifyDataSetChanged(message: BeanMessage.DataBean?) {
        (fragments[0] as UnreadFragment).notifyDataSetChanged(message)
        (fragments[1] as ReadedFragment).notifyDataSetChanged(message)
    }

    override fun onBackPressed() {
        // While a message is shown, back reloads the WebView and hides the web layout instead of
        // leaving the activity.
        if (findViewById<LinearLayout>(R.id.webLayout).visibility == View.VISIBLE) {
            findViewById<ChromiumView>(R.id.webView).reload()
            findViewById<LinearLayout>(R.id.webLayout).visibility = View.GONE
        } else {
            finish()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_message)
        fragments = arrayListOf(UnreadFragment(), ReadedFragment())
        findViewById<ViewPager>(R.id.messagePager).adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment {
                return fragments[position]
            }

            override fun getCount(): Int {
                return fragments.size
            }

            // A recreated activity gets back the fragments that were restored, so they take the place
            // of the new ones in fragments.
            override fun instantiateItem(container: ViewGroup, position: Int): Any {
                return super.instantiateItem(container, position).also { fragments[position] = it as Fragment }
            }
        }
        findViewById<ImageView>(R.id.backToLast1).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.backToGame1).setOnClickListener {
            GlobalVar.finish = true
            finish()
        }

        // The web layout's own back arrow does the same as a system back press while a message is
        // open.
        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            findViewById<ChromiumView>(R.id.webView).reload()
            findViewById<LinearLayout>(R.id.webLayout).visibility = View.GONE
        }
        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            GlobalVar.finish = true
            finish()
        }

        findViewById<TextView>(R.id.titleView).text = "消息详情"

        // The tab labels only move the pager. Their enabled state is changed by onPageSelected
        // below.
        findViewById<TextView>(R.id.unreadLayout).setOnClickListener {
            findViewById<ViewPager>(R.id.messagePager).currentItem = 0
        }
        findViewById<TextView>(R.id.readedLayout).setOnClickListener {
            findViewById<ViewPager>(R.id.messagePager).currentItem = 1
        }


        findViewById<ViewPager>(R.id.messagePager).setOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrollStateChanged(position: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            override fun onPageSelected(position: Int) {
                // The label of the selected page is disabled and the other label is enabled. This
                // runs only on page changes, so the initial state comes from the layout.
                if (position == 0) {
                    findViewById<TextView>(R.id.unreadLayout).isEnabled = false
                    findViewById<TextView>(R.id.readedLayout).isEnabled = true
                } else {
                    findViewById<TextView>(R.id.unreadLayout).isEnabled = true
                    findViewById<TextView>(R.id.readedLayout).isEnabled = false
                }
            }
        })

        setupWebView()
    }

    /**
     * Holds content waiting for the page to load. An empty value means nothing is injected when a
     * page finishes.
     */
    private var pendingContent:String = ""

    fun openMessage(message: BeanMessageItem.DataBean?) {
        // The content is saved before the load starts, so onPageFinished can inject it once the
        // page is ready.
        pendingContent = message!!.content
        findViewById<LinearLayout>(R.id.webLayout).visibility = View.VISIBLE
        findViewById<ChromiumView>(R.id.webView).loadUrl("file:///android_asset/web/message.html")
    }

    /**
     * Looks up the WebView, so it must run after setContentView; onCreate calls it last.
     */
    fun setupWebView(){
        copyWebAsset("base.css")
        copyWebAsset("ic_dot.png")
        copyWebAsset("message.html")

        val webSettings = findViewById<ChromiumView>(R.id.webView).settings
        webSettings.javaScriptEnabled = true //允许javascript执行
        webSettings.javaScriptCanOpenWindowsAutomatically = true //允许js自动打开窗口
        webSettings.databaseEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.loadWithOverviewMode = true
        webSettings.useWideViewPort = true
        webSettings.builtInZoomControls = false
        webSettings.setAppCacheEnabled(true)
        webSettings.allowFileAccess = true
        webSettings.setSupportZoom(false)
        webSettings.cacheMode = WebSettings.LOAD_DEFAULT
        webSettings.defaultTextEncodingName = "gbk"
        findViewById<ChromiumView>(R.id.webView).webChromeClient = object : WebChromeClient() {

        }
        findViewById<ChromiumView>(R.id.webView).webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Skipped when nothing is pending. For example, a reload from back navigation
                // finishes with pendingContent already empty and injects nothing.
                if (!TextUtils.isEmpty(pendingContent)) {
                    // JSONObject.quote escapes quotes and newlines, so content a"b reaches
                    // insert() as the literal "a\"b"; % is escaped as %25, since the WebView
                    // percent-decodes a javascript: URL before running it.
                    if (url!!.startsWith("file")) {
                        Log.e("KySdk", "')")
                        // Pass the message content to the page as a quoted JS string literal
                        findViewById<ChromiumView>(R.id.webView).loadUrl("javascript:insert(${JSONObject.quote(pendingContent).replace("%", "%25")})")
                        // Cleared so that later page loads do not inject the same content again.
                        pendingContent = ""
                    }
                }
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A URL with any scheme other than http or https is handed to the system as an
                // ACTION_VIEW intent, and true keeps the WebView from loading it. If starting the
                // intent throws, the error is only printed. http and https URLs return false, so
                // the WebView loads them itself.
                if (!url!!.startsWith("http:") && !url.startsWith("https:") ) {
                    try {
                        val intent = Intent(Intent.ACTION_VIEW,Uri.parse(url))
                        startActivity(intent)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    return true
                }
                return false
            }
        }


    }

}
