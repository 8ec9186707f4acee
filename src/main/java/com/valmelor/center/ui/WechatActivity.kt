/*
 * Screen where the user redeems a WeChat gift code and can save the shown QR code image. onCreate
 * wires every view: Picasso loads the QR image and sets qrCodeLoaded on success, which the save
 * button checks before saveQrCode writes the view's bitmap to external storage and the media
 * store. A TextWatcher cuts pasted text down to a ten-character letter-or-digit code, and submit
 * sends the trimmed field to the server through an Rx chain bound to the activity lifecycle. In
 * portrait mode a KeyBoard binding resizes the container, and onDestroy unbinds it.
 */
package com.valmelor.center.ui

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.center.util.DownloadUtil
import com.valmelor.host.keyboard.KeyBoard
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanCode

import java.io.File
import java.io.FileOutputStream

import valmelor.mobile.framework.configuration.Configuration
import valmelor.mobile.framework.dialog.LoadingDialog
import valmelor.mobile.framework.utils.AndroidUtils
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.support.RxFragmentActivity

class WechatActivity : RxFragmentActivity() {

    private val qrCodeUrl = "https://www.vendor.example/static/images/weixin.jpg"
    /**
     * Set only by Picasso's success callback, so after a load error the save button does nothing.
     */
    private var qrCodeLoaded = false

    /**
     * Bound only in portrait mode and otherwise null, which is why onDestroy uses a safe call.
     */
    private var keyBoard : KeyBoard? = null

    private fun saveQrCode() {
        val tempView = findViewById<ImageView>(R.id.qrCodeImage)
        // With the drawing cache on, drawingCache returns the view's rendered bitmap, i.e. the
        // 100dp-scaled image rather than the downloaded original.
        tempView.isDrawingCacheEnabled = true
        val qrCodeBitmap = tempView.drawingCache

        try {
            val path = "${getSdcardDir()}/xkgame/screen"
            val qrcodedir = File(path)
            val filePath = "$path/qrcode.png"
            val file = File(filePath)
            if (!qrcodedir.exists()) {
                qrcodedir.mkdirs()
            }
            if (!file.exists()) {
                file.createNewFile()
            }
            // Opening the stream truncates any earlier qrcode.png, so every save overwrites the
            // same file; PNG is lossless, so the quality value 90 is ignored.
            FileOutputStream(file).use { fos ->
                qrCodeBitmap.compress(Bitmap.CompressFormat.PNG, 90, fos)
                fos.flush()
            }

            //将二维码图片保存到系统相册
            MediaStore.Images.Media.insertImage(contentResolver, filePath, "示例平台", "示例平台微信公众号二维码")
            //通知系统相册刷新
            sendBroadcast(Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)))

            Toast.makeText(Systems.getContext(), "二维码保存成功!", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            // Any error from the directory, file, stream or media-store steps lands here, so the
            // user sees exactly one of the two toasts.
            e.printStackTrace()
            Toast.makeText(Systems.getContext(), "二维码保存失败!", Toast.LENGTH_SHORT).show()
        }

    }

    /**
     * Only plain ASCII letters count; accented or full-width letters return false.
     */
    private fun isAsciiLetter(ch: Char): Boolean {
        return ch in 'A'..'Z' || ch in 'a'..'z'
    }

    private fun isAsciiLetterOrDigit(ch: Char): Boolean {
        return isAsciiLetter(ch) || ch in '0'..'9'
    }

    /**
     * Returns the external storage root as a string, reading it only when the storage state equals
     * MEDIA_MOUNTED.
     */
    private fun getSdcardDir(): String {
        var sdDir: File? = null
        //判断sd卡是否存在
        val sdCardExist = Environment.getExternalStorageState() == Environment.MEDIA_MOUNTED
        if (sdCardExist) {
            sdDir = Environment.getExternalStorageDirectory()//获取根目录
        }

        return sdDir!!.toString()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.setContentView(R.layout.act_wechat)

        findViewById<TextView>(R.id.backToGame).setOnClickListener {
            // Sets the shared GlobalVar.finish flag before closing, which the back arrow below
            // does not do.
            GlobalVar.finish = true
            this.finish()
        }

        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            this.finish()
        }

        findViewById<TextView>(R.id.titleView).text = "免费元宝"

        // RGB_565 uses two bytes per pixel instead of four, and the image is resized to a 100dp
        // square to fit the view.
        Picasso.with(this).load(qrCodeUrl)
                .config(Bitmap.Config.RGB_565)
                .resize(AndroidUtils.dp(100f), AndroidUtils.dp(100f))
                .into(findViewById<ImageView>(R.id.qrCodeImage), object : Callback {
                    override fun onSuccess() {
                        qrCodeLoaded = true
                    }

                    override fun onError() {

                    }
                })

        findViewById<TextView>(R.id.downloadXiaoxin).setOnClickListener {
            DownloadUtil.downloadXiaoxin(this, "https://dl.vendor.example/helper.apk")
        }

        // Saving needs the loaded image in the view's drawing cache, so clicks before a successful
        // load are ignored.
        findViewById<Button>(R.id.saveQrCode).setOnClickListener {
            if (qrCodeLoaded) {
                saveQrCode()
            }
        }

        findViewById<TextView>(R.id.submitWechat).setOnClickListener {
            submitWechatCode()
        }

        findViewById<EditText>(R.id.wechatCodeEdit).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // The trim predicate drops spaces and control characters from both ends.
                val str = s.toString().trim { it <= ' ' }
                // Text of ten characters or fewer is left alone; after setText below the field
                // holds exactly ten, so the watcher call that setText triggers stops here.
                if (str.length > 10) {
                    val length = str.length - 1
                    var begin = 0
                    // Finds the index of the first ASCII letter; if there is none, begin stays 0
                    // and the window starts at the beginning.
                    run {
                        var i = 0
                        while (i <= length) {
                            val temp = str.toCharArray()[i]
                            if (isAsciiLetter(temp)) {
                                begin = i
                                break
                            }
                            i++
                        }
                    }
                    try {
                        // Example: "12ab34cd56ef78" has its first letter at index 2, giving
                        // "ab34cd56ef"; if fewer than ten characters follow begin, substring
                        // throws and the catch leaves the text as typed.
                        val resultStr = str.substring(begin, begin + 10)
                        var flag = true
                        run {
                            var index = 0
                            val length2 = resultStr.length - 1
                            while (index <= length2) {
                                val temp = resultStr.toCharArray()[index]
                                if (!isAsciiLetterOrDigit(temp)) {
                                    flag = false
                                    break
                                }
                                index++
                            }
                        }

                        // A window holding any character that is not an ASCII letter or digit is
                        // not written back.
                        if (flag) {
                            findViewById<EditText>(R.id.wechatCodeEdit).setText(resultStr)
                        }
                    } catch (e: Exception) {
                    }

                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

            }

        })

        if (Configuration.impl().isPortrait) {
            // Both listeners set the container height to the value they receive and request a new
            // layout.
            keyBoard = KeyBoard.bind(this, KeyBoard.KeyboardListener {
                findViewById<LinearLayout>(R.id.wechatContainer).layoutParams.height = it
                findViewById<LinearLayout>(R.id.wechatContainer).requestLayout()
            }, KeyBoard.KeyboardListener {
                findViewById<LinearLayout>(R.id.wechatContainer).layoutParams.height = it
                findViewById<LinearLayout>(R.id.wechatContainer).requestLayout()
            })
        }

    }

    private fun submitWechatCode() {
        val wechatCode = findViewById<EditText>(R.id.wechatCodeEdit).text.toString()

        // Blank or whitespace-only input shows a prompt and sends nothing.
        if (TextUtils.isEmpty(wechatCode.trim())) {
            Toast.makeText(Systems.getContext(), "请输入微信礼包码", Toast.LENGTH_SHORT).also { toast ->
                toast.show()
            }
            return
        }

        var loadingDialog = LoadingDialog().setMessage("与服务器\n通讯中")
        loadingDialog.show(this)

        // The field is read again and trimmed for the request, and bindUntilEvent disposes the
        // subscription on DESTROY so neither callback runs after the activity is gone.
        YDelegateSdk.delegate().retrofit
                .wechatFreeMoney(findViewById<EditText>(R.id.wechatCodeEdit).text.toString().trim())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .compose(bindUntilEvent(ActivityEvent.DESTROY))
                .subscribe(Consumer<BeanCode> {
                    loadingDialog.dismiss()
                    // A result of 0 means the exchange succeeded and closes the screen; any other
                    // value shows the server's error text.
                    if (it.result == 0) {
                        Toast.makeText(Systems.getContext(), "兑换成功", Toast.LENGTH_SHORT).also { toast ->
                            toast.show()
                        }
                        finish()
                    } else {
                        Toast.makeText(Systems.getContext(), "兑换失败:${it.error}", Toast.LENGTH_SHORT).also { toast ->
                            toast.show()
                        }
                    }
                }, Consumer<Throwable> {
                    // Network or parsing failures also dismiss the dialog, so it never stays on
                    // screen after a reply or error.
                    loadingDialog.dismiss()
                    Toast.makeText(Systems.getContext(), "兑换失败:${it.message}", Toast.LENGTH_SHORT).also { toast ->
                        toast.show()
                    }
                })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unbinds the keyboard listeners bound in portrait mode.
        keyBoard?.unbind()
    }

}
