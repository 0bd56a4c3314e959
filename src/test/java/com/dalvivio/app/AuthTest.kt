/*
 * Drives the launcher's auth screens under Robolectric against the test server and the QuickBlox
 * in-memory server. Each test starts a LauncherActivity with no saved user and works its form
 * fields, buttons and date picker. It then checks toasts, alerts, started activities and
 * GlobalData.me, and confirms the outcome with direct calls to both servers. UI steps idle the
 * main looper right away. Network answers come back on other threads, so the tests poll for them
 * with waitUntil.
 */
package com.dalvivio.app

import android.app.DatePickerDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dalvivio.app.utils.TextUtil
import com.dalvivio.app.views.activities.AddPhotoActivity
import com.dalvivio.app.views.activities.LauncherActivity
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.fragments.SignInFragment
import com.dalvivio.app.webservices.WebServiceAPI
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import android.support.v7.app.AlertDialog
import java.util.Calendar

class AuthTest : AppTest() {
    /**
     * This is a getter, so each use asks Robolectric for the main looper's shadow again.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * The direct server calls below use the id the app reports for this device. AppTest's startApp
     * gives every test a new ANDROID_ID.
     */
    private val device get() = GlobalData.getDeviceID()

    /**
     * setup() runs the activity through create, start and resume. With no user saved, the
     * AuthFragment is on screen when this returns.
     */
    private fun launch() = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
    /**
     * Idling right after the click runs posted work such as fragment switches and toasts before
     * any assertion. Server replies still need waitUntil.
     */
    private fun LauncherActivity.click(id: Int) { findViewById<View>(id).performClick(); looper.idle() }
    private fun LauncherActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)
    private fun LauncherActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Gives each view's selected state in the order the ids are passed.
     */
    private fun LauncherActivity.selected(vararg ids: Int) = ids.map { findViewById<View>(it).isSelected }

    /** Touches the birthday field and picks the date in the picker it opens; gives the picker's latest date. */
    private fun LauncherActivity.pickBirthday(year: Int, month: Int, day: Int): Long {
        // The field is touched rather than clicked, because the picker opens on ACTION_DOWN.
        findViewById<View>(R.id.birthdayEditText).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
        val picker = ShadowDialog.getLatestDialog() as DatePickerDialog
        // Months start at 0 here, so (1990, 4, 17) shows in the field as 05/17/1990.
        picker.updateDate(year, month, day)
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // maxDate is returned so a test can check the latest birthday the picker allows.
        return picker.datePicker.maxDate
    }

    /**
     * Fills the form but does not submit it. The password defaults to six characters, the shortest
     * length accepted.
     */
    private fun LauncherActivity.fillSignUp(name: String, password: String = "secret1", email: String = "$name@mail.com") {
        type(R.id.usernameEditText, name)
        type(R.id.passwordEditText, password)
        type(R.id.emailEditText, email)
        pickBirthday(1990, 4, 17)
    }

    /**
     * Calls the server directly, skipping the UI, and blocks until the reply arrives.
     */
    private fun signIn(name: String, password: String) = WebServiceAPI.service.signIn(name, password, device).blockingFirst()
    /**
     * A QuickBlox sign-in with the prefixed login that sign-up uses. A QBResponseException is read
     * as no chat account existing, which gives null.
     */
    private fun qbUser(name: String): QBUser? = try {
        QBUsers.signIn(QBUser().apply { login = "DMMe_$name"; password = "<QB_USER_PASSWORD>" }).perform()
    } catch (e: QBResponseException) { null }

    /**
     * The message of the latest AlertDialog, or null if no such dialog is showing.
     */
    private fun latestAlertMessage(): String? =
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)?.text?.toString()

    @Test
    fun gendersStayOppositeAndFollowEachTap() {
        val a = launch()
        val views = intArrayOf(R.id.genderMaleTextView, R.id.genderFemaleTextView, R.id.seekingMaleTextView, R.id.seekingFemaleTextView)
        // The form starts with male chosen and female sought.
        assertEquals(listOf(true, false, false, true), a.selected(*views))

        a.click(R.id.genderFemaleTextView)
        // Choosing a gender moves the sought gender to the opposite one. Female is stored as 1, so
        // the pair becomes 1 to 0.
        assertEquals(listOf(false, true, true, false), a.selected(*views))
        assertEquals(1 to 0, GlobalData.me!!.gender to GlobalData.me!!.seeking)

        a.click(R.id.seekingFemaleTextView)
        // Tapping a sought gender flips the user's own gender to match, and back to 0 to 1.
        assertEquals(listOf(true, false, false, true), a.selected(*views))
        assertEquals(0 to 1, GlobalData.me!!.gender to GlobalData.me!!.seeking)

        a.click(R.id.seekingMaleTextView)
        assertEquals(listOf(false, true, true, false), a.selected(*views))
        assertEquals(1 to 0, GlobalData.me!!.gender to GlobalData.me!!.seeking)
    }

    @Test
    fun signUpMakesChatThenServerAccountWithChosenGendersThenAddPhoto() {
        val a = launch()
        a.click(R.id.genderFemaleTextView)
        // The first press of signUpButton only switches to the sign-up form. The press at 396
        // submits it.
        a.click(R.id.signUpButton)
        val name = "jane" + unique()
        a.fillSignUp("jane " + name.removePrefix("jane"), email = "$name@mail.com")
        // The name was typed with a space that the field does not keep: "jane 123" reads back as
        // "jane123".
        assertEquals(name, a.text(R.id.usernameEditText))
        assertEquals("05/17/1990", a.text(R.id.birthdayEditText))
        a.click(R.id.signUpButton)

        // Sign-up runs off the main thread, so the test polls for the next activity.
        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        val next = shadowOf(a).nextStartedActivity
        assertEquals(AddPhotoActivity::class.java.name, next.component!!.className)
        // AddPhotoActivity is told through the isAuthProcess extra that it is part of sign-up.
        assertTrue(next.getBooleanExtra("isAuthProcess", false))
        assertTrue(a.isFinishing)

        val me = GlobalData.me!!
        assertEquals(listOf(name, "$name@mail.com", "05/17/1990"), listOf(me.name, me.email, me.birthday))
        assertEquals(1 to 0, me.gender to me.seeking)
        assertEquals(true, me.isRegistration)
        val chat = qbUser(name)!!
        // The chat account is made first, and its numeric id is stored as the server user's qb_id
        // string.
        assertEquals(chat.id.toString(), me.qb_id)
        // Gender 1 gives the chat user the "Female" tag.
        assertTrue(chat.tags.contains("Female"))
        // Signing in to the server with the same password returns the account sign-up made.
        assertEquals(me.id, signIn(name, "secret1").id)
    }

    @Test
    fun signUpRejectsEachBadFieldAndSendsNothing() {
        val a = launch()
        // This press opens the form. The next one, on an empty form, fails on the first rule.
        a.click(R.id.signUpButton)
        val name = "bad" + unique()
        a.click(R.id.signUpButton)
        // The checks run in a fixed order, one toast per press: username, then password length,
        // then birthday, then email.
        assertEquals("Invalid Username", ShadowToast.getTextOfLatestToast())

        a.type(R.id.usernameEditText, name)
        a.type(R.id.passwordEditText, "12345")
        a.click(R.id.signUpButton)
        // Five characters is too short, and "123456" at 427 passes.
        assertEquals("Password must be at least 6 characters", ShadowToast.getTextOfLatestToast())

        a.type(R.id.passwordEditText, "123456")
        a.click(R.id.signUpButton)
        assertEquals("Invalid Birthday", ShadowToast.getTextOfLatestToast())

        a.pickBirthday(1990, 0, 1)
        // The second pick asks for a 2001 date and returns the picker's maxDate. The picker's
        // latest allowed year is the current year minus 18.
        val latest = Calendar.getInstance().apply { timeInMillis = a.pickBirthday(2001, 5, 9) }
        assertEquals(Calendar.getInstance().get(Calendar.YEAR) - 18, latest.get(Calendar.YEAR))
        // A capital letter in the domain fails the email rule, as emailRule below also shows.
        a.type(R.id.emailEditText, "$name@Mail.com")
        a.click(R.id.signUpButton)
        assertEquals("Invalid Email", ShadowToast.getTextOfLatestToast())

        // Gives any request that was sent by mistake time to arrive before checking that neither
        // server has an account.
        Thread.sleep(300)
        looper.idle()
        assertNull(qbUser(name))
        // The device check names no account, so nothing reached the server.
        assertEquals("", WebServiceAPI.service.checkDeviceID(device).blockingFirst().name)
    }

    @Test
    fun emailRule() {
        assertTrue(TextUtil.isValidEmail("a.b_c-1@mail.com"))
        // Rejected: no @, no top-level domain, capitals or digits in the domain, a space, and a
        // two-part suffix such as co.uk.
        for (bad in listOf("", "bob", "bob@mail", "bob@Mail.com", "bob@ma1l.com", "bob@mail.c0m", "b b@mail.com", "bob@mail.co.uk"))
            assertFalse(bad, TextUtil.isValidEmail(bad))
    }

    @Test
    fun signUpOnDeviceWithAccountSendsToSignInWithThatName() {
        // The owner's account is registered with this test's device id before the app starts.
        val owner = makeUser("owner" + unique(), 0, device)
        val a = launch()
        a.click(R.id.signUpButton)
        val name = "other" + unique()
        a.fillSignUp(name)
        a.click(R.id.signUpButton)

        // The device check turns sign-up away before any account is made.
        waitUntil { latestAlertMessage() == "You already have an account.\nPlease login." }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        looper.idle()
        // Accepting the alert switches to the sign-in form, filled with the owner's name, not the
        // one typed.
        assertTrue(a.supportFragmentManager.findFragmentById(R.id.container) is SignInFragment)
        assertEquals(owner.name, a.text(R.id.usernameEditText))
        // No chat account was made for the rejected name.
        assertNull(qbUser(name))
    }

    @Test
    fun signInOpensMainScreenWithServersUser() {
        val user = makeUser("sam" + unique(), 0)
        val a = launch()
        // As with sign-up, the first press opens the sign-in form and the second submits it.
        a.click(R.id.signInButton)
        a.type(R.id.usernameEditText, user.name)
        a.type(R.id.passwordEditText, "secret1")
        a.click(R.id.signInButton)

        waitUntil { shadowOf(a).peekNextStartedActivity() != null }
        assertEquals(MainActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        assertTrue(a.isFinishing)
        assertEquals(user.id, GlobalData.me!!.id)
        // GlobalData.me holds the server's user, including its chat id.
        assertEquals(user.qb_id, GlobalData.me!!.qb_id)
    }

    @Test
    fun signInRejectsEmptyNameShortPasswordAndWrongPassword() {
        val user = makeUser("sue" + unique(), 1)
        val a = launch()
        a.click(R.id.signInButton)
        a.type(R.id.passwordEditText, "secret1")
        a.click(R.id.signInButton)
        // Sign-in checks the username before the password.
        assertEquals("Invalid Username", ShadowToast.getTextOfLatestToast())

        a.type(R.id.usernameEditText, user.name)
        a.type(R.id.passwordEditText, "secre")
        a.click(R.id.signInButton)
        assertEquals("Password must be at least 6 characters", ShadowToast.getTextOfLatestToast())

        a.type(R.id.passwordEditText, "secret2")
        a.click(R.id.signInButton)
        waitForToast("Invalid username or password")
        assertNull(shadowOf(a).nextStartedActivity)
        // A wrong password leaves the form's user model in GlobalData.me with id 0.
        assertEquals(0, GlobalData.me!!.id)
    }

    @Test
    fun blockedAccountSigningInGetsBlockedAlert() {
        val user = makeUser("blk" + unique(), 0)
        // The server blocks the account before the app tries to sign in with it.
        server.block(user.id)
        val a = launch()
        a.click(R.id.signInButton)
        a.type(R.id.usernameEditText, user.name)
        a.type(R.id.passwordEditText, "secret1")
        a.click(R.id.signInButton)

        waitUntil { latestAlertMessage() == "Your account is blocked" }
        assertNull(shadowOf(a).nextStartedActivity)
    }

    @Test
    fun deviceBlockedDuringSignUpGetsBlockedAlert() {
        val a = launch()
        a.click(R.id.signUpButton)
        val name = "late" + unique()
        a.fillSignUp(name)
        // The click is not followed by idling, so the loop below can step the main thread one task
        // at a time.
        a.findViewById<View>(R.id.signUpButton).performClick()
        // Run the main thread one task at a time until the device check has answered and the chat
        // account exists; the server sign-up is still to come. Then the server blocks this device.
        val end = System.currentTimeMillis() + 10000
        // When the looper is idle, the test sleeps so replies from other threads can arrive.
        while (qbUser(name) == null && System.currentTimeMillis() < end) if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
        // The blocked account is a new one made on this device id, so the pending sign-up can only
        // be hit through the device.
        server.block(makeUser("blocker" + unique(), 0, device).id)

        waitUntil { latestAlertMessage() == "Your account is blocked" }
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
