package com.dalvivio.app

import android.os.Looper
import com.dalvivio.app.views.activities.LauncherActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The README's start example: does the host's part (Picasso's provider, the launcher activity)
 * against the server that `dmme.server` names, and prints what the first screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dalvivio.app.com.squareup.picasso")
        val activity = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        Thread.sleep(1000)
        shadowOf(Looper.getMainLooper()).idle()
        println("First screen: " + AppTestTexts.texts(activity.window.decorView).joinToString(" | "))
    }
}
