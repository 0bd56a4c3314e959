/*
 * A button that applies the app's font to itself as soon as it is built, through applyAppFont.
 */
package com.dalvivio.app.views.customs

import android.content.Context
import android.support.v7.widget.AppCompatButton
import android.util.AttributeSet

class CustomButton(context: Context, attrs: AttributeSet?) : AppCompatButton(context, attrs) {
    init {
        applyAppFont()
    }
}
