/*
 * Shows the details of one gift or one gift card, picked by which of the two fields has been set
 * before the view is created. The card wins whenever it is non-null. onViewCreated fills in the
 * content and usage text. It shows either the download area or the claimed code, loads a rounded
 * icon, and wires the download, copy and share buttons. Those buttons, except copy, close the
 * dialog once their action starts.
 */
package com.valmelor.center.dialog

import android.app.Dialog
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valmelor.center.R
import com.valmelor.center.picasso.RoundTransform
import com.valmelor.center.util.DownloadUtil
import com.valmelor.center.util.ShareHelper
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.http.bean.BeanMyCard
import com.valmelor.realsdk.http.bean.BeanWelfare

import kotlinx.android.synthetic.main.dialog_gift.*

import valmelor.mobile.framework.dialog.BaseDialog
import valmelor.mobile.framework.extensions.toast
import valmelor.mobile.framework.utils.AndroidUtils

class GetGiftDialog : BaseDialog() {

    /**
     * When non-null, onViewCreated renders this card and ignores gift entirely.
     */
    private var card: BeanMyCard.DataBean? = null
    private var gift: BeanWelfare.DataBean.GiftBean? = null

    /**
     * Tints the background of the group's first child, which must be a GradientDrawable. If there
     * is no child or the cast fails, the exception is caught and printed, and the button keeps its
     * layout colour.
     */
    private fun changeColor(group: ViewGroup, color: Int) {
        try {
            val background = group.getChildAt(0).background
            (background as GradientDrawable).setColor(color)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No title bar. The Holo light minimum-width dialog theme is used as the base.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with a null parent, so the root's XML layout params are not applied. onStart
        // sizes the window instead.
        return inflater!!.inflate(R.layout.dialog_gift, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Bails out when no Dialog or Window exists yet, so the sizing below is skipped rather
        // than crashing.
        val dialog: Dialog = dialog ?: return
        val window = dialog.window ?: return
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The width is 90% of width(), for example 1080 becomes 972 px. The height wraps the
        // content.
        window.setLayout((width() * 0.9f).toInt(), ViewGroup.LayoutParams.WRAP_CONTENT)
        // A transparent window background lets the layout's own shape show without the theme's
        // frame.
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        window.setGravity(Gravity.CENTER)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The colours are ARGB literals. They need toInt() because 0xFF3FCF57 exceeds
        // Int.MAX_VALUE and so is typed as Long.
        changeColor(share1, 0xFF3FCF57.toInt())
        changeColor(share2, 0xFF14C99E.toInt())
        changeColor(share3, 0xFFF56868.toInt())
        changeColor(share4, 0xFFEEBA2D.toInt())
        changeColor(share5, 0xFF12B7F5.toInt())
        changeColor(share6, 0xFF3FCF57.toInt())

        //是否是领卡界面
        if (card == null) {
            // Safe calls mean a null gift leaves these fields with null text.
            giftInfo.text = gift?.content
            giftUseMethod.text = gift?.method
            if (TextUtils.isEmpty(gift?.haveGetGift)) {//没有领取礼包
                downloadLayout.visibility = View.VISIBLE
                giftCardLayout.visibility = View.GONE
            } else {
                // Only the code is filled here. Both layouts keep the visibility set in the layout
                // file.
                giftCardNo.text = gift?.haveGetGift
            }
            downloadButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    // Passes the host activity and the gift's download URL, then closes the
                    // dialog.
                    DownloadUtil.downloadFile(activity, gift?.downurl)
                    dismiss()
                }
            })
            // Writes the claimed code through ClipboardManager's text property, then shows a
            // confirmation toast. The dialog stays open.
            copyCardNo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text = gift?.haveGetGift
                    this@GetGiftDialog.toast("验证码复制成功")
                }
            })
            // Requires gift to be set when card is null, or the !! throws. ARGB_4444 stores 2
            // bytes per pixel instead of 4, and the image is resized to a 56dp square.
            Picasso.with(activity).load(gift!!.pic).config(Bitmap.Config.ARGB_4444).transform(RoundTransform(13)).resize(AndroidUtils.dp(56f), AndroidUtils.dp(56f)).into(gameIcon)
        } else {
            // Mirrors the gift branch field for field, reading from the card instead.
            giftInfo.text = card?.content
            giftUseMethod.text = card?.method
            if (TextUtils.isEmpty(card?.haveGetGift)) {//没有领取礼包
                downloadLayout.visibility = View.VISIBLE
                giftCardLayout.visibility = View.GONE
            } else {
                giftCardNo.text = card?.haveGetGift
            }
            downloadButton.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    DownloadUtil.downloadFile(activity, card?.downurl)
                    dismiss()
                }
            })
            copyCardNo.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View) {
                    (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).text = card?.haveGetGift
                    this@GetGiftDialog.toast("验证码复制成功")
                }
            })
            // card is known to be non-null in this branch, so the !! cannot throw here.
            Picasso.with(activity).load(card!!.pic).config(Bitmap.Config.ARGB_4444).transform(RoundTransform(13)).resize(AndroidUtils.dp(56f), AndroidUtils.dp(56f)).into(gameIcon)
        }
        // Each of the first five share buttons calls its ShareHelper method with the host
        // activity, then dismisses.
        share1.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                ShareHelper.wechatShare(activity)
                dismiss()
            }
        })
        share2.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ShareHelper.circleShare(activity)
                dismiss()
            }
        })
        share3.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ShareHelper.sinaShare(activity)
                dismiss()
            }
        })
        share4.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ShareHelper.qzoneShare(activity)
                dismiss()
            }
        })
        share5.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                ShareHelper.tencentShare(activity)
                dismiss()
            }
        })
    }

    /**
     * Must be called before the view is created, since onViewCreated reads the field only once. A
     * null value is accepted.
     */
    fun setGift(gift: BeanWelfare.DataBean.GiftBean?) {
        this.gift = gift
    }

    /**
     * Also must precede view creation. Setting a card switches the dialog to card mode regardless
     * of gift.
     */
    fun setGiftCard(card: BeanMyCard.DataBean) {
        this.card = card
    }
}
