/*
 * Hosts the app's main screen: a left slide menu whose items switch between three cached fragments
 * or open other activities, plus a header showing the current user's photo and name from
 * GlobalData.me. onCreate runs a fixed sequence. It loads flagged words, publishes itself through
 * the companion instance, registers with EventBus, builds the menu and shows the first fragment.
 * It then starts chat sign-in, billing setup, a profile refresh and a settings check. Chat
 * messages reach processMessage after a delayed listener registration, and billing results flow
 * from BillingManager into GlobalData.me and the server. Nearly every method reads GlobalData.me
 * with !!, so it must be non-null before this activity starts.
 */
package com.dalvivio.app.views.activities

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.view.GestureDetector

import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.billing.BillingManager
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.models.data.SettingsModel
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.models.eventbus.InitInAppBillingEvent
import com.dalvivio.app.models.eventbus.NewChatMessageEvent
import com.dalvivio.app.models.eventbus.RefreshLikesEvent
import com.dalvivio.app.models.eventbus.RefreshMessagesEvent
import com.dalvivio.app.models.eventbus.RefreshRecentUsersEvent
import com.dalvivio.app.models.eventbus.SetTutorialImageEvent
import com.dalvivio.app.models.eventbus.SetUserProfileEvent
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.quickblox.utils.media.OnImagePickedListener
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.views.fragments.BaseFragment
import com.dalvivio.app.views.fragments.ExploreFragment
import com.dalvivio.app.views.fragments.LikesFragment
import com.dalvivio.app.views.fragments.MessagesFragment
import com.dalvivio.app.views.listeners.IABPurchasedListener
import com.dalvivio.app.views.listeners.ImagePickedListener
import com.dalvivio.app.views.topsnackbar.TSnackBar
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.gson.Gson
import com.quickblox.chat.QBChatService
import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser
import com.squareup.picasso.Picasso

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.util.Calendar

import kotlinx.android.synthetic.main.activity_main.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Serves as the chat message listener, billing purchase listener and image picker callback for the
 * screen; only processMessage and onImagePicked do any work, and the other overridden callbacks
 * are empty.
 */
class MainActivity : BaseActivity(), QBChatDialogMessageListener, PurchasesUpdatedListener, OnImagePickedListener {
    /**
     * Index of the fragment shown: 0 is explore, 1 is messages, and any other value is likes. The
     * initial -1 matches no index, so the first onClickMenuItem call always commits a transaction.
     */
    private var menuItem = -1
    /**
     * Each fragment is created on its first selection and then kept, so switching back reuses the
     * same instance.
     */
    private var exploreFragment: ExploreFragment? = null
    private var messagesFragment: MessagesFragment? = null
    private var likesFragment: LikesFragment? = null
    /**
     * Set by purchase and notified from the billing callbacks; only the listener from the most
     * recent purchase call is kept.
     */
    private var billingPurchasedListener: IABPurchasedListener? = null
    /**
     * Assigned only by initIAB, and only when GlobalData.iaps is non-empty; reading it before
     * that, as purchase does, throws UninitializedPropertyAccessException.
     */
    private lateinit var billingManager: BillingManager
    /**
     * Single receiver for picked images; setImagePickedListener replaces any earlier one.
     */
    private var imagePickedListener: ImagePickedListener? = null

    var gestureDetector: GestureDetector? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The request runs on an IO thread and the result is stored on the main thread; a failure
        // only prints the stack trace and leaves GlobalData.flaggedWords unchanged.
        WebServiceAPI.service.getFlaggedWords()
            .observeOn(AndroidSchedulers.mainThread())
            .subscribeOn(Schedulers.io())
            .subscribe({ strings -> GlobalData.flaggedWords = strings }, { it.printStackTrace() })

        // Published early so that getInstance works in callbacks started below, such as the
        // dialogs built in checkSettings.
        instance = this
        // Paired with the unregister call in onDestroy; the two @Subscribe handlers below run on
        // the main thread.
        EventBus.getDefault().register(this)

        initControls()

        // Shows the explore fragment, matching the selected state that initControls gave
        // exploreMenuItem.
        onClickMenuItem(0)

        // signInQB, getUserProfile and checkSettings finish their work in network callbacks, so
        // their results arrive in no fixed order relative to each other.
        signInQB()
        initIAB()
        getUserProfile()
        checkSettings()

        // Tapping the content area closes the slide menu if it is showing.
        mainContainer?.setOnClickListener {
            if (slideMenu != null && slideMenu!!.isShown)
                slideMenu!!.closeLeftSlide()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        // Removes the chat listener added by the delayed task in initControls; the ?. chain skips
        // removal when the chat service or its manager is absent.
        QBChatService.getInstance()?.incomingMessagesManager?.removeDialogMessageListrener(this)
        // Cleared only when the field still points to this object, so a newer MainActivity that
        // already replaced it keeps its reference.
        if (instance === this) instance = null
    }

    /**
     * Fetches the dialog by id instead of reading the message. The banner appears only when the
     * dialog's last message is not from the current user, GlobalData.isChatting is false and the
     * unread count is above zero. Example: lastMessageUserId 42, own qb_id "17", not chatting and
     * 3 unread give a snackbar and a NewChatMessageEvent. The same case with 0 unread does
     * nothing.
     */
    override fun processMessage(dialogId: String?, message: QBChatMessage?, senderId: Int?) {
        if (dialogId != null) {
            ChatHelper.getInstance()?.getDialogById(dialogId, object : QBEntityCallback<QBChatDialog> {
                override fun onSuccess(qbChatDialog: QBChatDialog?, bundle: Bundle?) {
                    val id = qbChatDialog?.lastMessageUserId
                    // qb_id is held as a string; parseInt throws NumberFormatException if it is
                    // not numeric, and !! throws if it is null.
                    val myId = Integer.parseInt(GlobalData.me?.qb_id!!)
                    // A null lastMessageUserId is treated as a message from someone else.
                    if ( (id == null || id != myId) && !GlobalData.isChatting) {
                        if( qbChatDialog?.unreadMessageCount!! > 0 ) {
                            showSnackBar()
                            EventBus.getDefault().post(NewChatMessageEvent())
                        }
                    }
                }

                // Lookup errors are ignored, so no notice appears for that message.
                override fun onError(e: QBResponseException?) {

                }

            })
        }
    }

    override fun processError(dialogId: String?, e: QBChatException?, message: QBChatMessage?, senderId: Int?) {
    }

    override fun onPurchasesUpdated(responseCode: Int, purchases: MutableList<Purchase>?) {
    }

    override fun onImagePickClosed(requestCode: Int) {

    }

    /**
     * Forwards the file to whatever registered through setImagePickedListener; with nothing
     * registered, the file is dropped.
     */
    override fun onImagePicked(requestCode: Int, file: File, isImage: Boolean) {
        if (imagePickedListener != null)
            imagePickedListener!!.onImagePicked(requestCode, file, isImage)
    }

    override fun onImagePickError(requestCode: Int, e: Exception) {

    }

    /**
     * Refreshes the header photo and name from GlobalData.me whenever a SetUserProfileEvent is
     * posted.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedSetUserProfileEvent(event: SetUserProfileEvent) {
        setUserProfile()
    }

    /**
     * Rebuilds BillingManager on request. This matters when GlobalData.iaps was empty at onCreate
     * and initIAB skipped setup.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedInitInAppBillingEvent(event: InitInAppBillingEvent) {
        initIAB()
    }

    fun setImagePickedListener(imagePickedListener: ImagePickedListener) {
        this.imagePickedListener = imagePickedListener
    }

    /**
     * Opens the slide menu if it is closed and closes it if it is open.
     */
    fun openMenu() {
        slideMenu.toggleLeftSlide()
    }

    private fun setUserProfile() {
        // takeIf turns an empty photo URL into null, so a missing photo and an empty one follow
        // the same path; a load error falls back to the menu profile drawable.
        Picasso.get().load(GlobalData.me?.photo?.takeIf { it.isNotEmpty() }).placeholder(R.drawable.ic_menu_profile).error(R.drawable.ic_menu_profile).into(photoImageView)
        usernameTextView.text = GlobalData.me?.name
    }

    private fun initControls() {
        // The slide padding is a quarter of the screen width, for example 270 px on a 1080 px
        // display; integer division drops any remainder.
        slideMenu.setSlidePadding(resources.displayMetrics.widthPixels/4)

        setUserProfile()

        // Matches the explore fragment shown by onCreate; each click handler checks isSelected to
        // skip restyling an item that is already selected.
        exploreMenuItem.isSelected = true
        exploreMenuItem.setOnClickListener { onClickExplore() }
        // Every handler except explore sets GlobalData.needUpdateScreen before acting; only
        // randomMessages sets it to false.
        messagesMenuItem.setOnClickListener {
            GlobalData.needUpdateScreen = true
            onClickMessages()
        }
        randomMessages.setOnClickListener {
            GlobalData.needUpdateScreen = false
            onRandomMessages()
        }
        likesMenuItem.setOnClickListener {
            GlobalData.needUpdateScreen = true
            onClickLikes()
        }
        addPhotoMenuItem.setOnClickListener {
            GlobalData.needUpdateScreen = true
            onClickAddPhoto()
        }
        boostProfileMenuItem.setOnClickListener {
            GlobalData.needUpdateScreen = true
            onClickBoostProfile()
        }
        settingImageView.setOnClickListener { startActivity(Intent(this, SettingsActivity::class.java)) }

        // After 10 000 ms, adds this activity as the incoming-message listener, but only if the
        // activity has not been destroyed and the chat service and its manager exist. Otherwise no
        // listener is added and processMessage is never called.
        Handler().postDelayed({
            if (!isDestroyed && QBChatService.getInstance() != null) {
                if (QBChatService.getInstance().incomingMessagesManager != null)
                    QBChatService.getInstance().incomingMessagesManager.addDialogMessageListener(this@MainActivity)
            }
        }, 10000)
    }

    /**
     * A gender 0 user whose premium is not 1 is sent to the purchase screen with iapType 1. Every
     * other user triggers the server call, and its success or error text is shown as a message.
     */
    private fun onRandomMessages() {
        if (GlobalData.me?.gender == 0 && GlobalData.me?.premium != 1) {
            val bundle = Bundle()

            bundle.putInt("iapType", 1)

            val intent = Intent(this, IAPActivity::class.java)
            intent.putExtras(bundle)
            startActivity(intent)
        } else {
            WebServiceAPI.randomMessages(GlobalData.me?.id!!, object : ResponseCallback<String> {
                override fun onSuccess(data: String) {
                    showMessage(data)
                }

                override fun onFailure(error: String) {
                    showMessage(error)
                }
            })
        }
    }

    /**
     * Replaces GlobalData.me with the server copy but carries over isRegistration, so the locally
     * held flag survives; checkSettings later reads that flag to decide whether to open
     * ReviewAlertActivity.
     */
    private fun getUserProfile() {
        WebServiceAPI.getUserProfile(GlobalData.me?.id!!, object : ResponseCallback<UserModel> {
            override fun onSuccess(data: UserModel) {
                val registrationState = GlobalData.me?.isRegistration
                GlobalData.me = data
                GlobalData.me?.isRegistration = registrationState
            }

            override fun onFailure(error: String) {
                showMessage(error)
            }
        })
    }

    /**
     * Restyles the item only when it was not already selected and resets the other four. On every
     * tap it then shows fragment 0 (a no-op if already shown), closes the menu and posts
     * RefreshRecentUsersEvent.
     */
    private fun onClickExplore() {
        if (!exploreMenuItem.isSelected) {
            exploreMenuItem.isSelected = true
            exploreMenuItem.setBackgroundColor(Color.parseColor("#FFD800"))
            exploreImageView.setImageResource(R.drawable.ic_menu_explore_selected)
            exploreTextView.setTextColor(Color.BLACK)

            resetMenuItem(messagesMenuItem)
            resetMenuItem(likesMenuItem)
            resetMenuItem(addPhotoMenuItem)
            resetMenuItem(boostProfileMenuItem)
        }

        onClickMenuItem(0)
        slideMenu.closeLeftSlide()

        EventBus.getDefault().post(RefreshRecentUsersEvent())
    }

    /**
     * Follows the same pattern as onClickExplore for fragment 1, posting RefreshMessagesEvent on
     * every tap.
     */
    private fun onClickMessages() {
        if (!messagesMenuItem.isSelected) {
            messagesMenuItem.isSelected = true
            messagesMenuItem.setBackgroundColor(Color.parseColor("#FFD800"))
            messagesImageView.setImageResource(R.drawable.ic_menu_messages_selected)
            messagesTextView.setTextColor(Color.BLACK)

            resetMenuItem(exploreMenuItem)
            resetMenuItem(likesMenuItem)
            resetMenuItem(addPhotoMenuItem)
            resetMenuItem(boostProfileMenuItem)
        }

        onClickMenuItem(1)
        slideMenu.closeLeftSlide()

        EventBus.getDefault().post(RefreshMessagesEvent())
    }

    /**
     * Follows the same pattern for fragment 2, posting RefreshLikesEvent on every tap.
     */
    private fun onClickLikes() {
        if (!likesMenuItem.isSelected) {
            likesMenuItem.isSelected = true
            likesMenuItem.setBackgroundColor(Color.parseColor("#FFD800"))
            likesImageView.setImageResource(R.drawable.ic_menu_likes_selected)
            likesTextView.setTextColor(Color.BLACK)

            resetMenuItem(exploreMenuItem)
            resetMenuItem(messagesMenuItem)
            resetMenuItem(addPhotoMenuItem)
            resetMenuItem(boostProfileMenuItem)
        }

        onClickMenuItem(2)
        slideMenu.closeLeftSlide()

        EventBus.getDefault().post(RefreshLikesEvent())
    }

    /**
     * Marks the item selected but does not call onClickMenuItem, so the current fragment and the
     * menuItem index stay as they were; it opens AddPhotoActivity instead.
     */
    private fun onClickAddPhoto() {
        if (!addPhotoMenuItem.isSelected) {
            addPhotoMenuItem.isSelected = true
            addPhotoMenuItem.setBackgroundColor(Color.parseColor("#FFD800"))
            addPhotoImageView.setImageResource(R.drawable.ic_menu_add_photo_selected)
            addPhotoTextView.setTextColor(Color.BLACK)

            resetMenuItem(exploreMenuItem)
            resetMenuItem(messagesMenuItem)
            resetMenuItem(likesMenuItem)
            resetMenuItem(boostProfileMenuItem)
        }

        slideMenu.closeLeftSlide()
        startActivity(Intent(this, AddPhotoActivity::class.java))
    }

    /**
     * Decides who may boost. Gender 0 with upgrade 1 boosts every time, and gender 0 with premium
     * 1 boosts once per calendar day. Gender 0 with neither goes to the purchase screen, and any
     * other gender value boosts every time. Example: premium 1 with explored equal to today's
     * yyyy-MM-dd string shows the once-a-day message and sends no request.
     */
    private fun onClickBoostProfile() {
        if (!boostProfileMenuItem.isSelected) {
            boostProfileMenuItem.isSelected = true
            boostProfileMenuItem.setBackgroundColor(Color.parseColor("#FFD800"))
            boostProfileImageView.setImageResource(R.drawable.ic_menu_boost_profile_selected)
            boostProfileTextView.setTextColor(Color.BLACK)

            resetMenuItem(exploreMenuItem)
            resetMenuItem(messagesMenuItem)
            resetMenuItem(likesMenuItem)
            resetMenuItem(addPhotoMenuItem)
        }

        if (GlobalData.me?.gender == 0) {
            if (GlobalData.me?.upgrade == 1) {
                showProgressDialog()
                WebServiceAPI.boostProfile(GlobalData.me?.id!!, object : ResponseCallback<String> {
                    override fun onSuccess(data: String) {
                        showMessage(data)
                        // Stamps today's date as the boost date and saves the whole user as JSON
                        // under "user"; the premium branch compares against this stored date.
                        GlobalData.me?.explored = DateUtil.getStringFromDate(Calendar.getInstance().time, "yyyy-MM-dd")

                        App.preference.put("user", Gson().toJson(GlobalData.me))
                    }

                    override fun onFailure(error: String) {
                        showMessage(error)
                    }

                    // The numeric failure overload shows the block alert instead of a text
                    // message.
                    override fun onFailure(errorCode: Int) {
                        showBlockAlert()
                    }
                })
            } else {
                if (GlobalData.me?.premium == 1) {
                    // Comparing yyyy-MM-dd strings means the same calendar day; any other stored
                    // value, including null, allows the boost.
                    val today = DateUtil.getStringFromDate(Calendar.getInstance().time, "yyyy-MM-dd")
                    if (GlobalData.me?.explored != today) {
                        showProgressDialog()
                        WebServiceAPI.boostProfile(GlobalData.me?.id!!, object : ResponseCallback<String> {
                            override fun onSuccess(data: String) {
                                showMessage(data)
                                GlobalData.me?.explored = today
                                App.preference.put("user", Gson().toJson(GlobalData.me))
                            }

                            override fun onFailure(error: String) {
                                showMessage(error)
                            }

                            override fun onFailure(error: Int) {
                                showBlockAlert()
                            }
                        })
                    } else {
                        showMessage("You can boost at once in a day")
                    }
                } else {
                    val bundle = Bundle()

                    bundle.putInt("iapType", 1)

                    val intent = Intent(this, IAPActivity::class.java)
                    intent.putExtras(bundle)
                    startActivity(intent)
                }
            }
        } else {
            showProgressDialog()
            WebServiceAPI.boostProfile(GlobalData.me?.id!!, object : ResponseCallback<String> {
                override fun onSuccess(data: String) {
                    showMessage(data)
                    GlobalData.me?.explored = DateUtil.getStringFromDate(Calendar.getInstance().time, "yyyy-MM-dd")
                    App.preference.put("user", Gson().toJson(GlobalData.me))
                }

                override fun onFailure(error: String) {
                    showMessage(error)
                }

                override fun onFailure(errorCode: Int) {
                    showBlockAlert()
                }
            })
        }
    }

    /**
     * Deselects an item, clears its background and restores its normal icon and text colour. A
     * layout that matches none of the first four by identity falls into the last branch and
     * restyles the boost item.
     */
    private fun resetMenuItem(menuItem: ConstraintLayout) {
        menuItem.isSelected = false
        menuItem.setBackgroundColor(Color.TRANSPARENT)

        if (menuItem === exploreMenuItem) {
            exploreImageView.setImageResource(R.drawable.ic_menu_explore_normal)
            exploreTextView.setTextColor(Color.parseColor("#636363"))
        } else if (menuItem === messagesMenuItem) {
            messagesImageView.setImageResource(R.drawable.ic_menu_messages_normal)
            messagesTextView.setTextColor(Color.parseColor("#636363"))
        } else if (menuItem === likesMenuItem) {
            likesImageView.setImageResource(R.drawable.ic_menu_likes_normal)
            likesTextView.setTextColor(Color.parseColor("#636363"))
        } else if (menuItem === addPhotoMenuItem) {
            addPhotoImageView.setImageResource(R.drawable.ic_menu_add_photo_normal)
            addPhotoTextView.setTextColor(Color.parseColor("#636363"))
        } else {
            boostProfileImageView.setImageResource(R.drawable.ic_menu_boost_profile_normal)
            boostProfileTextView.setTextColor(Color.parseColor("#636363"))
        }
    }

    /**
     * Puts the cached fragment for the index into the content frame. Repeating the current index
     * returns early, so no duplicate transaction is committed.
     */
    private fun onClickMenuItem(menuItem: Int) {
        if (this.menuItem == menuItem)
            return

        this.menuItem = menuItem

        val selectedFragment: BaseFragment = when (menuItem) {
            0 -> {
                if (exploreFragment == null)
                    exploreFragment = ExploreFragment()
                exploreFragment!!
            }

            1 -> {
                if (messagesFragment == null)
                    messagesFragment = MessagesFragment()
                messagesFragment!!
            }

            else -> {
                if (likesFragment == null)
                    likesFragment = LikesFragment()
                likesFragment!!
            }
        }

        // replace removes whatever fragment is in contentFrame; commit runs asynchronously and
        // throws IllegalStateException if called after the activity's state has been saved.
        supportFragmentManager.beginTransaction().replace(R.id.contentFrame, selectedFragment).commit()
    }

    /**
     * If the chat helper already has a session, goes straight to the push permission check;
     * otherwise logs in first and runs the check only after a successful login. isLogged!! throws
     * if ChatHelper.getInstance() returns null.
     */
    private fun signInQB() {
        if (ChatHelper.getInstance()?.isLogged!!) {
            checkPushNotificationPermission()
        } else {
            val user = QBUser()
            user.login = QBConstants.userName(GlobalData.me?.name!!)
            user.password = "<QB_USER_PASSWORD>"

            showProgressDialog()
            ChatHelper.getInstance()?.login(user, object : QBEntityCallback<Void> {
                override fun onSuccess(aVoid: Void?, bundle: Bundle?) {
                    this@MainActivity.hideProgressDialog()
                    checkPushNotificationPermission()
                }

                override fun onError(e: QBResponseException) {
                    showMessage(e.localizedMessage)
                }
            })
        }
    }

    /**
     * An empty os_id opens PushNotificationPermissionActivity; a non-empty one registers both push
     * services and posts SetTutorialImageEvent. The !! throws if os_id is null.
     */
    private fun checkPushNotificationPermission() {
        if (GlobalData.me?.os_id!!.isEmpty()) {
            startActivity(Intent(this, PushNotificationPermissionActivity::class.java))
        } else {
            App.instance.registerQuickBloxPushManager()
            App.instance.registerOneSignal()
            EventBus.getDefault().post(SetTutorialImageEvent())
        }
    }

    /**
     * Shows a banner on the root layout that the user can dismiss by tapping it.
     */
    private fun showSnackBar() {
        val snackBar = TSnackBar.make(activity_main, "You have a new message", 0)
        snackBar.setActionTextColor(Color.BLACK)
        val snackBarView = snackBar.view
        snackBarView.setBackgroundColor(Color.parseColor("#E0FFFFFF"))
        snackBarView.setOnClickListener { snackBar.dismiss() }
        snackBar.show()
    }

    /**
     * Builds a new BillingManager only when GlobalData.iaps has entries, so purchase works only
     * after such a call. Once the client is set up, it queries existing purchases, and their
     * results arrive in onPurchasesUpdated below.
     */
    private fun initIAB() {
        if (GlobalData.iaps.isNotEmpty()) {
            billingManager = BillingManager(this, object: BillingManager.BillingUpdatesListener {
                override fun onBillingClientSetupFinished() {
                    billingManager.queryPurchases()
                }

                // For each purchase whose sku matches an iap code of type 1 or 2, sets premium or
                // upgrade and notifies the purchase listener. break leaves only the inner loop, so
                // later purchases are still checked. Example: purchases for one type 1 code and
                // one type 2 code set premium 1 and upgrade 1 and call onPurchased twice.
                override fun onPurchasesUpdated(purchases: List<Purchase>) {
                    for (purchase in purchases) {
                        for (iap in GlobalData.iaps) {
                            if (purchase.sku == iap.android_code) {
                                if (iap.type == 1) {
                                    updateUserPremium(1)
                                    if (billingPurchasedListener != null)
                                        billingPurchasedListener!!.onPurchased()

                                    break
                                } else if (iap.type == 2) {
                                    updateUserUpgrade(1)
                                    if (billingPurchasedListener != null)
                                        billingPurchasedListener!!.onPurchased()

                                    break
                                }
                            }
                        }
                    }

                    // Flags still at 0 after the scan are written to the server as 0 as well; a
                    // flag already at 1 is left as it is.
                    if (GlobalData.me?.premium == 0)
                        updateUserPremium(0)

                    if (GlobalData.me?.upgrade == 0)
                        updateUserUpgrade(0)
                }

                override fun onConsumeFinished(token: String, result: Int) {

                }

                // Reports the failure to the listener from the last purchase call, if there is
                // one.
                override fun onPurchasesFailed(resultCode: Int) {
                    if (billingPurchasedListener != null)
                        billingPurchasedListener!!.onFailed()
                }
            })
        }
    }

    /**
     * Sets the flag locally before the request, so the local value stays changed even when the
     * server call fails.
     */
    private fun updateUserPremium(premiumType: Int) {
        GlobalData.me?.premium = premiumType

        WebServiceAPI.updateUserPremiumType(GlobalData.me?.id!!, premiumType, object: ResponseCallback<String> {
            override fun onSuccess(data: String) {

            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            override fun onFailure(errorCode: Int) {
                showBlockAlert()
            }
        })
    }

    /**
     * Works the same way as updateUserPremium, but for the upgrade flag.
     */
    private fun updateUserUpgrade(upgradeType: Int) {
        GlobalData.me?.upgrade = upgradeType

        WebServiceAPI.updateUserUpgradeType(GlobalData.me?.id!!, upgradeType, object: ResponseCallback<String> {
            override fun onSuccess(data: String) {

            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            override fun onFailure(errorCode: Int) {
                showBlockAlert()
            }
        })

    }

    /**
     * Stores the listener for the billing callbacks and starts the purchase. An iap of type 0 is
     * bought as a one-time "inapp" item and any other type as a "subs" subscription.
     */
    fun purchase(iap: IAPModel, billingListener: IABPurchasedListener) {
        billingPurchasedListener = billingListener

        val type = if (iap.type == 0) "inapp" else "subs"

        billingManager.initiatePurchaseFlow(iap.android_code, type)
    }

    // Returns true when the app is not signed with the expected release certificate.
    @SuppressLint("PackageManagerGetSignatures")
    private fun checkLuckyPatcher(): Boolean {
        try {
            val pInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
            val firstSignature = pInfo.signatures[0].toCharsString()
            val ANDCHECKSUM = "308202c5308201ada003020102020451c15505300d06092a864886f70d01010b050030133111300f060355040613083230313730383038301e170d3137303830383133323833325a170d3432303830323133323833325a30133111300f06035504061308323031373038303830820122300d06092a864886f70d01010105000382010f003082010a0282010100b6da4f7894e36138c43154f577c97368f19b44db33cc1f1e97bd09dea01f919e9f315f9366d7f3a788971cc746be8ddab05cb9c3062d7da084d6d013bef34692b98d54fa8bf7ea33a76e41478aa245717ae19c5013bf7e873ec596229d91444dff39d0283e747fd234ee569696b1ac4dd21442be51c9bf04bb608749ffb6ac93007eddf9e90e39555d32cb982a06cff196ad98a022774a7a434e37c08a0b28afddb6c9a50c1671cd6a0cae471cb501c3085a7ea5ac19d6bd9b1d6246ad1bf8037c84257242350e2af79801fe4279d080cce13f6f04c5a846a2a591be9d01b8c10d066bcf6ba8ac53bd57c823f3afc22125f44a4617adcd3ee8cb34724c0a071f0203010001a321301f301d0603551d0e04160414510de535db5e5925748676120817e0ee92b4626f300d06092a864886f70d01010b05000382010100a2b6aac9cb8d948a75de97d5166219ff51938ae0d3e05662bdf8898364fa485fa30eed73dac7544e57464256e6ba4bef89d687ca66bbaf2cf9aeb47ea8ebd9ae46d8594a683fc3d57866003e3b414316438e1072eef7df56e8d4eec82fe9427927f0f5171f1e2d88e541e5e4ceea29279dc7466ded5384e7ccababfe850482e29a1fcf42963ff7780d09446cfe14dc811ac1c18e31727a21150878a4069fc8b3a84919a1c5d82843fbd3ce20b58b9527aaf143761d7ee9848b79562392e67e43ad48c19fa87e05d00aee3cc54d7de34ce5469b74a83107129f8fbba0457380ff75ae21161a347273e8a92b7dbac0bae573e9740afa8dd2499b3c05ca3585fe06"

            return firstSignature != ANDCHECKSUM
        } catch (e: PackageManager.NameNotFoundException) {
        }

        return true
    }

    /**
     * Shows at most one prompt, checked in this order: chat alert, review alert, then boostAlert
     * 1. The last opens ReviewAlertActivity only when isRegistration is exactly false, not null. A
     * failed request is ignored.
     */
    private fun checkSettings() {
        WebServiceAPI.getSettings(object : ResponseCallback<SettingsModel> {
            override fun onSuccess(data: SettingsModel) {
                if (data.isEnabledChatAlert) {
                    // Builds the dialog on the companion's current instance, which can be a newer
                    // MainActivity than this one; getInstance throws if no instance is set.
                    val alertDialog = AlertDialog.Builder(MainActivity.getInstance()).create()
                    alertDialog.setTitle(R.string.app_name)
                    alertDialog.setMessage("Want to chat with new people?")

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No") { di, _ -> di.dismiss() }

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK") { _, _ ->
                        openURL("http://app-site.example/chatapp")
                    }

                    alertDialog.show()
                } else if (data.isEnabledReviewAlert) {
                    val alertDialog = AlertDialog.Builder(MainActivity.getInstance()).create()
                    alertDialog.setTitle(R.string.app_name)
                    alertDialog.setMessage("Boost your profile!\nLeave a 5 star review")

                    alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No") { di, _ -> di.dismiss() }

                    alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes") { _, _ ->
                        openURL("http://app-site.example/review")
                    }

                    alertDialog.show()
                } else if (data.boostAlert == 1) {
                    val registrationState = GlobalData.me?.isRegistration

                    if (registrationState == false)
                        startActivity(Intent(this@MainActivity, ReviewAlertActivity::class.java))
                }
            }

            override fun onFailure(error: String) {

            }
        })
    }

    /**
     * Holds the most recent MainActivity so other code can reach it without a reference; set in
     * onCreate and cleared in onDestroy.
     */
    companion object {
        private var instance: MainActivity? = null

        private fun setInstance(activity: MainActivity) {
            instance = activity
        }

        /**
         * Throws NullPointerException when no instance is set, so callers may use it only while a
         * MainActivity exists.
         */
        fun getInstance(): MainActivity {
            return instance!!
        }
    }

}
