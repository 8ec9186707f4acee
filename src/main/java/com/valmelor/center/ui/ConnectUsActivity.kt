package com.valmelor.center.ui

import android.app.Activity
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.didi.virtualapk.Systems
import com.valmelor.center.R

class ConnectUsActivity : Activity() {
    /**
     * Every way of closing this screen passes through here, including back presses and row taps,
     * so passing 0, 0 right after super.finish() removes the exit animation each time.
     */
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Back calls the overridden finish, so it also closes without animation.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Scans the installed package list and stops at the first entry named com.tencent.mm. An empty
     * list returns false.
     */
    fun isWeixinAvilible(): Boolean {
        var installed = false
        val packageManager = packageManager
        val pinfo = packageManager.getInstalledPackages(0)
        var i = 0
        val l = pinfo.size
        while (i < l) {
            if (pinfo[i].packageName == "com.tencent.mm") {
                installed = true
                break
            }
            i++
        }
        return installed
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_connect_us)
        findViewById<LinearLayout>(R.id.connect1).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    val dail_intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:00000000000"))
                    // If startActivity throws, control jumps to the catch before finish(), so the
                    // screen stays open.
                    startActivity(dail_intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        findViewById<LinearLayout>(R.id.connect2).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    val url = "mqq://im/chat?chat_type=crm&uin=000000000"
                    // If no installed app handles the mqq scheme, startActivity throws, the catch
                    // prints the trace, and this screen is not closed.
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(intent)
                    finish()
                } catch (e: Exception) {
                    e.printStackTrace()
                }

            }
        })
        findViewById<LinearLayout>(R.id.connect3).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // When the package is missing, the tap does nothing: no copy, no toast and no
                // launch.
                var install = isWeixinAvilible()
                try {
                    if (install) {
                        val cmb = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // The "wechat" extra is read from the activity's launch intent, and a
                        // fixed default is used when the extra is null or empty.
                        cmb.text = (if (TextUtils.isEmpty(intent.getStringExtra("wechat"))) "example_account" else intent.getStringExtra("wechat"))
                        Toast.makeText(Systems.getContext(), "公众号已复制到剪切板", Toast.LENGTH_SHORT).show()
                        // This local val shadows the activity's intent property from here to the
                        // end of the block.
                        val intent = Intent()
                        val cmp = ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI")
                        intent.action = Intent.ACTION_MAIN
                        intent.addCategory(Intent.CATEGORY_LAUNCHER)
                        // FLAG_ACTIVITY_NEW_TASK starts the target activity in its own task
                        // instead of on top of this one.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        intent.component = cmp
                        startActivity(intent)
                        finish()
                    }
                } catch (e: Exception) {

                }
            }
        })
        findViewById<LinearLayout>(R.id.connect4).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                startActivity(Intent(this@ConnectUsActivity, FeedbackActivity::class.java))
                finish()
            }
        })
        findViewById<TextView>(R.id.backToGame).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // Unlike backToLast, this sets the shared GlobalVar.finish flag before closing.
                GlobalVar.finish = true
                finish()
            }
        })
        findViewById<ImageView>(R.id.backToLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        findViewById<TextView>(R.id.titleView).setText("问题反馈")
        var title = intent.getStringExtra("title");
        var wechat = intent.getStringExtra("wechat");
        // The "title:wechat" label replaces the layout's connectWechat text only when both extras
        // are non-empty; otherwise the layout's own text stays.
        if (!TextUtils.isEmpty(title) && !TextUtils.isEmpty(wechat)) {
            var connect = findViewById<TextView>(R.id.connectWechat)
            connect.setText("${title}:${wechat}")
        }
    }
}
