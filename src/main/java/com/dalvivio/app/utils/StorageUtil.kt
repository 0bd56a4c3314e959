/*
 * Gives the app's cache folder for photos (external cache when there is one), created on demand.
 */
package com.dalvivio.app.utils

import com.dalvivio.app.App
import java.io.File

object StorageUtil {
    fun getAppExternalDataDirectoryFileForCache(): File {
        val directory = File(App.instance.externalCacheDir ?: App.instance.cacheDir, "photos")
        directory.mkdirs()
        return directory
    }

    fun clearAppExternalDataDirectoryFileForCache() {
        getAppExternalDataDirectoryFileForCache().listFiles()?.forEach { it.delete() }
    }
}
