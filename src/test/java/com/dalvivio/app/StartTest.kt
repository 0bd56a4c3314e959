/*
 * Robolectric tests of the app's start through LauncherActivity. Without a saved user, the
 * launcher shows the sign-up choices and fills GlobalData.iaps with in-app products of both type 1
 * and type 2. With a saved user, it finishes and starts MainActivity, which then shows that user's
 * name and sets GlobalData.me to that user.
 */
package com.dalvivio.app

import com.dalvivio.app.views.activities.LauncherActivity
import com.dalvivio.app.views.activities.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import kotlinx.android.synthetic.main.activity_main.*

class StartTest : AppTest() {
    @Test
    fun withoutSavedUserShowsAuthScreenAndLoadsProducts() {
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Products load asynchronously, so the texts are read only once GlobalData.iaps has
        // entries.
        waitUntil { GlobalData.iaps.isNotEmpty() }

        val shown = texts(launcher.window.decorView)
        assertTrue(shown.containsAll(listOf("Man", "Woman", "Sign Up", "Already have an account? Sign In")))
        assertTrue(GlobalData.iaps.any { it.type == 1 } && GlobalData.iaps.any { it.type == 2 })
    }

    @Test
    fun withSavedUserOpensMainScreenForThatUser() {
        val user = makeUser("saved" + unique(), 1)
        saveUser(user)

        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // Robolectric starts no activity by itself, so the launcher's started intent is checked
        // and then used to build MainActivity.
        val next = shadowOf(launcher).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(launcher.isFinishing)

        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        waitUntil { main.usernameTextView.text == user.name }
        assertEquals(user.id, GlobalData.me!!.id)
    }
}
