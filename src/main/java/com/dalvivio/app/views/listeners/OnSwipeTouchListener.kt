/*
 * Turns horizontal flings into onSwipeLeft / onSwipeRight and single taps into onTapGesture.
 */
package com.dalvivio.app.views.listeners

import android.content.Context
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View

open class OnSwipeTouchListener(context: Context) : View.OnTouchListener {
    /**
     * Every touch passed to onTouch goes through this detector, which reports gestures to the
     * GestureListener below.
     */
    val gestureDetector = GestureDetector(context, GestureListener())

    override fun onTouch(v: View, event: MotionEvent): Boolean = gestureDetector.onTouchEvent(event)

    open fun onSwipeRight() {}

    open fun onSwipeLeft() {}

    open fun onTapGesture(e: MotionEvent) {}

    private inner class GestureListener : GestureDetector.SimpleOnGestureListener() {
        /**
         * Returning true for ACTION_DOWN makes onTouch claim the gesture, so the view keeps
         * receiving the moves and the lift. Without it, no tap or fling would follow.
         */
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onSingleTapUp(e: MotionEvent): Boolean {
            onTapGesture(e)
            return true
        }

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            val dx = e2.x - (e1 ?: return false).x
            // A swipe needs at least 100 px across, more horizontal than vertical travel, and at
            // least 100 px/s sideways. For example, dx 150, dy 40 and vx 300 counts as a right
            // swipe, while dx 150 with dy 200 is rejected.
            if (Math.abs(dx) < SWIPE_DISTANCE || Math.abs(dx) < Math.abs(e2.y - e1.y) || Math.abs(velocityX) < SWIPE_VELOCITY) return false
            if (dx > 0) onSwipeRight() else onSwipeLeft()
            return true
        }
    }

    companion object {
        private const val SWIPE_DISTANCE = 100
        private const val SWIPE_VELOCITY = 100
    }
}
