package com.dalvivio.app.views.fragments

import android.content.Intent
import android.os.Bundle
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.models.data.RecentUserModel
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.models.eventbus.NewChatMessageEvent
import com.dalvivio.app.models.eventbus.RefreshRecentUsersEvent
import com.dalvivio.app.models.eventbus.SetTutorialImageEvent
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.activities.ReviewAlertActivity
import com.dalvivio.app.views.customs.CustomTextView
import com.dalvivio.app.views.listeners.OnSwipeTouchListener
import com.dalvivio.app.views.listeners.QBAuthorizedListener
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.github.marlonlom.utilities.timeago.TimeAgo
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.model.QBUser
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ExploreFragment : BaseFragment() {
    private var likeCount = 0

    private var gestureDetector: GestureDetector? = null
    private var swipeTouchListener: OnSwipeTouchListener? = null

    private var recentUsers = ArrayList<RecentUserModel>()
    internal var currentIndex = -1 // current recent user index

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on each creation, so a kept instance shown again is registered again; the
        // unregister in onDestroy pairs with it.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The inflated view is kept across view re-creation. When it already exists it is returned
        // early.
        rootView = if (rootView == null) {
            inflater.inflate(R.layout.fragment_explore, container, false)
        } else {
            return rootView
        }
        return this.rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering happens in onDestroy, not onDestroyView, to pair with the registration in
        // onCreate.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        super.onResume()
        addSwipeGesture()

        // The flag is cleared before the fetch, so an exception thrown by the fetch does not cause
        // a retry on every resume.
        if (GlobalData.needUpdateScreen) {
            try {
                GlobalData.needUpdateScreen = false
                recentUsers.clear()
                getRecentUsers()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    override fun onPause() {
        super.onPause()
        removeSwipeGesture()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initControls()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedSetTutorialImageEvent(event: SetTutorialImageEvent) {
        setTutorialImage()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedRefreshRecentUsersEvent(event: RefreshRecentUsersEvent) {
        recentUsers.clear()
        getRecentUsers()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedNewChatMessageEvent(event: NewChatMessageEvent) {
        // The fragment stays registered while its view is destroyed in the back stack, so there may
        // be no view to mark.
        view?.findViewById<ImageView>(R.id.messagesImageView)?.setImageResource(R.drawable.ic_chat_fill)
        view?.findViewById<View>(R.id.badgeTextView)?.visibility = View.VISIBLE
    }

    /**
    => Initialize UI components' events
     */
    private fun initControls() {
        // initialize badge
        requireView().findViewById<View>(R.id.badgeTextView).visibility = View.GONE

        // initialize tutorial - if user click, then remove tutorial and get recent users from server
        val tutImgView = requireView().findViewById<ImageView>(R.id.tutorialImageView)
        tutImgView?.setOnClickListener { onClickTutorial() }

        // initialize left menu - for opening global menu
        val menuImgView = requireView().findViewById<ImageView>(R.id.menuImageView)
        menuImgView.setOnClickListener { onClickLeftMenu() }

        // initialize current user image view
        val photoImgView = requireView().findViewById<ImageView>(R.id.photoImageView)
        photoImgView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                val x = event.x.toInt()       // Get touch position
                if (event.action == MotionEvent.ACTION_DOWN) {
                    // A touch in the left 30% of the screen width goes back one user; anything
                    // else goes forward. For example, on a 1080 px wide screen the split is at x =
                    // 324.
                    if (x < resources.displayMetrics.widthPixels * 3 / 10) {
                        setRecentUserInformation(currentIndex - 1)
                    } else {
                        setRecentUserInformation(currentIndex + 1)
                    }
                }
                // Returning false leaves the event unconsumed so other touch handling still
                // receives it. This listener is replaced by the swipe listener in addSwipeGesture.
                return false
            }
        })

        // initialize like button
        val likeImgView = requireView().findViewById<ImageView>(R.id.likeImageView)
        likeImgView.setOnClickListener { onClickLike() }

        // initialize chat button
        val chatTxtView = requireView().findViewById<CustomTextView>(R.id.chatTextView)
        chatTxtView.setOnClickListener { onClickChat() }

        // initialize messages button
        val msgImgView = requireView().findViewById<ImageView>(R.id.messagesImageView)
        msgImgView.setOnClickListener { onClickMessages() }

        // initialize report button
        val reportImgView = requireView().findViewById<ImageView>(R.id.reportImageView)
        reportImgView.setOnClickListener { onClickReport() }
    }

    /**
    => If user click on tutorial image, remove tutorial and get recent users from server
     */
    private fun onClickTutorial() {
        App.preference.put("tutorial_explore", 1)
        setTutorialImage()
    }

    ///////////////////////////////////////////////////////
    // IBAction for controls /////////////////////////////
    ///////////////////////////////////////////////////////
    /**
    => When click like image, like current recent user and show next user information from stack
     */
    internal fun onClickLike() {
        // Likes are ignored until a user is displayed and while the index is outside the list.
        if (currentIndex <= -1 || recentUsers.size <= currentIndex) {
            return
        }

        // mark as liked while the request is running
        val likeImgView = requireView().findViewById<ImageView>(R.id.likeImageView)
        // The heart is shown filled and made unclickable right away, so a second tap cannot send a
        // duplicate like while the request is pending. onFailure(String) restores both.
        likeImgView.setImageResource(R.drawable.ic_heart)
        likeImgView.isClickable = false
        val likedIndex = currentIndex
        WebServiceAPI.likeUser(
            recentUsers[currentIndex],
            GlobalData.me!!,
            object : ResponseCallback<String> {
                override fun onSuccess(data: String) {
                    likeCount++

                    // show alert activity
                    if (likeCount == 10) {
                        likeCount = 0

                        val intent = Intent(context, ReviewAlertActivity::class.java)
                        intent.putExtra("isLike", true)
                        startActivity(intent)
                    }

                    // The liked flag is stored locally so that stepping back to this user shows a
                    // filled, unclickable heart. The liked user's index is used, since the user may
                    // have moved on while the request was pending.
                    recentUsers[likedIndex].is_liked = 1
                    setRecentUserInformation(likedIndex + 1)
                }

                override fun onFailure(error: String) {
                    showMessage(error)
                    requireView().findViewById<ImageView>(R.id.likeImageView)?.setImageResource(R.drawable.ic_heart_empty)
                    requireView().findViewById<ImageView>(R.id.likeImageView)?.isClickable = true
                }

                // An integer error signals the blocked state. The like button is left disabled in
                // this case.
                override fun onFailure(error: Int) {
                    showBlockAlert()
                }
            })
    }

    /**
    => if user taps on chat button, transfer to chat view controller
     */
    private fun onClickChat() {
        checkQBAuthorized(object : QBAuthorizedListener {
            override fun onAuthorized() {
                showProgressDialog("Connecting to chat...")
                WebServiceAPI.getUserProfile(GlobalData.me!!.id, object : ResponseCallback<UserModel> {
                    override fun onSuccess(data: UserModel) {
                        GlobalData.me = data

                        // The profile is re-fetched and stored globally first, so a block applied
                        // on the server since the last load stops the chat.
                        if (data.isBlocked()) {
                            showBlockAlert()
                        } else {
                            val requestGetBuilder = QBRequestGetBuilder()
                            // Only private (one-to-one) dialogs are requested; the matching
                            // occupant is then searched for locally.
                            requestGetBuilder.eq("type", QBDialogType.PRIVATE)
                            getChatDialog(requestGetBuilder)
                        }
                    }

                    override fun onFailure(error: String) {
                        showMessage(error)
                    }
                })
            }

        })
    }


    /**
    => if user click message button, then transfer to message view controller
     */
    private fun onClickMessages() {
        requireView().findViewById<ImageView>(R.id.messagesImageView).setImageResource(R.drawable.ic_chat)
        requireView().findViewById<View>(R.id.badgeTextView).visibility = View.GONE
        replaceFragment(MessagesFragment.new(true))
    }

    /**
    => if user click report button, then report current recent user
     */
    private fun onClickReport() {
        // Reports are ignored until a user is displayed and while the index is outside the list.
        if (currentIndex !in recentUsers.indices) {
            return
        }
        showProgressDialog()
        WebServiceAPI.reportUser(GlobalData.me!!.id, recentUsers[currentIndex].id, object : ResponseCallback<String> {
            override fun onSuccess(data: String) {
                showMessage("This photo has been reported")
                // After removal the next user slides into the same index, so the same index is
                // shown again. If the removed user was last, that index equals the size and
                // triggers a fetch.
                recentUsers.removeAt(currentIndex)
                setRecentUserInformation(currentIndex)
            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            override fun onFailure(error: Int) {
                showBlockAlert()
            }
        })
    }

    /**
    => Get the tutorial image visibility from cache,
    => if tutorial was shown then remove it and get recent users from server
    => else show tutorial image
     */
    private fun setTutorialImage() {
        // A stored value of 0 means the tutorial is still shown. A value of 1 removes the overlay
        // for good and loads users, which is the only place a first load starts besides resume and
        // refresh events.
        when (App.preference.get("tutorial_explore", 0)) {
            0 -> {
                requireView().findViewById<View>(R.id.tutorialImageView).visibility = View.VISIBLE

                requireView().findViewById<ImageView>(R.id.tutorialImageView).setImageResource(R.drawable.img_tutorial_explore)
            }
            1 -> {
                // The overlay is removed from the hierarchy once. The null check keeps later calls
                // from touching a view that is already gone.
                requireView().findViewById<View>(R.id.tutorialImageView)?.let {
                    requireView().findViewById<View>(R.id.tutorialImageView).visibility = View.GONE
                    (rootView as ViewGroup).removeView(requireView().findViewById(R.id.tutorialImageView))
                }
                getRecentUsers()
            }
            else -> {
            }
        }
    }

    /**
    => Get new recent users from server, if user is in blocked state then show alert otherwise
    ===> if recent users are empty stack then show alert to user
    ===> otherwise set current index and get initial user information
     */
    private fun getRecentUsers() {
        showProgressDialog()

        // Paging cursor: the explored timestamp of the last user already held is sent, so the
        // server returns only older entries. When the list is empty an empty string is sent for
        // the first page.
        val lastDate = if (recentUsers.size > 0) recentUsers[recentUsers.size - 1].explored else ""
        WebServiceAPI.getRecentUsers(GlobalData.me!!.id, GlobalData.me!!.gender, lastDate, object : ResponseCallback<List<RecentUserModel>> {
            override fun onSuccess(result: List<RecentUserModel>) {
                if (result.size == 0) {
                    showMessage("No new users. Come back later")
                } else {
                    // New users are appended, not replaced. Display jumps to the first new entry,
                    // e.g. with 5 users held and 3 fetched, index 5 is shown.
                    val index = recentUsers.size
                    recentUsers.addAll(result)
                    setRecentUserInformation(index)
                }
            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            override fun onFailure(error: Int) {
                showBlockAlert()
            }
        })
    }

    ///////////////////////////////////////////////////////////////
    // Profile information set /////////////////////////
    ///////////////////////////////////////////////////////////////
    /**
    => this method shows about recent user and check if recent users stack is empty, if it's empty show new user get alert
     */
    internal fun setRecentUserInformation(index: Int) {
        // Stepping past the end triggers a fetch instead of wrapping. A fetch that returns nothing
        // leaves currentIndex on the last user shown.
        if (index >= recentUsers.size) {
            getRecentUsers()
            return
        }
        // Stepping before the first user is ignored, so currentIndex stays at 0.
        if (index < 0)
            return

        val user = recentUsers[index]
        // set profile information
        val usernameTxtView = requireView().findViewById<CustomTextView>(R.id.usernameTextView)
        usernameTxtView.text = user.name
        val explored =
            DateUtil.getDateFromString(user.explored, "yyyy-MM-dd HH:mm:ss")
        val dateTxtView = requireView().findViewById<CustomTextView>(R.id.dateTextView)
        dateTxtView.text = TimeAgo.using(explored.time)

        // load recent user image
        showProgressDialog("Loading Image ...")

        Picasso.get().load(user.photo.takeIf { it.isNotEmpty() }).placeholder(R.drawable.img_background).error(R.drawable.img_no_profile).into(requireView().findViewById<ImageView>(R.id.photoImageView), object : Callback {
            override fun onSuccess() {
                hideProgressDialog()
            }

            override fun onError(e: Exception?) {
                hideProgressDialog()
            }
        })
        // With no photo Picasso shows the placeholder and calls neither callback.
        if (user.photo.isEmpty()) hideProgressDialog()

        // set like image view status - if is this user liked, set like status
        requireView().findViewById<ImageView>(R.id.likeImageView).setImageResource(if (user.isLiked) R.drawable.ic_heart else R.drawable.ic_heart_empty)
        requireView().findViewById<View>(R.id.likeImageView).isClickable = !user.isLiked

        // currentIndex is updated only after the views are filled. Other handlers read it to pick
        // the user they act on.
        currentIndex = index
    }

    ///////////////////////////////////////////////////////////////
    // MainActivity => OnSwipeTouchListener control /////////////////////////
    ///////////////////////////////////////////////////////////////
    /**
    => adds swipe gesture recognizers to explore screen
     */
    private fun addSwipeGesture() {
        // The swipe listener is built once per fragment. On every resume it replaces the photo's tap
        // listener from initControls, and the detector is re-attached to the activity.
        if (swipeTouchListener == null) {
            swipeTouchListener = object : OnSwipeTouchListener(activity!!) {
                override fun onSwipeRight() {
                    this@ExploreFragment.onClickLike()
                }

                override fun onSwipeLeft() {
                    this@ExploreFragment.setRecentUserInformation(this@ExploreFragment.currentIndex + 1)
                }

                override fun onTapGesture(e: MotionEvent) {
                    val x = e.x.toInt()       // Get touch position
                    if (x < resources.displayMetrics.widthPixels * 3 / 10) {
                        this@ExploreFragment.setRecentUserInformation(this@ExploreFragment.currentIndex - 1)
                    } else {
                        this@ExploreFragment.setRecentUserInformation(this@ExploreFragment.currentIndex + 1)
                    }
                }
            }
            // The activity forwards its touch events to this detector while the fragment is
            // resumed. onPause clears it so the activity does not keep forwarding gestures here.
            gestureDetector = swipeTouchListener?.gestureDetector
        }
        requireView().findViewById<View>(R.id.photoImageView).setOnTouchListener(swipeTouchListener)

        (activity as MainActivity).gestureDetector = gestureDetector
    }

    /**
    => remove swipe gesture recognizers
     */
    private fun removeSwipeGesture() {
        (activity as MainActivity).gestureDetector = null
    }

    ///////////////////////////////////////////////////////////////
    // To start chat with recent user /////////////////////////
    ///////////////////////////////////////////////////////////////
    /**
    => get chat dialog with current recent user
     */
    internal fun getChatDialog(requestBuilder: QBRequestGetBuilder) {
        // A user with no chat id cannot be messaged, so this method stops before any dialog query.
        if (currentIndex !in recentUsers.indices || recentUsers[currentIndex].qb_id.isEmpty()) {
            showMessage("Sorry, user didn't connect to chat yet.")
            return
        }

        ChatHelper.getInstance()?.getDialogs(requestBuilder, object : QBEntityCallback<ArrayList<QBChatDialog>> {
            override fun onSuccess(dialogs: ArrayList<QBChatDialog>, result: Bundle) {
                if (dialogs.isEmpty()) {
                    this@ExploreFragment.createChatDialog()
                } else {
                    for (dialog in dialogs) {
                        // Each dialog's occupants are matched against the viewed user's id parsed
                        // as an integer. The guard in this method rejects an empty qb_id, so
                        // parseInt here throws only on a non-numeric value.
                        if (dialog.occupants.contains(Integer.parseInt(recentUsers[currentIndex].qb_id))) {
                            this@ExploreFragment.transferToChatFragment(dialog)
                            return
                        }
                    }
                    this@ExploreFragment.createChatDialog()
                }
            }

            override fun onError(e: QBResponseException) {
                showMessage(e.localizedMessage)
            }
        })
    }

    /**
    =>  if there is no chat dialog, create chat dialog with current recent user
     */
    private fun createChatDialog() {
        val users = ArrayList<QBUser>()
        val chatUser = QBUser()
        chatUser.id = recentUsers[currentIndex].qb_id.toInt()
        chatUser.login = QBConstants.userName(recentUsers[currentIndex].name)
        // Only the id is needed to add the peer to the new dialog; login and password are filled
        // in alongside it.
        chatUser.password = "<QB_USER_PASSWORD>"
        users.add(ChatHelper.getCurrentUser())
        users.add(chatUser)

        ChatHelper.getInstance()?.createDialogWithSelectedUsers(users, object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, args: Bundle) {
                this@ExploreFragment.transferToChatFragment(dialog)
            }

            override fun onError(e: QBResponseException) {
                showMessage(e.localizedMessage)
            }
        })
    }

    /**
    =>  if there is existing chat dialog, then transfer to chat fragment
     */
    private fun transferToChatFragment(chatDialog: QBChatDialog) {
        // Both the found-dialog path and the created-dialog path end here, so this is where the
        // connecting progress dialog is closed.
        hideProgressDialog()
        val chatUser = ChatUserModel()
        chatUser.name = recentUsers[currentIndex].name
        chatUser.photo = recentUsers[currentIndex].photo
        chatUser.qb_id = recentUsers[currentIndex].qb_id
        chatUser.dialog = chatDialog
        replaceFragment(ChatFragment.new(chatUser))
    }
}
