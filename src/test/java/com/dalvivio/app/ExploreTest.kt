/*
 * Tests the explore screen end to end against the test server. Each test makes users, saves one as
 * the signed-in user, starts the launcher and then the main activity from the intent the launcher
 * started, and waits until the explore fragment shows the expected person. Users made later are
 * shown first. Gestures are down, move and up touches sent to the photo: a right tap advances, a
 * left tap goes back, a leftward swipe advances and a rightward swipe likes and advances. While
 * noMorePeople is in force, the real web service is kept in realService and is put back after each
 * test.
 */
package com.dalvivio.app

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.os.SystemClock
import java.time.Duration
import android.view.MotionEvent
import android.view.MotionEvent.*
import android.view.View
import com.dalvivio.app.models.data.RecentUserModel
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.views.activities.LauncherActivity
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.activities.ReviewAlertActivity
import com.dalvivio.app.views.fragments.ChatFragment
import com.dalvivio.app.views.fragments.ExploreFragment
import com.dalvivio.app.views.fragments.MessagesFragment
import com.dalvivio.app.webservices.WebService
import com.dalvivio.app.webservices.WebServiceAPI
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.lang.reflect.Proxy
import javax.imageio.ImageIO
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_explore.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

class ExploreTest : AppTest() {
    /**
     * Set by open; every view helper below goes through it, so each test must call open before
     * touching the screen.
     */
    private lateinit var main: MainActivity
    /**
     * Looked up on each read, so it follows fragment swaps to the chat or messages screen and
     * back.
     */
    private val shown get() = main.supportFragmentManager.findFragmentById(R.id.contentFrame)
    private val explore get() = shown as ExploreFragment
    /**
     * Name of the person on screen; it is empty while nobody is loaded, which the tutorial test
     * asserts.
     */
    private val shownName get() = explore.usernameTextView.text.toString()
    /**
     * Resource id the view's drawable was created from, read through Robolectric's shadow; it
     * tells filled from empty hearts and placeholders from loaded photos.
     */
    private fun res(v: android.widget.ImageView) = shadowOf(v.drawable).createdFromResId

    /** Me: a man with a push id (so no permission screen comes first). */
    private fun me(): UserModel {
        // Second argument 1 marks the man; the push id is sent and waited for with blockingFirst
        // before the app is started.
        val me = makeUser("me" + unique(), 1)
        me.os_id = "os-" + unique()
        WebServiceAPI.service.updateOneSignalId(me.id, me.os_id).blockingFirst()
        return me
    }

    /**
     * Users are made in list order, so the last one is the newest and is shown first; val (b, a) =
     * women(2) therefore expects a first.
     */
    private fun women(n: Int) = (1..n).map { makeUser("w" + unique(), 0) }

    /** Starts the app as [me] and waits for the newest person, [first]. */
    private fun open(me: UserModel, first: UserModel?, tutorialSeen: Boolean = true) {
        saveUser(me)
        // The flag is stored before the launcher runs; 0 makes the fragment show its tutorial and
        // hold back loading.
        App.preference.put("tutorial_explore", if (tutorialSeen) 1 else 0)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        // With null nothing is awaited, for tests that expect nobody or set up the screen
        // themselves.
        if (first != null) waitUntil { shown is ExploreFragment && shownName == first.name }
    }

    /**
     * Sends down, move and up 40 ms apart at y = 100, with x going x0, midpoint, x1. For a 1080 px
     * screen, swipeLeft sends 1070, 540, 10, and equal ends make a tap.
     */
    private fun touch(x0: Float, x1: Float) {
        val t = SystemClock.uptimeMillis()
        for ((i, a) in listOf(ACTION_DOWN, ACTION_MOVE, ACTION_UP).withIndex())
            explore.photoImageView.dispatchTouchEvent(MotionEvent.obtain(t, t + 40L * i, a, x0 + (x1 - x0) * i / 2, 100f, 0))
    }

    private var realService: WebService? = null

    @After
    fun realServer() { realService?.let { WebServiceAPI.service = it } }

    /** From now on the server has nobody more to show. */
    private fun noMorePeople() {
        val real = WebServiceAPI.service.also { realService = it }
        // Dynamic proxy that answers getRecentUsers with an empty list and forwards every other
        // call to the real service; orEmpty turns the null argument array of a no-argument method
        // into an empty one.
        WebServiceAPI.service = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(WebService::class.java)) { _, m, a ->
            if (m.name == "getRecentUsers") Observable.just(listOf<RecentUserModel>()) else m.invoke(real, *a.orEmpty())
        } as WebService
    }

    /**
     * Taps land 10 px from an edge so they fall clearly on one side of the photo.
     */
    private val width get() = main.resources.displayMetrics.widthPixels.toFloat()
    private fun tapRight() = touch(width - 10, width - 10)
    private fun tapLeft() = touch(10f, 10f)
    private fun swipeLeft() = touch(width - 10, 10f)
    /**
     * Runs the move, a right tap by default, then waits until the given person's name is on
     * screen.
     */
    private fun next(user: UserModel, move: () -> Unit = ::tapRight) { move(); waitUntil { shownName == user.name } }

    /** Makes people in a later second than those made before, so a page of ten ends on a whole second. */
    private fun <T> nextSecond(make: () -> T): T {
        // Sleeps in 20 ms steps until the second changes; called at 12.300 s it makes the people
        // at 13.000 s or later.
        val second = System.currentTimeMillis() / 1000
        while (System.currentTimeMillis() / 1000 == second) Thread.sleep(20)
        return make()
    }

    @Test
    fun tutorialShownUntilTappedThenStoredAndPeopleLoaded() {
        val me = me()
        val woman = women(1)[0]
        open(me, null, tutorialSeen = false)
        // With the tutorial not seen, its image is shown before any person.
        waitUntil { explore.tutorialImageView?.visibility == View.VISIBLE }
        Thread.sleep(300) // room for a load that must not come
        waitUntil { true }
        // Nothing was loaded while the tutorial covered the screen.
        assertEquals("", shownName)

        explore.tutorialImageView.performClick()
        waitUntil { shownName == woman.name }
        assertTrue(App.preference["tutorial_explore", 0] == 1)
        // The tutorial view is removed from the hierarchy, not just hidden.
        assertNull(explore.view!!.findViewById(R.id.tutorialImageView))
    }

    @Test
    fun browseShowsPeopleNewestFirstAndPagesUntilNoMore() {
        val me = me()
        val older = women(1)[0]
        // Reversed so page[0] is the newest of the ten; older was made in an earlier second, so it
        // comes only after the page.
        val page = nextSecond { women(10).reversed() }
        // An 8 by 8 JPEG encoded in memory, uploaded as page[0]'s photo.
        val jpeg = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", it) }.toByteArray()
        WebServiceAPI.service.addUserPhoto(page[0].id, MultipartBody.Part.createFormData("photo", "p.jpg",
            RequestBody.create(MediaType.parse("image/jpeg"), jpeg))).blockingFirst()

        open(me, page[0])
        assertEquals("just now", explore.dateTextView.text.toString())
        // Each pass idles the main looper for 300 ms so the image load can deliver; the wait ends
        // on a bitmap that is neither placeholder resource.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300)); explore.photoImageView.drawable is BitmapDrawable && res(explore.photoImageView) !in listOf(R.drawable.img_background, R.drawable.img_no_profile) }

        next(page[1])
        // page[1] has no photo, so the background placeholder stays.
        assertEquals(R.drawable.img_background, res(explore.photoImageView))
        // The latest dialog has been closed again once the next person shows.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        next(page[0], ::tapLeft)
        next(page[1], ::swipeLeft)
        for (i in 2..9) next(page[i])
        // After the tenth person the next page is fetched, which brings older.
        next(older)

        // Users from earlier tests may still come, so the app is tapped through until the no-more
        // toast; the 1000 cap stops a runaway loop.
        var steps = 0
        while (ShadowToast.getTextOfLatestToast() != "No new users. Come back later") {
            val before = shownName
            tapRight()
            // Each tap either shows another name or raises a toast.
            waitUntil { shownName != before || ShadowToast.getTextOfLatestToast() != null }
            assertTrue(++steps < 1000)
        }
    }

    @Test
    fun likeFillsHeartStoresLikeAndShowsNext() {
        val me = me()
        val (b, a) = women(2)
        open(me, a)

        explore.likeImageView.performClick()
        // The heart fills at once, before the next person appears.
        assertEquals(R.drawable.ic_heart, res(explore.likeImageView))
        waitUntil { shownName == b.name }
        assertEquals(R.drawable.ic_heart_empty, res(explore.likeImageView))
        val likes = WebServiceAPI.service.getLikedUsers(a.id, "").blockingFirst()
        // The server holds exactly one like for a, sent by me.
        assertEquals(listOf(me.id), likes.map { it.sender_id })

        next(a, ::tapLeft)
        assertEquals(R.drawable.ic_heart, res(explore.likeImageView))
        // A person already liked shows a filled heart that cannot be clicked again.
        assertFalse(explore.likeImageView.isClickable)
    }

    @Test
    fun everyTenthLikeOpensBoostPromptAndServerLikedPersonShowsFilledHeart() {
        val me = me()
        val last = women(1)
        // Ten people in a fresh second, newest first, then last, who is older and so comes
        // eleventh.
        val people = nextSecond { women(10).reversed() } + last
        // people[10] is liked on the server before the app opens, so the app must show that like
        // itself.
        WebServiceAPI.service.likeUser(people[10].id, "", me.id, me.name, "", me.qb_id).blockingFirst()
        open(me, people[0])

        // Each pass likes people[i - 1] and waits for people[i]; no activity starts until the
        // tenth like.
        for (i in 1..10) {
            assertNull(shadowOf(main).peekNextStartedActivity())
            explore.likeImageView.performClick()
            waitUntil { shownName == people[i].name }
        }
        val prompt = shadowOf(main).nextStartedActivity
        assertEquals(ReviewAlertActivity::class.java.name, prompt.component!!.className)
        assertTrue(prompt.getBooleanExtra("isLike", false))
        assertEquals(R.drawable.ic_heart, res(explore.likeImageView))
        assertFalse(explore.likeImageView.isClickable)
    }

    @Test
    fun reportRecordsItAndRemovesPersonFromList() {
        val me = me()
        // Made in order, so a is shown first, then b, then c.
        val (c, b, a) = women(3)
        open(me, a)
        next(b)

        explore.reportImageView.performClick()
        waitForToast("This photo has been reported")
        assertTrue(server.reports().any { it.user_id == me.id && it.receiver_id == b.id })
        // After b is reported c is shown, and going back from c skips b and lands on a.
        waitUntil { shownName == c.name }
        next(a, ::tapLeft)
    }

    @Test
    fun reportWithNobodyShownDoesNothing() {
        // The proxy is in place before the app opens, so the list is empty from the start.
        noMorePeople()
        open(me(), null)
        waitForToast("No new users. Come back later")
        explore.reportImageView.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
    }

    @Test
    fun reportingTheLastPersonWhenNoMoreComeLeavesReportAndChatHarmless() {
        val me = me()
        open(me, women(1)[0])
        // Installed after the first woman has loaded, so only later fetches come back empty.
        noMorePeople()
        do {
            val before = shownName
            tapRight()
            waitUntil { shownName != before || ShadowToast.getTextOfLatestToast() != null }
        } while (ShadowToast.getTextOfLatestToast() == null)
        // Cleared so the wait below sees only the toast raised by the report.
        ShadowToast.reset()
        explore.reportImageView.performClick()
        waitForToast("No new users. Come back later")

        explore.reportImageView.performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        // The second report, with nobody left, adds no record on the server.
        assertEquals(1, server.reports().count { it.user_id == me.id })
        explore.chatTextView.performClick()
        waitForToast("Sorry, user didn't connect to chat yet.")
    }

    @Test
    fun chatOpensExistingPrivateDialogOrMakesOne() {
        val me = me()
        val (fresh, known) = women(2)
        val other = makeUser("m" + unique(), 1)
        // Signs in to the chat service as me, so the dialogs below are made on my account.
        QBUsers.signIn(QBUser().apply { login = "DMMe_" + me.name; password = "<QB_USER_PASSWORD>" }).perform()
        fun dialogWith(u: UserModel) = QBRestChatService.createChatDialog(QBChatDialog().apply {
            type = QBDialogType.PRIVATE
            setOccupantsIds(arrayListOf(me.qb_id.toInt(), u.qb_id.toInt()))
        }).perform()
        val knownDialog = dialogWith(known)
        // A dialog with a user who is never shown, so the lookup has to pick the dialog by its
        // occupant.
        dialogWith(other)
        open(me, known)

        explore.chatTextView.performClick()
        waitUntil { shown is ChatFragment }
        val chat = (shown as ChatFragment).chatUser!!
        assertEquals(known.name, chat.name)
        assertEquals(knownDialog.dialogId, chat.dialog!!.dialogId)

        main.onBackPressed()
        waitUntil { shown is ExploreFragment }
        next(fresh)
        explore.chatTextView.performClick()
        waitUntil { shown is ChatFragment }
        val made = (shown as ChatFragment).chatUser!!.dialog!!
        assertEquals(setOf(me.qb_id.toInt(), fresh.qb_id.toInt()), made.occupants.toSet())
        // Three dialogs: known, other and the one just made, so the existing dialog with known was
        // reused.
        assertEquals(3, QBRestChatService.getChatDialogs(null, QBRequestGetBuilder()).perform().size)
    }

    @Test
    fun chatRefusedForPersonWithoutChatIdThenForBlockedMe() {
        val me = me()
        // A user made through the web service alone, with no chat account.
        val noChat = WebServiceAPI.service.signUp("n" + unique(), "n@mail.com", "secret1", "01/02/1990", 0, 1, "", "", "d" + unique()).blockingFirst()
        open(me, noChat)

        explore.chatTextView.performClick()
        waitForToast("Sorry, user didn't connect to chat yet.")

        server.block(me.id)
        explore.chatTextView.performClick()
        // Waits for a dialog whose texts include the blocked message, while explore stays on
        // screen.
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true && texts(ShadowDialog.getLatestDialog().window!!.decorView).contains("Your account is blocked") }
        assertTrue(shown is ExploreFragment)
    }

    @Test
    fun messagesIconOpensConversationsWithBackButtonAndSwipingStillWorksAfter() {
        val me = me()
        val (older, newest) = women(2)
        open(me, newest)

        explore.messagesImageView.performClick()
        waitUntil { shown is MessagesFragment }
        val back = shown!!.view!!.findViewById<android.widget.ImageView>(R.id.menuImageView)
        // The messages screen swaps its menu icon for a back arrow.
        waitUntil { res(back) == R.drawable.ic_back }
        back.performClick()
        waitUntil { shown is ExploreFragment }
        // A rightward swipe from the left edge advances to older and stores a like for newest.
        next(older) { touch(10f, width - 10) }
        waitUntil { server.likes().any { it.sender_id == me.id && it.receiver_id == newest.id } }
    }
}
