/*
 * Text views in the app's font: the Demi face for bold text, the Regular face otherwise.
 */
package com.dalvivio.app.views.customs

import android.content.Context
import android.graphics.Typeface
import android.support.v7.widget.AppCompatTextView
import android.util.AttributeSet
import android.widget.TextView

class CustomTextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs) {
    init {
        applyAppFont()
    }
}

private val fonts = HashMap<String, Typeface>()

internal fun TextView.applyAppFont() {
    val name = if (typeface?.isBold == true) "fonts/AvenirNextLTPro-Demi.otf" else "fonts/AvenirNextLTPro-Regular.otf"
    typeface = fonts.getOrPut(name) { Typeface.createFromAsset(context.assets, name) }
}
