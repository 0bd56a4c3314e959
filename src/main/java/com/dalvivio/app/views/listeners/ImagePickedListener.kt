/*
 * Callback for a picked file, given with its request code and whether it is an image.
 */
package com.dalvivio.app.views.listeners

import java.io.File

interface ImagePickedListener {
    fun onImagePicked(requestCode: Int, file: File, isImage: Boolean)
}
