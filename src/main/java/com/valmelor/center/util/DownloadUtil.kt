/*
 * Both public entry points share one private path. It parses the url and waits for
 * CenterDownloadHelper.checkState to approve the network. It then queues a Request on the
 * downloader's singleton and shows a toast.
 */
package com.valmelor.center.util

import android.app.Activity
import android.net.Uri
import android.text.TextUtils
import android.widget.Toast
import com.valmelor.center.CenterDownloadHelper
import com.valmelor.downloader.DownloadManager
import com.valmelor.downloader.Request
import java.io.File

/**
 * Starts downloads in the SDK's downloader, keyed and saved by the url's file name: the
 * platform's client app and the game of a gift.
 */
object DownloadUtil {

    /**
     * Behaves exactly like downloadFile; both only forward to download.
     */
    fun downloadXiaoxin(activity: Activity, url: String?) {
        download(activity, url)
    }

    fun downloadFile(activity: Activity, url: String?) {
        download(activity, url)
    }

    /**
     * An empty url does nothing. Otherwise the network is checked first (mobile data asks, no
     * network only shows a toast). For example, "http://host/a/client.apk" is saved as
     * <download path>client.apk under the key "client.apk".
     */
    private fun download(activity: Activity, url: String?) {
        if (TextUtils.isEmpty(url)) {
            return
        }
        val fileName = Uri.parse(url).lastPathSegment
        CenterDownloadHelper.checkState(activity, object : CenterDownloadHelper.OnContinueListener {
            override fun onContinue() {
                // The path is joined by plain concatenation, so getDownloadPath must end with a
                // separator. Two urls with the same last segment share one key and one file.
                val file = File(DownloadManager.getDownloadPath() + fileName)
                DownloadManager.getInstance().enqueue(Request(fileName, Uri.parse(url), Uri.fromFile(file)))
                Toast.makeText(activity.applicationContext, "开始下载", Toast.LENGTH_SHORT).show()
            }
        })
    }
}
