/*
 * Drives the main screen under Robolectric, signed in as a user made fresh for each test. Other
 * users reach that user by logging the shared QBChatService in as themselves, sending, and
 * switching back. The helpers keep me, main, other and dialog as state shared across a test. The
 * usual order is: make a person, open a dialog, send, launch MainActivity, open Messages, then
 * open a chat. Each step polls with waitUntil because QuickBlox and the test server answer on
 * other threads. Tests check list order and paging, history pages and day headers, read marks,
 * sending and reconnects, flagged-word reports, attachments, purchase gates, and blocking.
 */
package com.dalvivio.app

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.ImageView
import android.widget.TextView
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.quickblox.utils.qb.QbDialogHolder
import com.dalvivio.app.views.activities.IAPActivity
import com.dalvivio.app.views.activities.LauncherActivity
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.adapters.ChatUsersAdapter
import com.dalvivio.app.views.fragments.ChatFragment
import com.dalvivio.app.views.fragments.MessagesFragment
import com.dalvivio.app.webservices.WebServiceAPI
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.*
import com.quickblox.core.server.InMemoryServer
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.ui.kit.chatmessage.adapter.QBMessagesAdapter
import com.quickblox.ui.kit.chatmessage.adapter.media.video.ui.VideoPlayerActivity
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration
import kotlinx.android.synthetic.main.activity_main.*
import kotlinx.android.synthetic.main.fragment_chat.*
import okhttp3.*
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import java.awt.image.BufferedImage
import java.io.*
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import javax.imageio.ImageIO

/** The conversations list and the chat, from the main screen's menu; the other person sends through QuickBlox. */
class ChatTest : AppTest() {
    /**
     * makeUser gives every account this chat password, so the test can log in as any of them.
     */
    private val pw = "<QB_USER_PASSWORD>"
    private lateinit var me: UserModel
    private lateinit var main: MainActivity
    private lateinit var other: UserModel
    /**
     * The dialog id set by chatWith or by a test, and used to read the history back.
     */
    private lateinit var dialog: String
    /**
     * The same chat service instance the app uses, so logging it in as someone else changes who
     * the app's session is.
     */
    private val chat get() = QBChatService.getInstance()
    /**
     * An 8×8 RGB image written as PNG bytes, built once on first use. It serves as both a profile
     * photo and a picked image.
     */
    private val png by lazy { ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, 1), "png", it) }.toByteArray() }

    @Before
    fun makeMe() {
        me = makeUser("me" + unique(), 1)
    }

    /**
     * Other people are always made with gender 0.
     */
    private fun person() = makeUser("p" + unique(), 0)

    /** The private dialog of me and [other], made over REST as me. */
    private fun dialogWith(other: UserModel): String {
        // Signing in as me over REST makes me the dialog's creator, with the other person as its
        // one occupant.
        QBUsers.signIn(QBUser().apply { login = "DMMe_" + me.name; password = pw }).perform()
        return QBRestChatService.createChatDialog(QBChatDialog().apply {
            type = QBDialogType.PRIVATE; setOccupantsIds(listOf(other.qb_id.toInt()))
        }).perform().dialogId
    }

    /** [from] sends in [dialogId] over chat, dated [ago] seconds back; the chat session then goes back to whom it was. */
    private fun send(from: UserModel, dialogId: String, body: String?, ago: Long = 0, attachment: QBAttachment? = null) {
        // Remembers who the chat session belongs to, so it can be put back after sending.
        val back = chat.user
        chat.login(QBUser().apply { id = from.qb_id.toInt(); password = pw })
        QBChatDialog(dialogId).apply { initForChat(chat) }.sendMessage(QBChatMessage().apply {
            // dateSent is in seconds. With ago = 7200 the message is dated two hours back, which
            // the list shows as "2 hours ago". Saving to history makes it show up in lists and
            // history pages.
            this.body = body; isSaveToHistory = true; dateSent = System.currentTimeMillis() / 1000 - ago
            attachment?.let { addAttachment(it) }
        })
        // If no one was logged in before, the session is closed again. Otherwise it logs back in
        // as that user with the shared password.
        if (back == null) chat.logout() else chat.login(QBUser().apply { id = back.id; password = pw })
    }

    /**
     * Returns the dialog's messages newest first, as the checks of index 0 below rely on.
     */
    private fun history(dialogId: String) =
        QBRestChatService.getDialogMessages(QBChatDialog(dialogId), QBRequestGetBuilder()).perform()

    /** The main screen signed in as me, less the screens it opened on its own. */
    private fun launch() {
        // MainActivity is built with GlobalData.me already set to me, as it would be after
        // sign-in.
        GlobalData.me = me
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The chat login and the flagged-word list both load in the background after start.
        waitUntil { chat.isLoggedIn && GlobalData.flaggedWords.isNotEmpty() }
        // Reading nextStartedActivity removes it from the queue. This drains the activities the
        // screen started by itself, so nextScreen later sees only those started by the test.
        while (shadowOf(main).nextStartedActivity != null) Unit
    }

    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.contentFrame)

    /**
     * A depth-first search that returns the first RecyclerView found under v, or null.
     */
    private fun findList(v: View): RecyclerView? = v as? RecyclerView
        ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).mapNotNull { findList(g.getChildAt(it)) }.firstOrNull() }

    private fun list() = findList(shown()!!.view!!)!!

    private fun rows() = (list().adapter as ChatUsersAdapter).allData

    /** Opens Messages from the menu and waits for [count] rows. */
    private fun openMessages(count: Int): RecyclerView {
        main.messagesMenuItem.performClick()
        // Waits until the fragment has a view and its adapter holds exactly count rows.
        waitUntil { (shown() as? MessagesFragment)?.view != null && (list().adapter as? ChatUsersAdapter)?.allData?.size == count }
        return list()
    }

    /** Opens the chat of the first row and waits for its first history page. */
    private fun openChat(list: RecyclerView): ChatFragment {
        // Tapping the first row opens its chat in the same content frame.
        list.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        waitUntil { (shown() as? ChatFragment)?.chatsRecyclerView?.adapter != null }
        return (shown() as ChatFragment).also { f -> waitUntil { f.checkAdapterInit } }
    }

    /** Someone writes [first] to me, then the main screen opens on our chat. */
    private fun chatWith(first: String?, attachment: QBAttachment? = null): ChatFragment {
        other = person()
        dialog = dialogWith(other)
        send(other, dialog, first, 0, attachment)
        launch()
        // Exactly one conversation is expected, the one just written in.
        return openChat(openMessages(1))
    }

    /**
     * Message bodies in the order the adapter holds them, oldest first.
     */
    private fun bodies(c: ChatFragment) = (c.chatsRecyclerView.adapter as QBMessagesAdapter<*>).list.map { (it as QBChatMessage).body }

    /**
     * Fills the input and taps send without idling. Callers wait for the result.
     */
    private fun type(c: ChatFragment, text: String) {
        c.inputEditText.setText(text)
        c.sendButton.performClick()
    }

    /**
     * The tap lands on the message bubble at that adapter position, where attachments open.
     */
    private fun tapAttachment(c: ChatFragment, position: Int) {
        (c.chatsRecyclerView.findViewHolderForAdapterPosition(position) as QBMessagesAdapter.QBMessageViewHolder).bubbleFrame.performClick()
    }

    /**
     * Pops the next started activity, so a second call sees the one after it.
     */
    private fun nextScreen(): Intent = shadowOf(main).nextStartedActivity

    private fun assertPurchase(iapType: Int) = nextScreen().let {
        // The purchase screen is told which purchase to offer through the iapType extra.
        assertEquals(IAPActivity::class.java.name to iapType, it.component!!.className to it.getIntExtra("iapType", 0))
    }

    @Test
    fun conversationsShowNewestFirstWithNamePhotoTimeAndLastMessage() {
        val a = person()
        val b = person()
        // Only person a gets a profile photo, so b's row has an empty photo.
        WebServiceAPI.service.addUserPhoto(a.id, MultipartBody.Part.createFormData("photo", "a.png",
            RequestBody.create(MediaType.parse("image/png"), png))).blockingFirst()
        val da = dialogWith(a)
        send(a, da, "hello", 7200)
        // b sends only an image attachment with no body, five minutes back. The list shows "Media
        // message" for it.
        send(b, dialogWith(b), null, 300, QBAttachment(QBAttachment.IMAGE_TYPE).apply { id = "p1" })
        dialogWith(person()) // nothing sent in it: not listed
        launch()

        val list = openMessages(2)
        // Rows are newest first, each giving name, time and last message: b at 5 minutes, then a
        // at 2 hours.
        assertEquals(listOf(b.name, "5 minutes ago", "Media message", a.name, "2 hours ago", "hello"), texts(list))
        // a's row shows the photo URL the server returns for a's profile.
        assertEquals(listOf("", WebServiceAPI.service.getUserProfile(a.id).blockingFirst().photo), rows().map { it.photo })
        val photoView = list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<ImageView>(R.id.photoImageView)
        waitUntil { // Picasso hands its results over in batches, 200 ms apart
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            photoView.drawable.javaClass.simpleName == "PicassoDrawable"
        }

        send(a, da, "again")
        // A new message moves its conversation to the top of the list without a refresh.
        waitUntil { rows()[0].name == a.name }
        assertEquals(listOf(a.name, "just now", "again"), texts(list).take(3))

        val chatScreen = openChat(list)
        assertEquals(a.name, chatScreen.titleTextView.text.toString())
        // The chat shows both of a's messages, oldest first.
        assertEquals(listOf("hello", "again"), bodies(chatScreen))
    }

    @Test
    fun conversationsLoadMoreByPagesOf30AndRefreshOnPull() {
        val people = (1..31).map { person() }
        // Person i writes 60·(i+1) seconds back, so people[0] is newest and people[30] is oldest.
        people.forEachIndexed { i, p -> send(p, dialogWith(p), "m$i", 60L * (i + 1)) }
        launch()

        // The first page holds 30 rows, and people[30] is missing from it.
        val list = openMessages(30)
        assertEquals(people.take(30).map { it.name }, rows().map { it.name })
        // Scrolling to the end loads the next page, which holds only the 31st conversation.
        list.scrollToPosition(30)
        waitUntil { rows().size == 31 }
        assertEquals(people.map { it.name }, rows().map { it.name })

        val newcomer = person()
        send(newcomer, dialogWith(newcomer), "new here")
        // Waits until the dialog holder knows the top row's dialog. The newcomer's dialog is then
        // checked not to have joined the list by itself.
        waitUntil { QbDialogHolder.instance.getChatDialogById(rows()[0].dialog!!.dialogId) != null }
        assertEquals(people[0].name, rows()[0].name)
        pull(list)
        // After the pull refresh, the newcomer's conversation is first.
        waitUntil { rows().firstOrNull()?.name == newcomer.name }
    }

    private fun pull(list: RecyclerView) {
        val swipe = list.parent as SwipeRefreshLayout
        list.scrollToPosition(0)
        shadowOf(Looper.getMainLooper()).idle()
        // Press at y 10, drag down to 800 and lift, far enough to trigger a refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_MOVE to 800f, MotionEvent.ACTION_UP to 800f)) {
            swipe.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0))
        }
        // The spinner's settle animation, which calls the refresh listener at its end, runs as the window draws.
        val info = ReflectionHelpers.getField<Any>(swipe, "mAttachInfo")
        // Each pass stamps the window's drawing time with the current clock so the animation moves
        // on. It then draws once onto a 1×1 canvas and lets a second of main-looper time pass.
        repeat(3) {
            ReflectionHelpers.setField(info, "mDrawingTime", SystemClock.uptimeMillis())
            swipe.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        }
    }

    @Test
    fun chatShowsLast50WithOlderPagesDayHeadersAndMarksIncomingRead() {
        other = person()
        dialog = dialogWith(other)
        // For message i, ago = base + 60 − i, so a higher i is newer and m0 is the oldest. m0..m4
        // are three days back, m5..m9 one day back, and the rest are from today.
        for (i in 0 until 55) send(other, dialog, "m$i", (if (i < 5) 3 * 86400L else if (i < 10) 86400L else 0L) + 60 - i)
        launch()

        val chatScreen = openChat(openMessages(1))
        // The first page holds the latest 50: m5 through m54.
        assertEquals((5 until 55).map { "m$it" }, bodies(chatScreen))
        // Opening the chat marks the newest incoming message, m54, as read by me.
        assertTrue(history(dialog)[0].readIds.contains(me.qb_id.toInt()))

        chatScreen.chatsRecyclerView.scrollToPosition(0)
        // Scrolling to the top loads the remaining five older messages.
        waitUntil { bodies(chatScreen).size == 55 }
        assertEquals("m0", bodies(chatScreen)[0])

        val headers = chatScreen.chatsRecyclerView.getItemDecorationAt(0) as StickyRecyclerHeadersDecoration
        fun header(position: Int) = (headers.getHeaderView(chatScreen.chatsRecyclerView, position)
            .findViewById<TextView>(R.id.dateHeaderTextView)).text.toString()
        val threeDaysAgo = SimpleDateFormat("MMMM dd").format(Date(System.currentTimeMillis() - 3 * 86400000L))
        // Positions 0, 5 and 54 fall in the three day groups. An older day shows as a month and
        // day, and the last two as Yesterday and Today.
        assertEquals(listOf(threeDaysAgo, "Yesterday", "Today"), listOf(header(0), header(5), header(54)))
    }

    @Test
    fun sentTextShowsAndGoesOutAndIsKeptWhileNotConnected() {
        val chatScreen = chatWith("hi")

        // With no chat connection, sending shows a toast and keeps both the typed text and the
        // list unchanged.
        chat.logout()
        type(chatScreen, "Hello there")
        waitForToast("Can't send a message, You are not connected to chat")
        assertEquals("Hello there", chatScreen.inputEditText.text.toString())
        assertEquals(1, bodies(chatScreen).size)

        chat.login(QBUser().apply { id = me.qb_id.toInt(); password = pw })
        // Tapping send again after reconnecting sends the text that was kept, without retyping.
        chatScreen.sendButton.performClick()
        waitUntil { texts(chatScreen.chatsRecyclerView) == listOf("hi", "Hello there") }
        assertEquals("", chatScreen.inputEditText.text.toString())
        assertEquals(listOf("Hello there", "hi"), history(dialog).map { it.body })
        // The newest message in history was sent by me.
        assertEquals(me.qb_id.toInt(), history(dialog)[0].senderId)
    }

    @Test
    fun messageFromTheOtherPersonShowsInOpenChatAndOnlyInTheListOnceLeft() {
        val chatScreen = chatWith("hi")

        send(other, dialog, "Are you there?")
        waitUntil { texts(chatScreen.chatsRecyclerView) == listOf("hi", "Are you there?") }
        // A message arriving in the open chat is marked as read by me.
        assertTrue(history(dialog)[0].readIds.contains(me.qb_id.toInt()))

        main.onBackPressed()
        waitUntil { shown() is MessagesFragment }
        send(other, dialog, "Still there?")
        // Once back on the list, a new message updates that conversation's row.
        waitUntil { texts(list()).contains("Still there?") }
    }

    @Test
    fun restoredConnectionReloadsTheHistoryOnce() {
        val chatScreen = chatWith("hi")
        send(me, dialog, "sent elsewhere") // from my other device: not delivered back to me
        // Forces the chat connection to drop and come back.
        InMemoryServer.reconnect()
        waitForToast("Chat connection restored")
        waitUntil { bodies(chatScreen).size > 1 }
        // The reload picks up the message the app never received, and adds it only once.
        assertEquals(listOf("hi", "sent elsewhere"), bodies(chatScreen))
    }

    @Test
    fun leavingAChatTheOtherWroteInListsThemOnce() {
        other = person()
        dialog = dialogWith(other)
        send(other, dialog, "hi")
        saveUser(me)
        // Starts from the launcher with a saved user, then builds MainActivity from the intent the
        // launcher started.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(launcher).nextStartedActivity).setup().get()
        waitUntil { chat.isLoggedIn }
        val chatScreen = openChat(openMessages(1))

        send(other, dialog, "Are you there?")
        waitUntil { texts(chatScreen.chatsRecyclerView).size == 2 }
        // This leaves through the chat's own back image rather than the activity's Back.
        chatScreen.backImageView.performClick()
        waitUntil { shown() is MessagesFragment && texts(list()).contains("Are you there?") }
        // After leaving, the other person appears in exactly one row.
        assertEquals(listOf(other.name), rows().map { it.name })
    }

    @Test
    fun eachSentWordContainingAFlaggedWordIsReported() {
        type(chatWith("hi"), "PayPal me, or paypal.com or send Bitcoins")
        // Three words each contain a flagged word, and one report is made per word.
        waitUntil { server.flaggedUsers().filter { it.user_id == me.id }.size == 3 }
        // Two of the words match the same flagged word, so its id appears twice.
        assertEquals(listOf("1", "1", "3"), server.flaggedUsers().filter { it.user_id == me.id }.map { it.flaggedword_id }.sorted())
    }

    @Test
    fun pickedImagePreviewsUploadsIsSentAndOpensOnTap() {
        val chatScreen = chatWith("send a pic")
        // Both permissions are granted up front, so the attach options open without a permission
        // prompt.
        shadowOf(App.instance).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        chatScreen.attachmentImageView.performClick()
        val choose = ShadowDialog.getLatestDialog() as AlertDialog
        // The second option asks for a file with ACTION_GET_CONTENT.
        choose.listView.performItemClick(null, 1, 1)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val image = Uri.parse("content://gallery/images/1")
        // The picked content URI is served with the PNG bytes.
        shadowOf(main.contentResolver).registerInputStream(image, ByteArrayInputStream(png))
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(image))
        assertEquals(View.VISIBLE, chatScreen.attachmentContainer.visibility)
        // After the pick, the preview area shows one attachment.
        assertEquals(1, (chatScreen.attachmentPreviewAdapterView.getChildAt(0) as ViewGroup).childCount)

        // The upload finishes and the image is sent as a second message, which hides the preview
        // area.
        waitUntil { bodies(chatScreen).size == 2 }
        assertEquals(View.GONE, chatScreen.attachmentContainer.visibility)
        val sent = history(dialog)[0].attachments.single()
        assertEquals(QBAttachment.IMAGE_TYPE, sent.type)

        tapAttachment(chatScreen, 1)
        val viewer = nextScreen()
        assertEquals("com.dalvivio.app.quickblox.ui.activity.AttachmentImageActivity", viewer.component!!.className)
        // The image viewer's url extra carries the sent attachment's id.
        assertTrue(viewer.getStringExtra("url")!!.contains(sent.id))
    }

    @Test
    fun womenNeedPremiumToSendAndUpgradeToAttachOrPlayOthersVideos() {
        // me is remade with gender 0 before the chat opens.
        me = makeUser("me" + unique(), 0)
        // The other person sends only a video attachment.
        val chatScreen = chatWith(null, QBAttachment(QBAttachment.VIDEO_TYPE).apply { id = "v1"; url = "https://api.chat.example/blobs/v1" })

        type(chatScreen, "hi")
        // Without premium, sending text opens the purchase screen with iapType 1 and sends
        // nothing.
        assertPurchase(1)
        chatScreen.attachmentImageView.performClick()
        assertPurchase(1)
        tapAttachment(chatScreen, 0)
        // Playing the other person's video asks for purchase 2. The history still holds only the
        // one message.
        assertPurchase(2)
        assertEquals(1, history(dialog).size)

        GlobalData.me!!.premium = 1
        chatScreen.attachmentImageView.performClick()
        // With premium set, attaching still needs purchase 2, while plain sending now works.
        assertPurchase(2)
        // "hi" is still in the input from the blocked attempt, so this tap sends it.
        chatScreen.sendButton.performClick()
        waitUntil { history(dialog).size == 2 }

        GlobalData.me!!.upgrade = 1
        tapAttachment(chatScreen, 0)
        val player = nextScreen()
        // With upgrade set, tapping the video opens the player on the attachment's URL.
        assertEquals(VideoPlayerActivity::class.java.name, player.component!!.className)
        assertTrue(player.data.toString().contains("v1"))
    }

    @Test
    fun blockAndReportDeletesTheDialogAndClosesTheChat() {
        val chatScreen = chatWith("hi")
        send(other, dialog, "Are you there?")
        waitUntil { texts(chatScreen.chatsRecyclerView).size == 2 }
        chatScreen.optionImageView.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The chat closes back to the list, which now has no rows.
        waitUntil { shown() is MessagesFragment && rows().isEmpty() }
        assertFalse(QbDialogHolder.instance.hasDialogWithId(dialog))
        // The dialog is also gone from the server, so fetching it fails.
        assertTrue(runCatching { QBRestChatService.getChatDialogById(dialog).perform() }.isFailure)
    }
}
