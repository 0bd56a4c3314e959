/*
 * Robolectric tests of the main screen, each opening MainActivity through LauncherActivity for a
 * newly made user and then driving its menu, startup alerts, push opt-in, boosts, random
 * greetings, settings links and incoming chat messages. openMain saves the user, hands the
 * launcher's next intent to MainActivity and waits for chat login plus a replaced GlobalData.me.
 * Results are read from views, toasts, dialogs, GlobalData and the intents the app started.
 * started() drains that intent queue, so a bare call clears older intents before an action is
 * checked. Push is switched off before each test, and the alert settings are put back on the
 * server after it.
 */
package com.dalvivio.app

import android.content.Intent
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.util.Log
import android.view.View
import android.widget.ImageView
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.views.activities.*
import com.dalvivio.app.views.fragments.ExploreFragment
import com.dalvivio.app.views.fragments.LikesFragment
import com.dalvivio.app.views.fragments.MessagesFragment
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.gson.Gson
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBSettings
import com.quickblox.users.model.QBUser
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration
import java.util.Calendar

class MainScreenTest : AppTest() {
    /**
     * Every test starts with QuickBlox push off, so a true flag afterwards can only come from what
     * the app did during that test, as the push tests check.
     */
    @Before
    fun pushOff() { QBSettings.getInstance().isEnablePushNotification = false }

    /**
     * The alert tests switch these server settings to 1; putting all three back to 0 keeps an
     * alert from one test out of the next test's main screen.
     */
    @After
    fun settingsBack() = listOf("chat_alert", "review_alert", "boost_alert").forEach { server.setting(it, 0) }

    /** Opens the app as [user] through the launcher, and waits for chat login and the fresh profile. */
    private fun openMain(user: UserModel): MainActivity {
        // The user is saved before the launcher runs, so the launcher goes on to MainActivity
        // rather than the sign-up screen (StartTest checks both cases).
        saveUser(user)
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        // The wait below compares identity (!==), so it ends once GlobalData.me points at a
        // different object, even one equal to this one.
        val saved = GlobalData.me
        // Robolectric starts no activity by itself, so the intent the launcher started is taken
        // from its shadow and MainActivity is built from it, extras included.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        waitUntil { ChatHelper.getInstance()!!.isLogged && GlobalData.me !== saved }
        return main
    }

    /**
     * nextStartedActivity takes one intent per call, newest first, and gives null when none is
     * left, which ends the sequence; reversing makes the list oldest first, in the order the app
     * started them.
     */
    private fun started(): List<Intent> = generateSequence { shadowOf(App.instance).nextStartedActivity }.toList().reversed()
    /**
     * Gives short class names, e.g. com.dalvivio.app.views.activities.IAPActivity becomes
     * IAPActivity; intents with no component, such as ACTION_VIEW links, are dropped.
     */
    private fun startedClasses() = started().mapNotNull { it.component?.className?.substringAfterLast('.') }
    /**
     * Today's date in the yyyy-MM-dd form that the boost tests compare with UserModel.explored.
     */
    private fun today() = DateUtil.getStringFromDate(Calendar.getInstance().time, "yyyy-MM-dd")
    private fun shown(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.contentFrame)
    /**
     * The cast throws a ClassCastException if Explore is not the fragment in contentFrame, so
     * callers use it only while Explore is shown.
     */
    private fun explore(main: MainActivity) = shown(main) as ExploreFragment

    @Test
    fun mainScreenLoadsUserAndMenuSwitchesContent() {
        val user = makeUser("main" + unique(), 1)
        // The app's default avatar is uploaded as the user's photo, and the message field of the
        // answer is kept as user.photo before openMain saves the user.
        val photo = File("src/main/res/drawable/ic_default_avatar.png").readBytes()
        user.photo = WebServiceAPI.service.addUserPhoto(user.id, MultipartBody.Part.createFormData("photo", "p.png",
            RequestBody.create(MediaType.parse("image/png"), photo))).blockingFirst().message!!
        // Premium is set on the server only, not on this local user object, so the premium == 1
        // wait below holds only once the profile has been loaded from the server.
        WebServiceAPI.service.updateUserPremiumType(user.id, 1).blockingFirst()
        val main = openMain(user)

        waitUntil { GlobalData.flaggedWords.isNotEmpty() && GlobalData.me!!.premium == 1 }
        // The chat login is DMMe_ plus the user name, e.g. a user named main7 is logged in to
        // QuickBlox as DMMe_main7.
        assertEquals("DMMe_" + user.name, QBChatService.getInstance().user.login)
        assertEquals(user.name, main.usernameTextView.text.toString())
        // Picasso hands its results over after a batch delay on its own thread: let that time pass.
        waitUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); main.photoImageView.drawable.javaClass.simpleName == "PicassoDrawable" }
        // The first child of slideMenu is the panel whose visibility tells whether the menu is
        // open.
        val menu = main.slideMenu.getChildAt(0)
        // Explore's menu button opens the panel, and a click on mainContainer closes it again.
        explore(main).requireView().findViewById<View>(R.id.menuImageView).performClick()
        assertEquals(View.VISIBLE, menu.visibility)
        main.mainContainer.performClick()
        assertEquals(View.GONE, menu.visibility)

        val items = listOf(main.exploreMenuItem, main.messagesMenuItem, main.likesMenuItem)
        // Each pair is an index into items and the fragment that item must show; Explore comes
        // last, so the loop ends on the screen it started from.
        for ((item, fragment) in listOf(1 to MessagesFragment::class, 2 to LikesFragment::class, 0 to ExploreFragment::class)) {
            main.openMenu()
            items[item].performClick()
            // The fragment switch takes effect only once the main looper has run, so it is idled
            // before shown(main) is checked.
            shadowOf(Looper.getMainLooper()).idle()
            assertTrue(fragment.isInstance(shown(main)))
            // Only the clicked item may be selected, e.g. for index 1 the expected list is [false,
            // true, false].
            assertEquals(items.map { it === items[item] }, items.map { it.isSelected })
            assertEquals(View.GONE, menu.visibility)
        }
        // Drains the intents started so far, so the check below sees only the two started by these
        // clicks, in click order.
        started()
        main.addPhotoMenuItem.performClick()
        main.settingImageView.performClick()
        assertEquals(listOf("AddPhotoActivity", "SettingsActivity"), startedClasses())
    }

    private fun alert(text: String): AlertDialog {
        // Waits for a dialog that is still showing and has the text somewhere in its view tree,
        // then returns the newest such dialog; the cast assumes it is a support AlertDialog.
        waitUntil { ShadowDialog.getShownDialogs().any { it.isShowing && text in texts(it.window!!.decorView) } }
        return ShadowDialog.getShownDialogs().last { it.isShowing && text in texts(it.window!!.decorView) } as AlertDialog
    }

    @Test
    fun chatAlertComesBeforeReviewAlertAndOpensItsPage() {
        // With both alerts on, the chat alert must come up, and its Yes button must lead to the
        // chatapp page.
        server.setting("chat_alert", 1)
        server.setting("review_alert", 1)
        openMain(makeUser("chatalert" + unique(), 1))
        alert("Want to chat with new people?").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The positive button starts a view intent whose data is the chatapp page address; last()
        // takes the newest started intent.
        assertEquals("http://app-site.example/chatapp", started().last().dataString)
        // Unlike alert(), this does not filter on isShowing, so a review_alert dialog shown at any
        // point fails the test, even one that was closed again.
        assertFalse(ShadowDialog.getShownDialogs().any { "Boost your profile!\nLeave a 5 star review" in texts(it.window!!.decorView) })
    }

    @Test
    fun reviewAlertYesOpensReviewPage() {
        server.setting("review_alert", 1)
        openMain(makeUser("review" + unique(), 1))
        alert("Boost your profile!\nLeave a 5 star review").getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("http://app-site.example/review", started().last().dataString)
    }

    @Test
    fun boostAlertOpensBoostPromptOnlyForUserNotJustRegistered() {
        server.setting("boost_alert", 1)
        openMain(makeUser("boostalert" + unique(), 1))
        // Each startedClasses call drains the queue, so the ReviewAlertActivity found here cannot
        // carry over into the check for the second user.
        waitUntil { "ReviewAlertActivity" in startedClasses() }

        // isRegistration marks the second user as just registered, and it is set before openMain
        // saves the user.
        val fresh = makeUser("fresh" + unique(), 1).apply { isRegistration = true }
        openMain(fresh)
        // There is no event to wait for when nothing may start, so background work gets half a
        // second and the main looper is then run before the absence is checked.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse("ReviewAlertActivity" in startedClasses())
    }

    private fun pushScreen(user: UserModel): Pair<MainActivity, PushNotificationPermissionActivity> {
        val main = openMain(user)
        // single() fails unless exactly one PushNotificationPermissionActivity intent was started;
        // that intent is then built into an activity of its own, since Robolectric does not launch
        // it.
        val intent = started().single { it.component!!.className == PushNotificationPermissionActivity::class.java.name }
        return main to Robolectric.buildActivity(PushNotificationPermissionActivity::class.java, intent).setup().get()
    }

    private fun tutorialShown(main: MainActivity) = explore(main).requireView().findViewById<View>(R.id.tutorialImageView).visibility == View.VISIBLE

    @Test
    fun pushOptInYesRegistersPushAndSendsPushId() {
        val user = makeUser("pushyes" + unique(), 1)
        val (main, push) = pushScreen(user)
        // While the push screen is unanswered, Explore's tutorial stays hidden.
        assertFalse(tutorialShown(main))

        push.findViewById<View>(R.id.yesButton).performClick()
        // One click on Yes finishes the push screen, shows the tutorial and turns QuickBlox push
        // on, with no wait in between.
        assertTrue(push.isFinishing && tutorialShown(main) && QBSettings.getInstance().isEnablePushNotification)
        // The push id arrives later; once it does, the server's copy of the profile must hold the
        // same os_id.
        waitUntil { GlobalData.me!!.os_id.isNotEmpty() }
        assertEquals(GlobalData.me!!.os_id, WebServiceAPI.service.getUserProfile(user.id).blockingFirst().os_id)
    }

    @Test
    fun pushOptInCloseRegistersNothing() {
        val user = makeUser("pushno" + unique(), 1)
        val (main, push) = pushScreen(user)
        push.findViewById<View>(R.id.closeImageView).performClick()
        // Sleeping and then idling gives any background work the chance to set a push id, so the
        // empty os_id checks below show that none was set, locally or on the server.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(push.isFinishing && tutorialShown(main) && !QBSettings.getInstance().isEnablePushNotification)
        assertEquals("", GlobalData.me!!.os_id)
        assertEquals("", WebServiceAPI.service.getUserProfile(user.id).blockingFirst().os_id)
    }

    @Test
    fun userWithPushIdSkipsPushScreen() {
        val user = makeUser("pushid" + unique(), 1)
        // The push id is stored both on the server and in the local user, so the app finds it
        // whichever source it reads at start.
        WebServiceAPI.service.updateOneSignalId(user.id, "os-" + user.id).blockingFirst()
        user.os_id = "os-" + user.id
        val main = openMain(user)
        assertTrue(tutorialShown(main) && QBSettings.getInstance().isEnablePushNotification)
        assertFalse("PushNotificationPermissionActivity" in startedClasses())
    }

    @Test
    fun boostFromMenuBoostsAndSavesUser() {
        val main = openMain(makeUser("boost" + unique(), 1))
        main.boostProfileMenuItem.performClick()
        waitForToast("Your profile has been boosted")
        assertEquals(today(), GlobalData.me!!.explored)
        // The boost is also persisted: the user JSON saved under the preference key user is parsed
        // back, and its explored date must be today.
        assertEquals(today(), Gson().fromJson(App.preference["user", ""], UserModel::class.java).explored)
    }

    @Test
    fun boostRulesForMen() {
        val user = makeUser("man" + unique(), 0)
        WebServiceAPI.service.updateUserPremiumType(user.id, 1).blockingFirst()
        val main = openMain(user)
        waitUntil { GlobalData.me!!.premium == 1 }
        started()
        fun boost(toast: String) {
            // Clears earlier toasts so that the expected text must come from this click.
            ShadowToast.reset()
            main.boostProfileMenuItem.performClick()
            waitForToast(toast)
        }
        boost("Your profile has been boosted")
        assertEquals(today(), GlobalData.me!!.explored)
        // A second boost on the same day is refused with the once-a-day toast, while premium is
        // still 1.
        boost("You can boost at once in a day")

        // With upgrade set to 1, the same-day limit no longer applies and the boost goes through
        // again.
        GlobalData.me!!.upgrade = 1
        boost("Your profile has been boosted")

        GlobalData.me!!.upgrade = 0
        GlobalData.me!!.premium = 0
        // With upgrade and premium both 0, the boost item and random messages each start
        // IAPActivity with iapType 1 in place of their own action.
        main.boostProfileMenuItem.performClick()
        main.randomMessages.performClick()
        val premium = started()
        assertEquals(listOf("IAPActivity", "IAPActivity"), premium.map { it.component!!.className.substringAfterLast('.') })
        assertTrue(premium.all { it.getIntExtra("iapType", 0) == 1 })
    }

    @Test
    fun randomMessagesShowServerAnswer() {
        makeUser("man" + unique(), 0)
        val user = makeUser("random" + unique(), 1)
        val main = openMain(user)
        main.randomMessages.performClick()
        waitUntil { ShadowToast.getTextOfLatestToast()?.startsWith("Your greeting was sent to") == true }
        // The expected count is read back from the server's stored greetings from this sender; the
        // toast uses the singular only for 1, e.g. 1 gives "sent to 1 user" and 3 gives "sent to 3
        // users".
        val sent = server.greetings().count { it.sender_id == user.id }
        assertTrue(sent > 0)
        assertEquals("Your greeting was sent to $sent " + (if (sent == 1) "user" else "users"), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun settingsScreenFeedbackTermsPrivacyAndClose() {
        val user = makeUser("settings" + unique(), 1)
        // SettingsActivity is built directly, without the launcher, so the user named in its
        // feedback mail is put into GlobalData.me by hand.
        GlobalData.me = user
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        for (id in listOf(R.id.feedbackTextView, R.id.termsTextView, R.id.privacyTextView))
            settings.findViewById<View>(id).performClick()
        // No intents were drained before, so the three clicks give exactly these intents,
        // destructured in click order.
        val (mail, terms, privacy) = started()
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:", mail.dataString)
        assertArrayEquals(arrayOf("support@app.example"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("UserId: ${user.id}\nUsername: ${user.name}"))
        assertEquals(listOf(Intent.ACTION_VIEW, Intent.ACTION_VIEW), listOf(terms.action, privacy.action))
        assertEquals(listOf("http://app.example/terms.html", "http://app.example/privacy.html"), listOf(terms.dataString, privacy.dataString))

        settings.findViewById<View>(R.id.closeImageView).performClick()
        assertTrue(settings.isFinishing)
    }

    @Test
    fun newMessageShowsBannerAndBadgeUnlessChatting() {
        val other = makeUser("other" + unique(), 0)
        val user = makeUser("banner" + unique(), 1)
        val main = openMain(user)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        // A private QuickBlox dialog is created through the REST API, with the QuickBlox ids of
        // both users as occupants.
        val dialog = QBRestChatService.createChatDialog(QBChatDialog().apply {
            type = QBDialogType.PRIVATE
            setOccupantsIds(listOf(user.qb_id.toInt(), other.qb_id.toInt()))
        }).perform()
        // QBChatService is one shared instance, so the message is sent as other by logging in as
        // other, after which the login goes back to the user; idling three times lets the handlers
        // that are posted in turn run.
        fun receive() {
            QBChatService.getInstance().login(QBUser().apply { id = other.qb_id.toInt(); password = "<QB_USER_PASSWORD>" })
            QBChatDialog(dialog.dialogId).apply { initForChat(QBChatService.getInstance()) }
                .sendMessage(QBChatMessage().apply { body = "hi"; setSaveToHistory(true) })
            QBChatService.getInstance().login(QBUser().apply { id = user.qb_id.toInt(); password = "<QB_USER_PASSWORD>" })
            repeat(3) { shadowOf(Looper.getMainLooper()).idle() }
        }
        val badge = explore(main).requireView().findViewById<View>(R.id.badgeTextView)

        // While isChatting is true, a new message shows neither the banner nor the badge.
        GlobalData.isChatting = true
        receive()
        assertFalse("You have a new message" in texts(main.window.decorView))
        assertEquals(View.GONE, badge.visibility)

        GlobalData.isChatting = false
        receive()
        assertTrue("You have a new message" in texts(main.window.decorView))
        assertEquals(View.VISIBLE, badge.visibility)
        val icon = explore(main).requireView().findViewById<ImageView>(R.id.messagesImageView)
        // On a new message, the messages icon also switches to the filled chat drawable.
        assertEquals(R.drawable.ic_chat_fill, shadowOf(icon.drawable).createdFromResId)

        // Shown again from the menu, Explore still hears of new messages.
        main.messagesMenuItem.performClick()
        waitUntil { shown(main) is MessagesFragment }
        main.exploreMenuItem.performClick()
        waitUntil { shown(main) is ExploreFragment }
        // badge still refers to the view found earlier, so these checks pass only if the same
        // Explore view is shown again and keeps receiving message events.
        assertEquals(View.GONE, badge.visibility)
        receive()
        assertEquals(View.VISIBLE, badge.visibility)

        icon.performClick()
        waitUntil { shown(main) is MessagesFragment }
        receive()
        // One more message arrives after Explore's icon has opened the messages screen; EventBus
        // must not have logged any error during the whole test.
        assertTrue(ShadowLog.getLogsForTag("EventBus").none { it.type == Log.ERROR })
    }
}
