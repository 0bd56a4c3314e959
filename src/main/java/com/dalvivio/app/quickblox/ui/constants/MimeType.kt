/*
 * MIME type patterns for image, video and generic binary content.
 */
package com.dalvivio.app.quickblox.ui.constants

object MimeType {
    const val IMAGE_MIME = "image/*"
    const val VIDEO_MIME = "video/*"
    const val STREAM_MIME = "application/octet-stream"
}
