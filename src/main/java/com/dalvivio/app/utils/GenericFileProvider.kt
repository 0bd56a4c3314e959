/*
 * Subclasses FileProvider with no changes, so the app has its own provider class.
 */
package com.dalvivio.app.utils

import android.support.v4.content.FileProvider

class GenericFileProvider : FileProvider()
