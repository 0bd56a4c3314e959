/*
 * Applies a fixed typeface to a span both when drawing and when measuring, so measured width
 * matches the drawn glyphs. Any bold or italic that the old typeface had but the new one lacks is
 * imitated with fake bold or a skew.
 */
package com.dalvivio.app.views.customs

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

class CustomTypefaceSpan(family: String, private val newType: Typeface) :
        TypefaceSpan(family) {

    override fun updateDrawState(ds: TextPaint) {
        applyCustomTypeFace(ds, newType)
    }

    override fun updateMeasureState(paint: TextPaint) {
        applyCustomTypeFace(paint, newType)
    }

    private fun applyCustomTypeFace(paint: Paint, tf: Typeface) {
        val oldStyle = paint.typeface?.style ?: 0
        // Keeps only the style bits the new face lacks. Example: old BOLD_ITALIC (3) and new BOLD
        // (1) give 3 and ~1 = 2, so only italic is faked.
        val fake = oldStyle and tf.style.inv()
        if (fake and Typeface.BOLD != 0) {
            paint.isFakeBoldText = true
        }
        if (fake and Typeface.ITALIC != 0) {
            paint.textSkewX = -0.25f
        }
        paint.typeface = tf
    }
}
