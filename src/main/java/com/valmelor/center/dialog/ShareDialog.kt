/*
 * Presents a share sheet that spans the full screen width and is pinned to the bottom of the
 * screen. It recolours four of its five buttons and wires each one to a ShareHelper call. Every
 * button passes the host activity to its share method and then closes the sheet. No data is passed
 * in; the dialog only routes taps.
 */
package com.valmelor.center.dialog

import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.valmelor.center.R
import com.valmelor.center.util.ShareHelper

import kotlinx.android.synthetic.main.dialog_share.*

import valmelor.mobile.framework.dialog.BaseDialog

class ShareDialog : BaseDialog() {

    /**
     * Tints the first child's background, which must be a GradientDrawable. A missing child or a
     * cast failure is caught and printed, leaving the layout colour in place.
     */
    fun changeColor(parent:ViewGroup,color:Int) {
        try {
            val background = parent.getChildAt(0).background
            (background as GradientDrawable).setColor(color)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No title bar, built on the Holo light minimum-width dialog theme.
        setStyle(STYLE_NO_TITLE, android.R.style.Theme_Holo_Light_Dialog_MinWidth)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        // The null parent drops the root's XML layout params, so onStart sets the window size.
        return inflater!!.inflate(R.layout.dialog_share, null)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun onStart() {
        super.onStart()
        // Skips the window setup if the Dialog or its Window is not available yet.
        val dialog: Dialog = dialog ?: return
        val window = dialog.window ?: return
        dialog.setCancelable(true)
        dialog.setCanceledOnTouchOutside(true)
        // The width comes from screenWidth() rather than a fraction of it, so the sheet spans edge
        // to edge.
        window.setLayout(screenWidth(), ViewGroup.LayoutParams.WRAP_CONTENT)
        window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // BOTTOM anchors the sheet to the lower edge. LEFT aligns it horizontally, which matters
        // only if it is narrower than the screen.
        window.setGravity(Gravity.BOTTOM or Gravity.LEFT)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // share1 is not recoloured and keeps the background from the layout file.
        changeColor(share2, 0xFF14C99E.toInt())
        changeColor(share3, 0xFFF56868.toInt())
        changeColor(share4, 0xFFEEBA2D.toInt())
        changeColor(share5, 0xFF12B7F5.toInt())
        // Each listener starts its share through ShareHelper with the host activity, then
        // dismisses the sheet.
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
}
