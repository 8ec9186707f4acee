/*
 * Collects a complaint made of a type picked from a drop-down list, a contact, a description and
 * up to three gallery photos, then uploads it through the YDelegateSdk retrofit service. The
 * chosen type is kept as the tag of the questionType view, and the picked photo URIs live in
 * mPhotos, which the grid Adapter, onActivityResult and submit all share. Tapping an empty grid
 * cell calls openAlbum, and the gallery result comes back through onActivityResult, which appends
 * the URI and redraws the grid. submit checks the fields, turns the URIs into files on an IO
 * thread and packs them with createMap. It then calls the image or no-image upload depending on
 * whether any parts were produced.
 */
package com.valmelor.center.ui

import android.app.Activity
import android.graphics.Bitmap
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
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
import com.valmelor.center.luban.Luban
import com.valmelor.center.picasso.RoundTransform
import com.valmelor.center.widget.ComplaintImageView
import com.valmelor.host.keyboard.KeyBoard
import com.squareup.picasso.Picasso
import com.valmelor.realsdk.YDelegateSdk
import com.valmelor.realsdk.http.bean.BeanUser

import java.io.File

import valmelor.mobile.framework.utils.AndroidUtils
import valmelor.mobile.library.util.StatusBarCompat
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.trello.rxlifecycle2.android.ActivityEvent
import com.trello.rxlifecycle2.components.RxActivity
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView

class ComplaintActivity : RxActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.act_complaint)
        StatusBarCompat.createStatusBar(this)
        findViewById<View>(android.R.id.content)?.setBackgroundColor(0xFFF1F1F1.toInt())

        // Both callbacks given to KeyBoard.bind do the same work: hide the type list and set
        // feedbackContainer's height to the Int they receive. requestLayout is needed for the new
        // height to be measured.
        keyBoard = KeyBoard.bind(this, {
            findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
            findViewById<FrameLayout>(R.id.feedbackContainer).layoutParams.height = it
            findViewById<FrameLayout>(R.id.feedbackContainer).requestLayout()
        }) {
            findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
            findViewById<FrameLayout>(R.id.feedbackContainer).layoutParams.height = it
            findViewById<FrameLayout>(R.id.feedbackContainer).requestLayout()
        }

        findViewById<ImageView>(R.id.backToLast).setOnClickListener {
            finish()
        }

        //显示或者隐藏问题列表
        val showListener = View.OnClickListener {

            // The arrow's rotation is chosen from the list's state before the toggle. A visible
            // list is about to close, so the arrow gets 90; a hidden one is about to open, so it
            // gets 270. Visibility is flipped only after that.
            if (findViewById<FrameLayout>(R.id.feedListLayout).visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90f
            } else {
                findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 270f
            }
            findViewById<FrameLayout>(R.id.feedListLayout).visibility = if (findViewById<FrameLayout>
                    (R.id.feedListLayout).visibility == View.VISIBLE) View.GONE else View.VISIBLE
        }

        // A tag of -1 means no type has been chosen, and submit rejects any tag below 1. Picking
        // an item in setupFeedType stores position + 1, so valid tags are 1 to 3.
        findViewById<TextView>(R.id.questionType).tag = -1

        findViewById<View>(R.id.questionType).setOnClickListener(showListener)

        findViewById<View>(R.id.showList).setOnClickListener(showListener)

        // Any touch on the scroll view closes an open type list and resets the arrow. Returning
        // false leaves the touch unconsumed, so the ScrollView still scrolls.
        findViewById<ScrollView>(R.id.scrollView).setOnTouchListener { _, _ ->
            if (findViewById<FrameLayout>(R.id.feedListLayout).visibility == View.VISIBLE) {
                findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
                findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90f
            }
            return@setOnTouchListener false
        }
        // A tap on the list overlay outside an item also closes the list.
        findViewById<FrameLayout>(R.id.feedListLayout).setOnClickListener {
            findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
            findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90f
        }
        setupFeedType()


        // The delegate's "userinfo" entry supplies the username shown in the UID field.
        val userInfo = YDelegateSdk.delegate()["userinfo"] as BeanUser.DataBean

        findViewById<TextView>(R.id.gameName).text = AndroidUtils.getLabel()
        findViewById<TextView>(R.id.valmelorUid).text = userInfo.username

        // Opens the dialer with a fixed number. Any exception, such as no app handling
        // ACTION_DIAL, is only printed.
        findViewById<TextView>(R.id.connectMobile).setOnClickListener {
            try {
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:01234567890"))
                startActivity(intent)

            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        findViewById<Button>(R.id.submitQuestion).setOnClickListener {
            submit()
        }

        setupRecyclerView()
    }

    /**
     * Assigned in onCreate and released in finish.
     */
    private var keyBoard: KeyBoard? = null


    /**
     * The checks run in order: type, then contact, then description. The first one that fails
     * shows a toast and returns before any network work starts. The button is disabled while the
     * request runs and is enabled again on every failure path. The activity closes only when the
     * server answers with result 0.
     */
    private fun submit() {

        val type = findViewById<TextView>(R.id.questionType).tag as Int

        if (type < 1) {
            Toast.makeText(Systems.getContext(), "请选择投诉类型", Toast.LENGTH_SHORT).show()
            return
        }

        val contact = findViewById<EditText>(R.id.connectType).text.toString()

        if (TextUtils.isEmpty(contact.trim())) {
            Toast.makeText(Systems.getContext(), "请输入联系方式", Toast.LENGTH_SHORT).show()
            return
        }

        val info = findViewById<EditText>(R.id.questionInfo).text.toString()

        if (TextUtils.isEmpty(info.trim())) {
            Toast.makeText(Systems.getContext(), "请输入投诉描述", Toast.LENGTH_SHORT).show()
            return
        }

        findViewById<Button>(R.id.submitQuestion).isEnabled = false
        // toList copies mPhotos, so photos added or removed during the upload do not change what
        // is sent. The map step runs on the IO scheduler, and bindUntilEvent(DESTROY) drops every
        // callback once the activity is destroyed.
        Flowable.just(mPhotos.toList()).observeOn(Schedulers.io()).map { uris->
            Luban.with(this@ComplaintActivity).loadFromUri(uris).get()
        }.observeOn(AndroidSchedulers.mainThread()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe({files ->
            Log.e("KySdk",files.size.toString())
            // createMap runs here on the main thread and can throw FileSizeLimiteException.
            // RxJava's lambda subscriber catches a throw from onNext and passes it to the error
            // handler below.
            val parts = createMap(files)
            // An empty array, meaning no photos were picked, selects the no-image endpoint.
            // Contact and description are read again from the fields at this point and trimmed.
            if(parts.isNotEmpty()) {
                YDelegateSdk.delegate().retrofit.uploadComplaint(parts,
                        type.toString(),
                        findViewById<EditText>(R.id.connectType).text.toString().trim(),
                        findViewById<EditText>(R.id.questionInfo).text.toString().trim()).observeOn(
                        AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe({
                    // A result of 0 counts as success; any other value shows the server's error
                    // text and allows a retry.
                    if(it.result == 0) {
                        Toast.makeText(Systems.getContext(), "投诉成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }else {
                        findViewById<Button>(R.id.submitQuestion).isEnabled = true
                        Toast.makeText(Systems.getContext(), it.error, Toast.LENGTH_SHORT).show()
                    }
                },{
                    // Transport or parsing errors land here, and the user gets a generic retry
                    // message.
                    it.printStackTrace()
                    findViewById<Button>(R.id.submitQuestion).isEnabled = true
                    Toast.makeText(Systems.getContext(), "投诉失败，请重试！", Toast.LENGTH_SHORT).show()
                })
            }else {
                YDelegateSdk.delegate().retrofit.uploadComplaintWithNoImage(
                        type.toString(),
                        findViewById<EditText>(R.id.connectType).text.toString().trim(),
                        findViewById<EditText>(R.id.questionInfo).text.toString().trim()).observeOn(
                        AndroidSchedulers.mainThread()).subscribeOn(Schedulers.io()).compose(bindUntilEvent(ActivityEvent.DESTROY)).subscribe({
                    if(it.result == 0) {
                        Toast.makeText(Systems.getContext(), "投诉成功", Toast.LENGTH_SHORT).show()
                        finish()
                    }else {
                        findViewById<Button>(R.id.submitQuestion).isEnabled = true
                        Toast.makeText(Systems.getContext(), it.error, Toast.LENGTH_SHORT).show()
                    }
                },{
                    it.printStackTrace()
                    findViewById<Button>(R.id.submitQuestion).isEnabled = true
                    Toast.makeText(Systems.getContext(), "投诉失败，请重试！", Toast.LENGTH_SHORT).show()
                })
            }
        },{
            // Handles errors from the compression step and from createMap. Only the size exception
            // gets its own message; anything else is printed and its message is shown.
            findViewById<Button>(R.id.submitQuestion).isEnabled = true
            when (it) {
                is FileSizeLimiteException -> {
                    Toast.makeText(Systems.getContext(), "每张图不能超过2M", Toast.LENGTH_SHORT).show()
                }
                else -> {
                    it.printStackTrace()
                    Toast.makeText(Systems.getContext(), "图片上传失败:"+it.message, Toast.LENGTH_SHORT).show()
                }
            }

        })

    }

    /**
     * Thrown by createMap when a file reaches 2 MiB.
     */
    class FileSizeLimiteException : Exception()


    @Suppress("UNCHECKED_CAST")
    fun createMap(files: List<File>?): Array<MultipartBody.Part> {
        if(files == null || files.isEmpty()){
            return emptyArray()
        }
        val result = arrayOfNulls<MultipartBody.Part>(files.size)
        files.forEachIndexed { index, file ->
            Log.e("KySdk",file.length().toString())
            if(file.length() >= 1024 * 1024 * 2) throw FileSizeLimiteException()
            val photoRequestBody = RequestBody.create(MediaType.parse("image/*"), file)
            val photo = MultipartBody.Part.createFormData("photos[]", "suggest.png", photoRequestBody)
            result[index] = photo
        }
        return result as Array<MultipartBody.Part>
    }

    /**
     * The keyboard binding is released before the activity finishes. overridePendingTransition(0,
     * 0) turns off the closing animation.
     */
    override fun finish() {
        keyBoard?.unbind()
        super.finish()
        overridePendingTransition(0, 0)
    }

    /**
     * Sends the back key through finish so the same cleanup runs.
     */
    override fun onBackPressed() {
        finish()
    }

    /**
     * Request code that openAlbum uses and onActivityResult matches.
     */
    val ALBUM_PHOTO = 65538
    val CUT_PHOTO = 65539
    /**
     * Holds the image view of the grid cell tapped most recently.
     */
    var mImageView: ImageView? = null


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only successful gallery picks that carry a result Intent are added.
        if (resultCode == Activity.RESULT_OK && requestCode == ALBUM_PHOTO && data != null) {
            addPhoto(data.data)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Adds no limit of its own; the grid offers an empty cell only while fewer than three photos
     * are held.
     */
    private fun addPhoto(uri: Uri) {
        mPhotos.add(uri)
        findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
    }

    /**
     * Photo order matches grid order: the photo at index i is drawn in cell i.
     */
    var mPhotos = arrayListOf<Uri>()

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.recyclerView).layoutManager = GridLayoutManager(this, 3)
        findViewById<RecyclerView>(R.id.recyclerView).adapter = Adapter()

    }

    /**
     * Always shows three cells. The cells before mPhotos.size show photos with a delete button,
     * the cell at mPhotos.size is the open "add" slot, and any later cells are masked. For
     * example, with one photo, cell 0 is the photo, cell 1 is the add slot and cell 2 is masked.
     */
    inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup?, viewType: Int): RecyclerView.ViewHolder {
            return object : RecyclerView.ViewHolder(LayoutInflater.from(this@ComplaintActivity)
                    .inflate(R.layout.holder_complaint, parent,false)) {
                init {
                    itemView.findViewById<View>(R.id.imageView).setOnClickListener {
                        this@ComplaintActivity.mImageView = it as ImageView
                        // Only a cell showing no drawable or the placeholder opens the gallery, so
                        // tapping a photo does nothing.
                        if (mImageView!!.drawable == null || mImageView!!.drawable is ComplaintImageView.BackgroundDrawable) {
                            openAlbum()
                        }
                    }

                    itemView.findViewById<View>(R.id.deleteView).setOnClickListener {
                        // The delete button's tag is its bound position. Because photos fill from
                        // cell 0, that position is also the photo's index in mPhotos.
                        mPhotos.removeAt(it.tag as Int)
                        this@ComplaintActivity.findViewById<RecyclerView>(R.id.recyclerView).adapter.notifyDataSetChanged()
                    }
                }
            }
        }

        override fun getItemCount(): Int {
            // Refreshes the counter, for example "(2/3)", whenever the RecyclerView asks for the
            // count, which includes each notifyDataSetChanged.
            this@ComplaintActivity.findViewById<TextView>(R.id.iconCount).text = "(${mPhotos.size}/3)"
            return 3
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder?, position: Int) {
            // Each cell is set to one third of the RecyclerView's width, to match the three-column
            // grid.
            holder?.itemView?.tag = position
            holder?.itemView?.run {
                layoutParams?.run {
                    width = this@ComplaintActivity.findViewById<RecyclerView>(R.id.recyclerView).width / 3
                }
            }
            val imageView = holder!!.itemView.findViewById<ImageView>(R.id.imageView)
            val deleteView = holder.itemView.findViewById<View>(R.id.deleteView)
            val maskView = holder.itemView.findViewById<View>(R.id.maskView)
            deleteView.tag = position

            // The branches below apply the three-cell layout for each photo count from 0 to 3.
            if (mPhotos.size == 0) {
                if (position == 0) {
                    imageView.setImageDrawable(ComplaintImageView.BackgroundDrawable())
                    deleteView.visibility = View.GONE
                    maskView.visibility = View.GONE
                } else {
                    imageView.setImageDrawable(ComplaintImageView.BackgroundDrawable())
                    deleteView.visibility = View.GONE
                    maskView.visibility = View.VISIBLE
                }
            } else if (mPhotos.size == 1) {
                if (position == 0) {
                    // Picasso resizes to the image view's current size, decodes in ARGB_4444 and
                    // crops with a rounded-corner transform.
                    Picasso.with(this@ComplaintActivity).load(mPhotos[position]).config(Bitmap.Config.ARGB_4444)
                            .resize(imageView.width,
                                    imageView.height)
                            .transform(RoundTransform(2)).centerCrop().into(imageView)
                    deleteView.visibility = View.VISIBLE
                    maskView.visibility = View.GONE
                } else if (position == 1) {
                    imageView.setImageDrawable(ComplaintImageView.BackgroundDrawable())
                    deleteView.visibility = View.GONE
                    maskView.visibility = View.GONE
                } else {
                    imageView.setImageDrawable(ComplaintImageView.BackgroundDrawable())
                    deleteView.visibility = View.GONE
                    maskView.visibility = View.VISIBLE
                }
            } else if (mPhotos.size == 2) {
                if (position <= 1) {
                    Picasso.with(this@ComplaintActivity).load(mPhotos[position]).config(Bitmap.Config.ARGB_4444)
                            .resize(imageView.width,
                                    imageView.height)
                            .transform(RoundTransform(2)).centerCrop().into(imageView)
                    deleteView.visibility = View.VISIBLE
                    maskView.visibility = View.GONE
                } else {
                    imageView.setImageDrawable(ComplaintImageView.BackgroundDrawable())
                    deleteView.visibility = View.GONE
                    maskView.visibility = View.GONE
                }
            } else if (mPhotos.size == 3) {
                // With three photos, positions 0 to 2 are all valid indices, so every cell shows a
                // photo.
                Picasso.with(this@ComplaintActivity).load(mPhotos[position]).config(Bitmap.Config.ARGB_4444)
                        .resize(imageView.width,
                                imageView.height)
                        .transform(RoundTransform(2)).centerCrop().into(imageView)
                deleteView.visibility = View.VISIBLE
                maskView.visibility = View.GONE
            }
        }

    }

    /**
     * Fills the drop-down with three fixed types. Choosing item i stores i + 1 as the type tag and
     * shows its label; for example, the third item gives tag 3, which is sent as "3".
     */
    private fun setupFeedType() {
        val feedsType = arrayListOf("投诉玩家", "投诉客服", "游戏建议")

        findViewById<ListView>(R.id.feedListView).adapter = object : BaseAdapter() {
            override fun getCount(): Int {
                return feedsType.size
            }

            override fun getItem(position: Int): Any {
                return feedsType[position]
            }

            override fun getItemId(position: Int): Long {
                return position.toLong()
            }

            override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
                // Row views are reused. The click listener is set again on every call, so the
                // position it captures always matches the row's current contents.
                val view = convertView ?: LayoutInflater.from(parent!!.context)
                        .inflate(R.layout.holder_feed_item,
                                null)
                view.findViewById<TextView>(R.id.feedType).text = feedsType[position]
                view.setOnClickListener {
                    findViewById<TextView>(R.id.questionType).tag = position + 1
                    findViewById<TextView>(R.id.questionType).text = feedsType[position]
                    findViewById<FrameLayout>(R.id.feedListLayout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.showList).getChildAt(0).rotation = 90f
                }
                return view
            }
        }
    }

    /**
     * Opens the gallery for a single image. The result comes back to onActivityResult under
     * ALBUM_PHOTO.
     */
    internal fun openAlbum() {
        val intent = Intent(Intent.ACTION_PICK, null)
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
        startActivityForResult(intent, ALBUM_PHOTO)
    }

}
