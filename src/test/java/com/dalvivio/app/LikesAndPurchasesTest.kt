/*
 * Tests the likes list, adding a profile photo, the in-app purchase screens and the boost prompt.
 * Three Robolectric shadows come first: a billing client that reports owned subscriptions and
 * completes any purchase flow, an interstitial ad that always fails to load, and an image decoder
 * that reads file descriptors as streams. The test class applies the decoder to all its tests and
 * the other two to single tests through @Config. Tests make users on the test server, save one as
 * signed in and start activities from intents; startMain waits until GlobalData.iaps holds
 * products before opening the main screen. Real view animations are switched back off after each
 * test.
 */
package com.dalvivio.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implements
import org.robolectric.annotation.Implementation
import android.graphics.ImageDecoder
import java.io.FileDescriptor
import java.io.FileInputStream
import org.robolectric.shadows.ShadowImageDecoder
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.*
import android.widget.ImageView
import com.android.billingclient.api.*
import com.android.billingclient.api.BillingClient.BillingResponse.OK
import com.dalvivio.app.models.data.*
import com.dalvivio.app.utils.StorageUtil
import com.dalvivio.app.views.activities.*
import com.dalvivio.app.views.fragments.*
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.gson.Gson
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.yalantis.ucrop.UCrop
import kotlinx.android.synthetic.main.activity_main.*
import okhttp3.*
import org.greenrobot.eventbus.EventBus
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.util.ReflectionHelpers
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.*

/** A store that sells everything and where the user owns the [owned] subscriptions. */
@Implements(BillingClient::class)
class PaidBillingClient {
    // The client this shadow stands in for; launchBillingFlow reads its private listener.
    @RealObject lateinit var real: BillingClient

    @Implementation
    fun queryPurchases(type: String) = Purchase.PurchasesResult(if (type == "subs") owned.map(::bought) else listOf(), OK)

    @Implementation
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): Int {
        // Reflection reaches the listener the app registered, since the purchase result has to
        // come through it.
        val listener = BillingClient::class.java.getDeclaredField("listener").apply { isAccessible = true }.get(real) as PurchasesUpdatedListener
        // Posted to the main looper, so the app receives the purchase only after launchBillingFlow
        // has returned OK.
        Handler(Looper.getMainLooper()).post { listener.onPurchasesUpdated(OK, listOf(bought(params.sku))) }
        return OK
    }

    companion object {
        /**
         * Static and shared by all tests; a test sets it before starting the app.
         */
        var owned = listOf<String>()
        /**
         * A purchase whose JSON holds only the productId, with an empty signature.
         */
        fun bought(sku: String) = Purchase("{\"productId\":\"$sku\"}", "")
    }
}

/** An interstitial that cannot load, as when offline. */
@Implements(InterstitialAd::class)
class OfflineInterstitialAd {
    @RealObject lateinit var real: InterstitialAd

    @Implementation
    fun loadAd(request: AdRequest) { Handler(Looper.getMainLooper()).post { real.adListener.onAdFailedToLoad(2) } }
}

/** Robolectric's legacy image decoder lacks SDK 35's file-descriptor entry, which ImageView.setImageURI takes: read the file as a stream. */
@Implements(ImageDecoder::class)
class ShadowFileImageDecoder : ShadowImageDecoder() {
    companion object {
        /**
         * Replaces the descriptor-based native create: wraps the descriptor in a FileInputStream
         * and hands it to the stream-based create with a 16 KiB buffer.
         */
        @JvmStatic
        @Implementation
        fun nCreate(fd: FileDescriptor, length: Long, preferAnimation: Boolean, src: ImageDecoder.Source): ImageDecoder =
            ShadowImageDecoder.nCreate(FileInputStream(fd), ByteArray(16384), preferAnimation, src)
    }
}

/**
 * Every test here gets the file decoder, so image views can show pictures set from file URIs.
 */
@Config(shadows = [ShadowFileImageDecoder::class])
class LikesAndPurchasesTest : AppTest() {
    /**
     * A 37 by 37 image of type 1; its width of 37 is how waitForPhoto tells it from any
     * placeholder.
     */
    private val png = ByteArrayOutputStream().also {
        javax.imageio.ImageIO.write(java.awt.image.BufferedImage(37, 37, 1), "png", it)
    }.toByteArray()

    /**
     * Saves the user, runs the launcher, waits for the in-app products to load, then opens the
     * main screen from the launcher's next started intent.
     */
    private fun startMain(user: UserModel): MainActivity {
        saveUser(user)
        val launcher = open(LauncherActivity::class.java)
        waitUntil { GlobalData.iaps.isNotEmpty() }
        return open(MainActivity::class.java, shadowOf(launcher).nextStartedActivity)
    }

    /**
     * Uses the given intent or a new one for the type, applies the extras, and builds and sets up
     * the activity.
     */
    private fun <T : Activity> open(type: Class<T>, from: Intent? = null, extras: Intent.() -> Unit = {}) =
        Robolectric.buildActivity(type, (from ?: Intent(App.instance, type)).apply(extras)).setup().get()

    /**
     * Pops started intents in order until one targets the class, dropping those before it; first
     * throws if the sequence ends on null with no match.
     */
    private fun started(from: Activity, type: Class<*>) =
        generateSequence { shadowOf(from).nextStartedActivity }.first { it.component?.className == type.name }

    private fun profile(id: Int) = WebServiceAPI.service.getUserProfile(id).blockingFirst()

    /**
     * The user as stored in preferences under "user", parsed with Gson.
     */
    private fun saved() = Gson().fromJson(App.preference["user", ""], UserModel::class.java)

    /**
     * The like carries the sender's chat id unless one is given; an empty qbId makes a fan without
     * chat.
     */
    private fun like(sender: UserModel, to: UserModel, qbId: String = sender.qb_id, photo: String = "") =
        WebServiceAPI.service.likeUser(to.id, "", sender.id, sender.name, photo, qbId).blockingFirst()

    /**
     * Opens the likes screen and digs out the list: the first child of the likesRecyclerView view
     * is a swipe layout, and the list is its RecyclerView child.
     */
    private fun likesList(main: MainActivity): RecyclerView {
        main.likesMenuItem.performClick()
        waitUntil { main.findViewById<ViewGroup>(R.id.likesRecyclerView) != null }
        val swipe = main.findViewById<ViewGroup>(R.id.likesRecyclerView).getChildAt(0) as ViewGroup
        return (0 until swipe.childCount).map(swipe::getChildAt).first { it is RecyclerView } as RecyclerView
    }

    /**
     * All items in the adapter, including rows not bound on screen.
     */
    private fun data(list: RecyclerView) = (list.adapter as RecyclerArrayAdapter<*>).allData

    /**
     * Scrolls first, since only bound positions have a view holder.
     */
    private fun row(list: RecyclerView, i: Int): View {
        list.scrollToPosition(i)
        waitUntil { list.findViewHolderForAdapterPosition(i) != null }
        return list.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Waits for Picasso, which delivers on a 200 ms clock, to show [png] in [view]. */
    private fun waitForPhoto(view: ImageView) = waitUntil {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        (view.drawable as? BitmapDrawable)?.bitmap?.width == 37
    }

    /**
     * Clicks the row, waits for the chat fragment and returns the user it is chatting with.
     */
    private fun openChat(main: MainActivity, list: RecyclerView, i: Int): ChatUserModel {
        row(list, i).performClick()
        waitUntil { main.supportFragmentManager.findFragmentById(R.id.contentFrame) is ChatFragment }
        return (main.supportFragmentManager.findFragmentById(R.id.contentFrame) as ChatFragment).chatUser!!
    }

    @Test
    fun likesShowNewestFirstLoadMoreAtEndAndOpenChat() {
        val me = makeUser("me" + unique(), 1)
        // Eleven fans, one more than a page of ten.
        val fans = (0..10).map { makeUser("fan" + unique(), 0) }
        // The upload's reply message is used as the photo value of fans[0]'s like.
        val photo = WebServiceAPI.service.addUserPhoto(fans[0].id, MultipartBody.Part.createFormData("photo", "p.png",
            RequestBody.create(MediaType.parse("image/png"), png))).blockingFirst().message!!
        like(fans[0], me, photo = photo)
        fans.drop(1).forEach { like(it, me) }
        // the first like came today, the others on earlier days, the later made the newer
        server.likes().filter { it.receiver_id == me.id }.drop(1).forEachIndexed { i, l -> l.created = "2020-01-%02d 10:00:00".format(i + 1) }
        // The server's time of fans[0]'s like, formatted below as the hh:mm a shown for today's
        // row.
        val today = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(server.likes().first { it.sender_id == fans[0].id }.created)

        val main = startMain(me)
        val list = likesList(main)
        waitUntil { data(list).size == 10 }
        // A like from today shows its time; older likes show month and day.
        assertEquals(listOf(fans[0].name, SimpleDateFormat("hh:mm a").format(today)), texts(row(list, 0)))
        waitForPhoto(row(list, 0).findViewById(R.id.photoImageView))
        assertEquals(listOf(fans[10].name, "01/10"), texts(row(list, 1)))
        // Scrolling to the last row loads the next page, which brings the eleventh like.
        row(list, 10)
        waitUntil { data(list).size == 11 }
        assertEquals(listOf(fans[1].name, "01/01"), texts(row(list, 10)))

        val chat = openChat(main, list, 1)
        assertEquals(fans[10].name, chat.name)
        // The dialog opened has the fan's chat id among its occupants.
        assertTrue(chat.dialog!!.occupants.contains(fans[10].qb_id.toInt()))
    }

    @Test
    fun likesRefreshReplacesTheListAndEachRowFindsOrMakesItsOwnChat() {
        val me = makeUser("me" + unique(), 1)
        val (ghost, x, y) = (1..3).map { makeUser("fan" + unique(), 0) }
        // ghost likes without a chat id, so its row later cannot open a chat.
        like(ghost, me, qbId = "")
        like(x, me)
        val main = startMain(me)
        val list = likesList(main)
        waitUntil { data(list).size == 2 }
        like(y, me)
        // what a pull ends in
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(list.parent) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitUntil { data(list).size == 3 }
        assertEquals(listOf(y.name, x.name, ghost.name), (0..2).map { texts(row(list, it))[0] }) // the new like on top

        // Opening x's chat, then y's, then x's again tests that each row finds or makes a dialog
        // with its own fan.
        val withX = openChat(main, list, 1).dialog!!
        main.onBackPressed()
        val withY = openChat(main, list, 0).dialog!!
        assertTrue(withY.occupants.contains(y.qb_id.toInt()))
        main.onBackPressed()
        // Reopening x's row gives the same dialog id, so the first dialog was found and not made
        // again.
        assertEquals(withX.dialogId, openChat(main, list, 1).dialog!!.dialogId)
        main.onBackPressed()
        waitUntil { data(list).size == 3 }
        // ghost's row has no chat id, so it answers with the not-connected toast.
        row(list, 2).performClick()
        waitForToast("Sorry, user didn't connect to chat yet.")
    }

    /**
     * Taps the photo, checks that camera and storage permissions are asked, grants them, and feeds
     * the result with all zeros, PERMISSION_GRANTED, then picks the item from the two-item
     * chooser.
     */
    private fun grantAndChoose(add: AddPhotoActivity, item: String) {
        add.findViewById<View>(R.id.photoImageView).performClick()
        val asked = shadowOf(add).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        shadowOf(App.instance).grantPermissions(*asked.requestedPermissions)
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2))
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        val items = (0 until list.adapter.count).map { list.adapter.getItem(it).toString() }
        assertEquals(listOf("Upload Photo", "Take Photo"), items)
        list.performItemClick(null, items.indexOf(item), 0)
    }

    /** Answers the crop screen opened for [source], then adds the photo. */
    private fun cropAndAdd(add: AddPhotoActivity, source: Uri, me: UserModel) {
        // The crop screen started for a result must have been given the chosen source.
        val crop = shadowOf(add).nextStartedActivityForResult
        assertEquals(source, crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_INPUT_URI))
        val out = crop.intent.getParcelableExtra<Uri>(UCrop.EXTRA_OUTPUT_URI)!!
        // Writes the PNG where the crop screen would write its output, then answers with RESULT_OK
        // and that URI.
        File(out.path!!).writeBytes(png)
        shadowOf(add).receiveResult(crop.intent, Activity.RESULT_OK, Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out))
        waitForPhoto(add.findViewById(R.id.photoImageView))

        // Adding uploads the photo and finishes the screen; the new URL must match in memory, on
        // the server and in saved preferences, and fetching it must return the same bytes.
        add.findViewById<View>(R.id.addPhotoButton).performClick()
        waitUntil { add.isFinishing }
        val url = GlobalData.me!!.photo
        assertEquals(url, profile(me.id).photo)
        assertArrayEquals(png, URL(url).readBytes())
        assertEquals(url, saved().photo)
    }

    @Test
    fun addPhotoAfterSignUpTakesPhotoCropsUploadsAndOpensMain() {
        // Set directly, since the sign-up flow opens this screen without the main screen.
        val me = makeUser("me" + unique(), 1).also { GlobalData.me = it }
        val add = open(AddPhotoActivity::class.java) { putExtra("isAuthProcess", true) }
        grantAndChoose(add, "Take Photo")
        val camera = shadowOf(add).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        // The test writes the camera shot to photo.jpg in the cache directory, and cropAndAdd then
        // checks the crop was given that file.
        val shot = File(StorageUtil.getAppExternalDataDirectoryFileForCache(), "photo.jpg").apply { writeBytes(png) }
        // The camera answers with no data intent, as the shot is already on disk.
        shadowOf(add).receiveResult(camera.intent, Activity.RESULT_OK, null)
        cropAndAdd(add, Uri.fromFile(shot), me)
        started(add, MainActivity::class.java)
    }

    @Test
    fun addPhotoFromMenuUploadsPickedImageAndRefreshesMenuPhoto() {
        val me = makeUser("me" + unique(), 1)
        val main = startMain(me)
        main.addPhotoMenuItem.performClick()
        // The add-photo screen is opened from the intent the main screen started.
        val add = open(AddPhotoActivity::class.java, started(main, AddPhotoActivity::class.java))
        grantAndChoose(add, "Upload Photo")
        val pick = shadowOf(add).nextStartedActivityForResult
        val picked = Uri.fromFile(File(App.instance.cacheDir, "picked.png").apply { writeBytes(png) })
        shadowOf(add).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))
        cropAndAdd(add, picked, me)
        // The main screen's menu photo shows the new picture afterwards.
        waitForPhoto(main.photoImageView)
    }

    @Test
    fun addPhotoNeedsPhotoAndPermissionAndSkipAfterSignUpOpensMain() {
        GlobalData.me = makeUser("me" + unique(), 1)
        val add = open(AddPhotoActivity::class.java) { putExtra("isAuthProcess", true) }
        add.findViewById<View>(R.id.addPhotoButton).performClick()
        assertEquals("Please select your photo!", ShadowToast.getTextOfLatestToast())
        add.findViewById<View>(R.id.photoImageView).performClick()
        val asked = shadowOf(add).lastRequestedPermission
        // A result of -1 for both permissions denies them, giving a toast and no chooser dialog.
        add.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(2) { -1 })
        assertEquals("Until grant the permission, we cannot use this function!", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
        add.findViewById<View>(R.id.skipButton).performClick()
        assertTrue(add.isFinishing)
        // Skip during sign-up finishes the screen and starts the main screen.
        started(add, MainActivity::class.java)
    }

    @Test
    fun purchaseScreensBuyTheirProductAndStayWhenStoreRefusesOrSayWhenItIsMissing() {
        val main = startMain(makeUser("man" + unique(), 0))
        main.boostProfileMenuItem.performClick()
        // The premium screen comes from the boost menu item; the upgrade screen is built with
        // iapType 2.
        val screens = listOf(started(main, IAPActivity::class.java) to "premium",
            Intent(main, IAPActivity::class.java).putExtra("iapType", 2) to "upgrade")
        for ((intent, sku) in screens) {
            val iap = open(IAPActivity::class.java, intent)
            iap.findViewById<View>(R.id.continueButton).performClick()
            // Waits for the progress dialog the continue button raised to close.
            val progress = ShadowDialog.getLatestDialog()
            waitUntil { !progress.isShowing }
            // With no paid store nothing completes, so the log names the product's purchase flow
            // and the screen stays open.
            assertTrue(ShadowLog.getLogsForTag("BillingManager").any { it.msg.startsWith("Purchase flow for com.dalvivio.app.$sku ") })
            assertFalse(iap.isFinishing)
        }
        // Leaves only type-0 products, after which both screens say billing data is missing.
        GlobalData.iaps = GlobalData.iaps.filter { it.type == 0 }
        for ((intent) in screens) {
            ShadowToast.reset()
            open(IAPActivity::class.java, intent).findViewById<View>(R.id.continueButton).performClick()
            assertEquals("Cannot get in app billing data from server", ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    @Config(shadows = [PaidBillingClient::class])
    fun paidStoreSetsOwnedAndBoughtProductsOnUserAndServer() {
        val me = makeUser("man" + unique(), 0)
        // the server still says premium, which the store no longer holds; the store holds the upgrade
        WebServiceAPI.service.updateUserPremiumType(me.id, 1).blockingFirst()
        PaidBillingClient.owned = listOf("com.dalvivio.app.upgrade")
        startMain(me)
        // On start the app sets both products from what the store owns, so the server moves to
        // upgrade 1 and premium 0.
        waitUntil { profile(me.id).run { upgrade == 1 && premium == 0 } }

        // iapType 1 sells premium; the shadow completes the purchase at once, so the screen
        // finishes and premium is set locally and then on the server.
        val iap = open(IAPActivity::class.java) { putExtra("iapType", 1) }
        iap.findViewById<View>(R.id.continueButton).performClick()
        waitUntil { iap.isFinishing }
        assertEquals(1, GlobalData.me!!.premium)
        waitUntil { profile(me.id).premium == 1 }
    }

    private val boosted = "Your profile has been boosted"

    /** Animations run as on a device: under Robolectric's runner the overlay arrows' end listener recurses via cancel(). */
    private fun realAnimations() = ShadowView.setUseRealViewAnimations(true)

    @After
    fun robolectricAnimations() = ShadowView.setUseRealViewAnimations(false)

    /**
     * True while the VibesAdsFragment overlay is attached to the prompt.
     */
    private fun overlay(prompt: ReviewAlertActivity) = prompt.supportFragmentManager.fragments.any { it is VibesAdsFragment }

    @Test
    fun boostPromptShowsOverlayFirstThenAnAdAndEachCloseBoosts() {
        realAnimations()
        GlobalData.me = makeUser("me" + unique(), 1)
        val first = open(ReviewAlertActivity::class.java)
        first.findViewById<View>(R.id.boostButton).performClick()
        waitUntil { overlay(first) }
        assertFalse(first.isFinishing)
        first.findViewById<View>(R.id.close).performClick()
        // Closing the overlay boosts: a toast, the prompt finishing and today's date saved as
        // explored in memory and in preferences.
        waitForToast(boosted)
        assertTrue(first.isFinishing)
        val today = SimpleDateFormat("yyyy-MM-dd").format(Date())
        assertEquals(today, GlobalData.me!!.explored)
        assertEquals(today, saved().explored)

        ShadowToast.reset()
        // Once the overlay has been shown, a second prompt boosts at once without it.
        val second = open(ReviewAlertActivity::class.java)
        second.findViewById<View>(R.id.boostButton).performClick()
        waitForToast(boosted)
        assertTrue(second.isFinishing)
        assertFalse(overlay(second))
    }

    @Test
    fun boostPromptFromLikesNeverBoostsAndNoCloses() {
        realAnimations()
        val me = makeUser("me" + unique(), 1).also { GlobalData.me = it }
        val first = open(ReviewAlertActivity::class.java) { putExtra("isLike", true) }
        // A prompt opened from likes hides this view and shows the overlay without a click.
        assertEquals(View.GONE, first.findViewById<View>(R.id.view).visibility)
        waitUntil { overlay(first) }
        first.findViewById<View>(R.id.close).performClick()
        waitUntil { first.isFinishing }
        val second = open(ReviewAlertActivity::class.java) { putExtra("isLike", true) }
        // A second prompt from likes closes by itself without the overlay.
        waitUntil { second.isFinishing }
        assertFalse(overlay(second))

        val no = open(ReviewAlertActivity::class.java)
        no.findViewById<View>(R.id.noButton).performClick()
        assertTrue(no.isFinishing)
        // Gives a late toast time to arrive; none does, and the explored date is unchanged.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
        assertEquals(me.explored, GlobalData.me!!.explored)
    }

    @Test
    @Config(shadows = [OfflineInterstitialAd::class])
    fun boostPromptFromLikesClosesWhenItsAdCannotLoadAndAClosedPromptHearsNoBoost() {
        GlobalData.me = makeUser("me" + unique(), 1)
        // Marks the overlay as seen, so the prompt from likes goes straight to its ad, which this
        // test's shadow makes fail.
        App.instance.getSharedPreferences("Vibes", 0).edit().putBoolean("isShownVibes", true).commit()
        val prompt = open(ReviewAlertActivity::class.java) { putExtra("isLike", true) }
        waitUntil { prompt.isFinishing }

        // A prompt closed with no and destroyed must show no toast when a BoostEvent is posted on
        // the default EventBus afterwards.
        val closed = Robolectric.buildActivity(ReviewAlertActivity::class.java).setup()
        closed.get().findViewById<View>(R.id.noButton).performClick()
        closed.pause().stop().destroy()
        EventBus.getDefault().post(BoostEvent())
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, ShadowToast.shownToastCount())
    }
}
