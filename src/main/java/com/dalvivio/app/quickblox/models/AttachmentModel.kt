package com.dalvivio.app.quickblox.models

import java.io.File

/**
 * A picked file waiting to be sent as a chat attachment; isImage tells an image from a video.
 */
class AttachmentModel(val file: File, val isImage: Boolean)
