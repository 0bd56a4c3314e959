/*
 * URI scheme names and a content URI prefix for matching document sources.
 */
package com.dalvivio.app.quickblox.ui.constants

object SchemeType {
    const val SCHEME_FILE = "file"
    const val SCHEME_CONTENT = "content"
    const val SCHEME_CONTENT_GOOGLE = "content://com.google.android"
}
