/*
 * A text field that applies the app's font to itself as soon as it is built, through applyAppFont.
 */
package com.dalvivio.app.views.customs

import android.content.Context
import android.support.v7.widget.AppCompatEditText
import android.util.AttributeSet

class CustomEditText(context: Context, attrs: AttributeSet?) : AppCompatEditText(context, attrs) {
    init {
        applyAppFont()
    }
}
