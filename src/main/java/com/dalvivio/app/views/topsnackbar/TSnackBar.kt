/*
 * A bar with a message shown at the top of the screen that holds the given view, until it is
 * dismissed or its duration runs out (LENGTH_INDEFINITE stays).
 */
package com.dalvivio.app.views.topsnackbar

import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView

class TSnackBar private constructor(private val parent: ViewGroup, text: CharSequence, private val duration: Int) {
    val view = TextView(parent.context)

    init {
        view.text = text
        view.setTextColor(Color.WHITE)
        view.setBackgroundColor(Color.DKGRAY)
        view.setPadding(32, 32, 32, 32)
    }

    fun setActionTextColor(color: Int): TSnackBar {
        view.setTextColor(color)
        return this
    }

    fun show() {
        parent.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP))
        if (duration != LENGTH_INDEFINITE) view.postDelayed({ dismiss() }, if (duration == LENGTH_SHORT) 1500L else 2750L)
    }

    fun dismiss() {
        parent.removeView(view)
    }

    companion object {
        const val LENGTH_INDEFINITE = -2
        const val LENGTH_SHORT = -1

        fun make(view: View, text: CharSequence, duration: Int): TSnackBar {
            val content = view.rootView.findViewById<ViewGroup>(android.R.id.content) ?: view.rootView as ViewGroup
            return TSnackBar(content, text, duration)
        }
    }
}
