/*
 * Lets the user set a profile picture from a camera shot or a gallery image, cropped by the system
 * crop activity to a 150x150 square. Each step is started with startActivityForResult, and
 * onActivityResult routes the result by request code: camera and album results go to cropping, and
 * the cropped bitmap is written to avatar.png in the external cache and uploaded. On a successful
 * upload, the returned URL is stored on the user object the SDK delegate holds under "userinfo",
 * and the activity closes.
 */
package com.valmelor.center.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.MediaStore
import android.text.TextUtils
import android.widget.TextView
import android.widget.Toast

import com.didi.virtualapk.Systems
import com.valmelor.center.R
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.UploadHelper
import com.valmelor.realsdk.http.bean.BeanUser

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import valmelor.mobile.framework.dialog.LoadingDialog
import valmelor.mobile.framework.permission.RxPermissions
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.functions.Consumer
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.components.RxActivity

class AvatarActivity : RxActivity() {

    /**
     * These codes link each startActivityForResult call to its branch in onActivityResult, so the
     * three values must stay distinct.
     */
    private val cameraRequestCode = 0x10001
    private val albumRequestCode = 0x10002
    private val cropRequestCode = 0x10003

    private fun startCamera() {
        // The same temp.png path is rebuilt in onActivityResult after capture, so the name must
        // match in both places; any earlier capture is deleted and an empty file is created for
        // the camera app to fill.
        val file = File(externalCacheDir.absolutePath, "temp.png")
        if (file.exists() && file.isFile) {
            file.delete()
        }
        file.createNewFile()
        val uri = Uri.fromFile(file)
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        // With EXTRA_OUTPUT set, the camera app writes the image to the file instead of returning
        // it in the result intent, which is why the camera branch reads the file and ignores data.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri)
        startActivityForResult(intent, cameraRequestCode)
    }

    private fun saveBitmap(bitmap: Bitmap) {
        // Each save replaces the previous avatar.png, so only the latest cropped image is
        // uploaded.
        val file = File(externalCacheDir.absolutePath, "avatar.png")
        if (file.exists() && file.isFile) {
            file.delete()
        }
        try {
            FileOutputStream(file).use { outStream ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 85, outStream)
                outStream.flush()
            }
            // The upload starts only after the stream is flushed and closed, so the whole file is
            // on disk. If an IOException is thrown, the stream is closed, nothing is uploaded and
            // a toast says so.
            uploadAvatar(file)
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(Systems.getContext(), "头像保存失败:${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    private fun cropImage(uri: Uri) {
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(uri, "image/*")
        intent.putExtra("crop", true)
        intent.putExtra("aspectX", 1)
        intent.putExtra("aspectY", 1)
        intent.putExtra("outputX", 150)
        intent.putExtra("outputY", 150)
        // return-data asks the crop activity to put the cropped bitmap in the result intent under
        // "data", which is the extra the crop branch reads.
        intent.putExtra("return-data", true)
        startActivityForResult(intent, cropRequestCode)

    }

    private fun uploadAvatar(file: File) {
        val dialog = LoadingDialog().setMessage("头像\n上传中")
        // Both subscribe callbacks dismiss this dialog first, so it closes whether the upload
        // succeeds, is rejected or fails.
        dialog.show(this)
        YDelegateSdk.delegate().retrofit.uploadAvatar(UploadHelper.uploadImage(file))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(Consumer {
                    dialog.dismiss()
                    // An upload counts as successful only if result is 0 and data.url is
                    // non-empty; a response with result 0 but an empty url still shows the failure
                    // toast with it.error.
                    if (it != null && it.result == 0 && it.data != null && !TextUtils.isEmpty(it.data?.url)) {
                        val info = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean
                        info?.photo = it.data?.url
                        Toast.makeText(Systems.getContext(), "头像上传成功", Toast.LENGTH_SHORT).show()
                        finish()
                    } else {
                        Toast.makeText(Systems.getContext(), "头像上传失败:${it.error}", Toast.LENGTH_SHORT).show()
                    }
                }, Consumer {
                    dialog.dismiss()
                    Toast.makeText(Systems.getContext(), "头像上传失败:${it.message}", Toast.LENGTH_SHORT).show()
                })
    }

    private fun pickFromAlbum() {
        // The picked image's content URI comes back as data.data and goes straight to cropping.
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, albumRequestCode)
    }

    override fun finish() {
        super.finish()
        // Passing 0, 0 turns off the closing animation; the back key and the close button both go
        // through this method.
        overridePendingTransition(0, 0)
    }

    fun getALBUM_PHOTO(): Int {
        return albumRequestCode
    }

    fun getCAMERA_PHOTO(): Int {
        return cameraRequestCode
    }

    fun getCUT_PHOTO(): Int {
        return cropRequestCode
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only RESULT_OK is handled, so a cancelled camera, album or crop step does nothing and
        // the user stays on this screen.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cameraRequestCode) {
                val uri = Uri.fromFile(File(externalCacheDir.absolutePath, "temp.png"))
                cropImage(uri)
            } else if (requestCode == albumRequestCode) {
                if (data != null) {
                    val uri = data.data
                    cropImage(uri)
                }
            } else if (requestCode == cropRequestCode) {
                // The bitmap is saved only when the crop result actually carries the "data" extra.
                if (data?.getParcelableExtra<Parcelable>("data") != null) {
                    val bitmap = data.getParcelableExtra<Parcelable>("data") as Bitmap
                    saveBitmap(bitmap)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onBackPressed() {
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_avatar)
        val openCamera = findViewById<TextView>(R.id.openCamera)
        openCamera.setOnClickListener {
            // The CAMERA permission is requested on every click, and the camera opens only when it
            // is granted; a denial leaves the screen unchanged.
            RxPermissions(this@AvatarActivity).requestEach(Manifest.permission.CAMERA).subscribe {
                if (it.granted) {
                    startCamera()
                } else if (it.shouldShowRequestPermissionRationale) {

                }
            }
        }
        val openAlbum = findViewById<TextView>(R.id.openAlbum)
        openAlbum.setOnClickListener {
            pickFromAlbum()
        }
        val closeWindow = findViewById<TextView>(R.id.closeWindow)
        closeWindow.setOnClickListener {
            finish()
        }
    }
}
