package com.dalvivio.app.quickblox.utils.media

import java.io.File

/**
 * Implemented by the activity hosting a screen that calls ImagePickHelper.pickAnImage; every pick ends in
 * exactly one of these calls, tagged with the request code given to pickAnImage.
 */
interface OnImagePickedListener {
    fun onImagePicked(requestCode: Int, file: File, isImage: Boolean)

    fun onImagePickError(requestCode: Int, e: Exception)

    fun onImagePickClosed(requestCode: Int)
}
