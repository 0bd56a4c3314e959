package com.dalvivio.app.quickblox.utils.media

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.app.Fragment
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.webkit.MimeTypeMap
import com.dalvivio.app.quickblox.ui.constants.MimeType
import com.dalvivio.app.utils.StorageUtil
import java.io.File
import java.io.IOException

/**
 * Lets the user take a photo or choose one from the gallery, and hands the resulting file, tagged with the
 * request code, to the hosting activity's OnImagePickedListener. The intent is started by a headless fragment
 * added to the caller's child fragment manager, so its result comes back there with no forwarding by the
 * activity or the calling fragment.
 */
class ImagePickHelper {

    fun pickAnImage(fragment: Fragment, requestCode: Int) {
        AlertDialog.Builder(fragment.requireContext())
            .setItems(arrayOf("Take Photo", "Choose from Gallery")) { _, which ->
                // A photo is written straight into the cache folder; a gallery image is copied there later.
                val photoFile = if (which == 0) newCacheFile("jpg") else null
                val picker = PickerFragment()
                picker.arguments = Bundle().apply {
                    putInt(ARG_REQUEST_CODE, requestCode)
                    putString(ARG_PHOTO_PATH, photoFile?.path)
                }
                fragment.childFragmentManager.beginTransaction().add(picker, PICKER_TAG).commitNow()
            }
            .setNegativeButton("Cancel") { dialog, _ -> dialog.cancel() }
            .setOnCancelListener { (fragment.activity as? OnImagePickedListener)?.onImagePickClosed(requestCode) }
            .show()
    }

    class PickerFragment : Fragment() {
        private val pickRequestCode get() = arguments!!.getInt(ARG_REQUEST_CODE)
        private val photoPath get() = arguments!!.getString(ARG_PHOTO_PATH)

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // After a recreation the intent is already running and its result still comes back here.
            if (savedInstanceState != null) return
            try {
                val intent = photoPath?.let {
                    val uri = FileProvider.getUriForFile(requireContext(), requireContext().packageName + ".provider", File(it))
                    Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
                        .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } ?: Intent(Intent.ACTION_GET_CONTENT).setType(MimeType.IMAGE_MIME)
                startActivityForResult(intent, REQUEST_PICK)
            } catch (e: Exception) {
                // No camera or gallery app, or a path outside the provider's roots.
                finish { it.onImagePickError(pickRequestCode, e) }
            }
        }

        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
            if (requestCode != REQUEST_PICK) return
            if (resultCode != Activity.RESULT_OK) {
                finish { it.onImagePickClosed(pickRequestCode) }
                return
            }
            try {
                val photo = photoPath?.let { File(it) }
                if (photo != null) {
                    if (photo.length() == 0L) throw IOException("No photo was taken")
                    finish { it.onImagePicked(pickRequestCode, photo, true) }
                } else {
                    val uri = data?.data ?: throw IOException("No image was chosen")
                    val resolver = requireContext().contentResolver
                    val type = resolver.getType(uri)
                    val file = newCacheFile(MimeTypeMap.getSingleton().getExtensionFromMimeType(type) ?: "jpg")
                    val input = resolver.openInputStream(uri) ?: throw IOException("Cannot read $uri")
                    input.use { source -> file.outputStream().use { source.copyTo(it) } }
                    finish { it.onImagePicked(pickRequestCode, file, type?.startsWith("video/") != true) }
                }
            } catch (e: Exception) {
                finish { it.onImagePickError(pickRequestCode, e) }
            }
        }

        /** Tells the hosting activity the outcome and takes this fragment away. */
        private fun finish(deliver: (OnImagePickedListener) -> Unit) {
            (activity as? OnImagePickedListener)?.let(deliver)
            fragmentManager?.beginTransaction()?.remove(this)?.commitAllowingStateLoss()
        }
    }

    companion object {
        private const val PICKER_TAG = "ImagePickHelper.picker"
        private const val ARG_REQUEST_CODE = "requestCode"
        private const val ARG_PHOTO_PATH = "photoPath"
        private const val REQUEST_PICK = 1

        private fun newCacheFile(extension: String): File =
            File(StorageUtil.getAppExternalDataDirectoryFileForCache(), "pick_${System.currentTimeMillis()}.$extension")
    }
}
