/*
 * Looks up strings, drawables, colors and dimensions through the App.instance context. It also
 * converts between dp and pixels using the system display density.
 */
package com.dalvivio.app.utils

import android.content.res.Resources
import android.graphics.drawable.Drawable
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.DrawableRes
import android.support.annotation.StringRes
import com.dalvivio.app.App

object ResourceUtil {
    fun getString(@StringRes stringId: Int): String {
        return App.instance.getString(stringId)
    }

    fun getDrawable(@DrawableRes drawableId: Int): Drawable {
        // Uses the Resources lookups that take no theme, so theme attributes are not resolved.
        return App.instance.resources.getDrawable(drawableId)
    }

    fun getColor(@ColorRes colorId: Int): Int {
        return App.instance.resources.getColor(colorId)
    }

    fun getDimen(@DimenRes dimenId: Int): Float {
        return App.instance.resources.getDimension(dimenId)
    }

    fun dpToPx(dp: Int): Int {
        // Resources.getSystem gives system display metrics, not those of any app context.
        val resources = Resources.getSystem()
        // Multiplies by density and truncates: at density 1.5, 5 dp gives 7.5 and returns 7.
        val px = dp * resources.displayMetrics.density
        return px.toInt()
    }

    fun pxToDp(px: Int): Int {
        val resources = Resources.getSystem()
        // Divides by density and truncates: at density 3.0, 10 px gives 3.33 and returns 3.
        val dp = px / resources.displayMetrics.density
        return dp.toInt()
    }
}
