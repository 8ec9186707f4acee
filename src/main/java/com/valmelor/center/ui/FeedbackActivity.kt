/*
 * Collects a feedback report, sends it through the SDK's Retrofit service, and closes when the
 * server accepts it. onCreate fills the game label, the username and the role and server fields
 * from YDelegateSdk. It also sets up a drop-down of five categories; picking one stores a 1-based
 * index in the questionType view's tag. A KeyBoard binding resizes the form container and hides
 * the drop-down. submitFeedback checks the inputs, shows a loading dialog, runs the request on the
 * io scheduler and handles the reply on the main thread. Every handler that opens or closes
 * feedListLayout keeps the showList arrow at 270 when open and 90 when closed.
 */
package com.valmelor.center.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ListView
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.host.keyboard.KeyBoard
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanCode
import com.valmelor.realsdk.http.bean.BeanUser
import valmelor.mobile.framework.dialog.LoadingDialog
import valmelor.mobile.framework.utils.AndroidUtils
import valmelor.mobile.library.util.StatusBarCompat
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity

class FeedbackActivity : RxActivity() {
    /**
     * Created in onCreate and released in onDestroy through unbind.
     */
    private var keyBoard: KeyBoard? = null
    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_feedback)
        StatusBarCompat.createStatusBar(this)
        var contentView = findViewById<View>(android.R.id.content)
        // 0xfff1f1f1 is larger than Int.MAX_VALUE, so Kotlin types it as Long; toInt keeps the bit
        // pattern, which yields an opaque ARGB color.
        contentView?.setBackgroundColor(0xfff1f1f1.toInt())
        // Both listeners passed to bind do the same thing: they hide the category list and set
        // feedbackContainer's height to the reported value, and requestLayout applies the change.
        keyBoard = KeyBoard.bind(this, object : KeyBoard.KeyboardListener {
            override fun onHeightChanged(height: Int) {
                findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.feedbackContainer).layoutParams.height = height
                findViewById<FrameLayout>(R.id.feedbackContainer).requestLayout()
            }
        }, object : KeyBoard.KeyboardListener {
            override fun onHeightChanged(height: Int) {
                findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.feedbackContainer).layoutParams.height = height
                findViewById<FrameLayout>(R.id.feedbackContainer).requestLayout()
            }
        })
        findViewById<TextView>(R.id.titleView).setText("意见反馈")
        findViewById<ImageView>(R.id.backToLast).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                finish()
            }
        })
        findViewById<View>(R.id.questionType).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                // The arrow is set from the visibility before the toggle. An open list gets 90 and
                // is then hidden; a closed list gets 270 and is then shown.
                if (findViewById<FrameLayout>(R.id.feedListLayout).visibility == View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90F
                } else {
                    findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 270F
                }
                findViewById<FrameLayout>(R.id.feedListLayout).visibility = if (findViewById<FrameLayout>(R.id.feedListLayout).visibility == View.VISIBLE) View.GONE else View.VISIBLE
            }
        })
        // A touch anywhere on the form closes an open list. Returning false lets the ScrollView
        // still receive the event and scroll.
        findViewById<ScrollView>(R.id.scrollView).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(p0: View?, p1: MotionEvent?): Boolean {
                if (findViewById<FrameLayout>(R.id.feedListLayout).visibility == View.VISIBLE) {
                    findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE;
                    findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90F
                }
                return false
            }
        })

        // Tapping the backdrop around the list closes it and resets the arrow.
        findViewById<FrameLayout>(R.id.feedListLayout).setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE;
                findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90F
            }
        })

        initFeedList()
        // Requires the delegate to hold a BeanUser.DataBean under "userinfo"; a missing value or
        // another type makes this cast throw.
        var userInfo = YDelegateSdk.delegate().get("userinfo") as BeanUser.DataBean
        findViewById<TextView>(R.id.gameName).setText(AndroidUtils.getLabel())
        findViewById<TextView>(R.id.valmelorUid).setText(userInfo?.username)
        // These fields are editable and prefilled, so the user can change them; submitFeedback
        // reads the edited text rather than the SDK values.
        findViewById<EditText>(R.id.roleName).setText(YDelegateSdk.delegate().extra().roleName)
        findViewById<EditText>(R.id.roleLevel).setText(YDelegateSdk.delegate().extra().roleLevel)
        findViewById<EditText>(R.id.serverName).setText(YDelegateSdk.delegate().extra().serverName)
        // Unlike the contact screen, dialing here leaves the form open.
        findViewById<TextView>(R.id.connectMobile).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                try {
                    val dail_intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:00000000000"))
                    startActivity(dail_intent)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })

        findViewById<Button>(R.id.submitQuestion).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                submitFeedback()
            }
        })
    }

    private fun initFeedList() {
        // The order of this list defines the category codes sent to the server, so reordering it
        // changes what each code means.
        var data: ArrayList<String> = arrayListOf("充值问题", "账号申诉", "游戏BUG", "投诉建议", "其他问题")
        findViewById<ListView>(R.id.feedListView).adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return data.size
            }

            override fun getItem(position: Int): Any {
                return data.get(position)
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            // A row is inflated only when convertView is null. The click listener is replaced on
            // every bind, so a reused row reports its current position.
            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                var item = convertView
                if (item == null) {
                    item = LayoutInflater.from(parent!!.context).inflate(R.layout.holder_feed_item, null)
                }
                var feedType = item!!.findViewById<TextView>(R.id.feedType)
                feedType.setText(data.get(position))
                item?.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // The tag stores position + 1, so the first label is sent as "1" and the
                        // third as "3". A non-null tag is what submitFeedback checks to decide
                        // that a category was chosen.
                        findViewById<TextView>(R.id.questionType).tag = position + 1
                        findViewById<TextView>(R.id.questionType).text = data.get(position)
                        findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE;
                        findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90F
                    }
                });
                return item!!
            }
        }
    }

    private fun submitFeedback() {
        // Checks run in this order (category, contact, description), and the first one that fails
        // shows a toast and returns.
        if (findViewById<TextView>(R.id.questionType).tag == null) {
            Toast.makeText(Systems.getContext(), "请选择反馈类型", Toast.LENGTH_SHORT).show()
            return;
        }
        var connectTypeInput = findViewById<EditText>(R.id.connectType).text.toString()
        // Whitespace-only input counts as empty.
        if (connectTypeInput.trim().length == 0) {
            Toast.makeText(Systems.getContext(), "请输入联系方式", Toast.LENGTH_SHORT).show()
            return;
        }
        var contentInput = findViewById<EditText>(R.id.questionInfo).text.toString()
        if (contentInput.trim().length == 0) {
            Toast.makeText(Systems.getContext(), "请输入问题描述", Toast.LENGTH_SHORT).show()
            return;
        }

        // The dialog is shown before the request starts and is dismissed in both the success
        // consumer and the error consumer.
        var progressDialog: LoadingDialog = LoadingDialog().setMessage("与服务器\n通讯中");
        progressDialog.show(this)
        var sdk = YDelegateSdk.delegate().getRetrofit();

        // The tag is only ever set by the list click, as an Int, and the null case has already
        // returned above.
        var feedType = (findViewById<TextView>(R.id.questionType).tag as Int).toString()
        var roleName = findViewById<EditText>(R.id.roleName).text.toString().trim()
        var roleLevel = findViewById<EditText>(R.id.roleLevel).text.toString().trim()
        var serverName = findViewById<EditText>(R.id.serverName).text.toString().trim()
        var connectType = findViewById<EditText>(R.id.connectType).text.toString().trim()
        // The values sent are trimmed copies of the field text; the fields themselves are left
        // unchanged.
        var content = findViewById<EditText>(R.id.questionInfo).text.toString().trim()

        // The request runs on the io scheduler, and results are observed on the main thread so the
        // toasts and dialog calls touch the UI there. bindUntilEvent disposes the stream on
        // DESTROY, so neither consumer runs after that.
        sdk.feedBack(feedType, roleName, roleLevel, serverName, connectType, content)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(object : Consumer<BeanCode> {
                    override fun accept(reply: BeanCode?) {
                        progressDialog.dismiss();
                        // Only a non-null reply with result 0 counts as success. A null reply
                        // shows the failure text with "null" appended, because string
                        // concatenation renders a null reply?.error that way.
                        if (reply != null && reply.result == 0) {
                            Toast.makeText(Systems.getContext(), "反馈成功", Toast.LENGTH_SHORT).show()
                            // After success, the code tries to open the mqq chat. If that fails,
                            // the trace is printed and finish() still runs.
                            try {
                                val url = "mqq://im/chat?chat_type=crm&uin=000000000"
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                                startActivity(intent)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            finish()
                        } else {
                            Toast.makeText(Systems.getContext(), "反馈失败:" + reply?.error, Toast.LENGTH_SHORT).show()
                        }
                    }
                }, object : Consumer<Throwable> {
                    // Network and parsing errors arrive here. The form stays open with its input
                    // kept, so the user can submit again.
                    override fun accept(throwable: Throwable?) {
                        progressDialog.dismiss()
                        Toast.makeText(Systems.getContext(), "反馈失败:" + throwable?.message, Toast.LENGTH_SHORT).show()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the keyboard binding made in onCreate; the safe call covers the case where it
        // was never assigned.
        keyBoard?.unbind()
    }
}
