/*
 * Shows toasts from string resources: a plain short toast, a plain long toast, or a short toast
 * placed under a given view. Every path looks up its text through the application instance and
 * builds the toast in the same factory method.
 */
package com.dalvivio.app.quickblox.utils

import android.graphics.Rect
import android.support.annotation.IntDef
import android.support.annotation.StringRes
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.Toast
import com.dalvivio.app.App

object Toaster {

    /**
     * Limits length arguments to the two Toast duration constants.
     */
    @Retention(AnnotationRetention.RUNTIME)
    @IntDef(Toast.LENGTH_SHORT, Toast.LENGTH_LONG)
    private annotation class ToastLength

    /**
     * Places the toast just below the view. The offset is the view's y position in the window,
     * minus the top inset of the visible frame, plus the view's height. For example, a view at y
     * 300 with a frame top of 60 and a height of 48 gives an offset of 288.
     */
    fun shortToast(view: View, window: Window, @StringRes text: Int) {
        val string = App.instance.getString(text)
        val toast = makeToast(string, Toast.LENGTH_SHORT)
        //show near to defined view
        val rectangle = Rect()
        window.decorView.getWindowVisibleDisplayFrame(rectangle)
        val location: IntArray = intArrayOf(0, 0)
        view.getLocationInWindow(location)
        val statusBarHeight = rectangle.top
        var yAxis = location[1] - statusBarHeight
        val metrics = DisplayMetrics()
        val wmgr = window.windowManager
        wmgr.defaultDisplay.getMetrics(metrics)
        val mMeasureSpecWidth = View.MeasureSpec.
                makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.UNSPECIFIED)
        val mMeasureSpecHeight = View.MeasureSpec.
                makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.UNSPECIFIED)
        // Measures the toast view against the full screen size with unspecified modes.
        toast.view.measure(mMeasureSpecWidth, mMeasureSpecHeight)
        yAxis += view.height
        // Top gravity makes the y offset count down from the top edge.
        toast.setGravity(Gravity.TOP, 0, yAxis)
        toast.show()
    }

    fun shortToast(@StringRes text: Int) {
        val string = App.instance.getString(text)
        shortToast(string)
    }

    private fun shortToast(text: String) {
        show(text, Toast.LENGTH_SHORT)
    }

    fun longToast(@StringRes text: Int) {
        val string = App.instance.getString(text)
        longToast(string)
    }

    private fun longToast(text: String) {
        show(text, Toast.LENGTH_LONG)
    }

    private fun makeToast(text: String, @ToastLength length: Int): Toast {
        return Toast.makeText(App.instance, text, length)
    }

    private fun show(text: String, @ToastLength length: Int) {
        makeToast(text, length).show()
    }
}
