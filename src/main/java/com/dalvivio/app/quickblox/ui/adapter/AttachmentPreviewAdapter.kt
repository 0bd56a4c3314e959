/*
 * The attachments picked for the next chat message: one small preview per file, each uploaded as soon as it is
 * added. Listeners hear when the count changes, when an upload fails (the file is dropped) and when one succeeds.
 */
package com.dalvivio.app.quickblox.ui.adapter

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.ThumbnailUtils
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import com.dalvivio.app.quickblox.models.AttachmentModel
import com.dalvivio.app.quickblox.utils.qb.callback.QbEntityCallbackTwoTypeWrapper
import com.dalvivio.app.utils.ResourceUtil
import com.quickblox.chat.model.QBAttachment
import com.quickblox.content.QBContent
import com.quickblox.content.model.QBFile
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException

class AttachmentPreviewAdapter(
    private val context: Context,
    private val countChangedListener: OnAttachmentCountChangedListener,
    private val uploadErrorListener: OnAttachmentUploadErrorListener,
    private val uploadSuccessListener: OnAttachmentUploadSuccessListener
) : BaseAdapter() {

    /** A picked file, with its attachment once uploaded. */
    private class Item(val model: AttachmentModel) {
        /**
         * This stays null while the upload runs and only the upload callback sets it. getView uses
         * it to pick the preview's alpha, and getUploadedAttachments uses it to choose what to
         * return.
         */
        var attachment: QBAttachment? = null
    }

    /**
     * The list keeps picking order. getView positions index into it, and since getItemId is the
     * position, ids shift when an earlier item is removed.
     */
    private val items = ArrayList<Item>()

    fun add(model: AttachmentModel) {
        val item = Item(model)
        items.add(item)
        // Listeners hear the new count before the upload starts, so the count includes files still
        // uploading.
        changed()
        upload(item)
    }

    /** Drops the preview of an uploaded attachment, e.g. once it was sent. */
    fun remove(attachment: QBAttachment) {
        // The attachment is matched by identity against the object built in upload, so an equal
        // but distinct QBAttachment, or an unknown one, removes nothing.
        items.firstOrNull { it.attachment === attachment }?.let { remove(it) }
    }

    /** The uploaded attachments, in the order they were picked. */
    fun getUploadedAttachments(): List<QBAttachment> = items.mapNotNull { it.attachment }

    override fun getCount(): Int = items.size

    override fun getItem(position: Int): AttachmentModel = items[position].model

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val item = items[position]
        val size = ResourceUtil.dpToPx(PREVIEW_SIZE_DP)
        // A passed ImageView is reused. A new one gets margins of size/8 on each side, which is
        // 8dp for the 64dp preview.
        val imageView = convertView as? ImageView ?: ImageView(context).apply {
            layoutParams = ViewGroup.MarginLayoutParams(size, size).apply { setMargins(size / 8, 0, size / 8, 0) }
            scaleType = ImageView.ScaleType.CENTER_CROP
            setBackgroundColor(Color.LTGRAY)
        }
        // The bitmap is decoded again on every getView call, on the calling thread.
        val preview = preview(item.model, size)
        if (preview != null) {
            imageView.setImageBitmap(preview)
        } else {
            // A null preview, for a file that cannot be decoded, falls back to a stock gallery or
            // play icon.
            imageView.setImageResource(if (item.model.isImage) android.R.drawable.ic_menu_gallery else android.R.drawable.ic_media_play)
        }
        // Faded until uploaded.
        imageView.alpha = if (item.attachment == null) 0.5f else 1f
        return imageView
    }

    private fun preview(model: AttachmentModel, size: Int): Bitmap? {
        val path = model.file.absolutePath
        if (!model.isImage) {
            return ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND)
        }
        val options = BitmapFactory.Options()
        // This pass only reads the image size into outWidth and outHeight, without allocating
        // pixels.
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(path, options)
        options.inJustDecodeBounds = false
        options.inSampleSize = 1
        // The sample size doubles while both halved sides stay at least size. For a 4000x3000
        // image and size 192px it goes 1, 2, 4, 8 and then stops, because 3000/16 = 187. That
        // decodes 500x375, which still fills the CENTER_CROP square. An unreadable file leaves the
        // sample size at 1.
        while (options.outWidth / (options.inSampleSize * 2) >= size && options.outHeight / (options.inSampleSize * 2) >= size) {
            options.inSampleSize *= 2
        }
        return BitmapFactory.decodeFile(path, options)
    }

    private fun upload(item: Item) {
        val callback = object : QBEntityCallback<QBAttachment> {
            override fun onSuccess(attachment: QBAttachment, bundle: Bundle?) {
                // If the item has already left the list, the result is dropped and no listener
                // hears of it.
                if (!items.contains(item)) return
                item.attachment = attachment
                // The count has not changed, so this only redraws the preview at full alpha,
                // without calling changed().
                notifyDataSetChanged()
                uploadSuccessListener.onSuccess()
            }

            override fun onError(e: QBResponseException) {
                // The count listener hears the smaller count before the error listener gets the
                // exception.
                remove(item)
                uploadErrorListener.onAttachmentUploadError(e)
            }
        }
        // The wrapper turns the uploaded QBFile into a QBAttachment and posts both success and
        // error to the main thread, so both callbacks touch items there.
        QBContent.uploadFileTask(item.model.file, true, null).performAsync(
            object : QbEntityCallbackTwoTypeWrapper<QBFile, QBAttachment>(callback) {
                override fun onSuccess(result: QBFile, bundle: Bundle?) {
                    // The attachment type follows the picked file's isImage flag.
                    val attachment = QBAttachment(if (item.model.isImage) QBAttachment.IMAGE_TYPE else QBAttachment.VIDEO_TYPE)
                    attachment.id = result.uid
                    attachment.url = result.publicUrl
                    attachment.name = result.name
                    attachment.contentType = result.contentType
                    onSuccessInMainThread(attachment, bundle)
                }
            })
    }

    private fun remove(item: Item) {
        items.remove(item)
        changed()
    }

    private fun changed() {
        notifyDataSetChanged()
        countChangedListener.onAttachmentCountChanged(items.size)
    }

    interface OnAttachmentCountChangedListener {
        fun onAttachmentCountChanged(count: Int)
    }

    interface OnAttachmentUploadErrorListener {
        fun onAttachmentUploadError(e: QBResponseException)
    }

    interface OnAttachmentUploadSuccessListener {
        fun onSuccess()
    }

    companion object {
        private const val PREVIEW_SIZE_DP = 64
    }
}
