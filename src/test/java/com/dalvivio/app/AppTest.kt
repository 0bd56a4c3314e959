package com.dalvivio.app

import android.os.Looper
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.quickblox.utils.qb.QbDialogHolder
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.gson.Gson
import com.quickblox.core.server.InMemoryServer
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.squareup.picasso.PicassoProvider
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.fail
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubserver.StubServer

/**
 * Runs the app against the server stand-in (started once, in-process, on a free port) and a
 * fresh QuickBlox stand-in, with the host's part done: Picasso's provider set up.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    @Before
    fun startApp() {
        server
        InMemoryServer.reset()
        QbDialogHolder.instance.clear()
        GlobalData.me = null
        GlobalData.iaps = ArrayList()
        GlobalData.flaggedWords = ArrayList()
        GlobalData.isChatting = false
        GlobalData.needUpdateScreen = false
        EventBus::class.java.getDeclaredField("defaultInstance").apply { isAccessible = true }.set(null, null)
        Robolectric.setupContentProvider(PicassoProvider::class.java, "com.dalvivio.app.com.squareup.picasso")
        Settings.Secure.putString(App.instance.contentResolver, Settings.Secure.ANDROID_ID, "device-" + unique())
    }

    /** Runs the main looper until [done] holds, while the server answers on other threads. */
    fun waitUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) fail("timed out")
            Thread.sleep(20)
        }
    }

    fun waitForToast(text: String) = waitUntil { ShadowToast.getTextOfLatestToast() == text }

    /** Makes an account as sign-up does: the chat user, then the server user with its chat id. */
    fun makeUser(name: String, gender: Int, device: String = "device-" + unique()): UserModel {
        val qbUser = QBUser()
        qbUser.login = "DMMe_$name"
        qbUser.password = "<QB_USER_PASSWORD>"
        val qbId = QBUsers.signUp(qbUser).perform().id.toString()
        return WebServiceAPI.service.signUp(name, "$name@mail.com", "secret1", "01/02/1990", gender, 1 - gender, qbId, "", device).blockingFirst()
    }

    fun saveUser(user: UserModel) {
        App.preference.put("user", Gson().toJson(user))
    }

    fun texts(view: View) = AppTestTexts.texts(view)

    companion object {
        private var count = 0
        fun unique() = "${System.nanoTime() % 100000}${++count}"

        val server: StubServer by lazy {
            StubServer.start(0).also { System.setProperty("dmme.server", "127.0.0.1:" + it.port()) }
        }
    }
}

object AppTestTexts {
    /** The texts of the shown text views under [view], in layout order. */
    fun texts(view: View): List<String> = when (view) {
        is TextView -> if (view.isShown) listOf(view.text.toString()) else emptyList()
        is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
