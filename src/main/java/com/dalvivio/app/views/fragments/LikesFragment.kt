/*
 * Shows the current user's liked users in a paged list that can be refreshed by swiping, and opens
 * a private chat with a user who is tapped. getLikedUsers does all the loading: on refresh it
 * replaces the adapter's items, and otherwise it appends the next page, using the last item's
 * created value as the key. A RefreshLikesEvent on the event bus starts the same refresh. A tap
 * first waits for chat authorization; then getChatDialog looks for a private dialog with that
 * user, createChatDialog makes one if none matches, and transferToChatFragment opens the chat
 * screen.
 */
package com.dalvivio.app.views.fragments

import android.os.Bundle
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.LinearLayoutManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.models.data.LikedUserModel
import com.dalvivio.app.models.eventbus.RefreshLikesEvent
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.views.adapters.LikesAdapter
import com.dalvivio.app.views.listeners.QBAuthorizedListener
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.model.QBUser
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.ArrayList

class LikesFragment : BaseFragment() {

    /**
     * Created once in initControls and reused when the view is rebuilt, so its items and listeners
     * persist; getLikedUsers reads its last item as the paging key.
     */
    private var adapter: LikesAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on each creation, so a kept instance shown again is registered again; the
        // unregister in onDestroy pairs with it.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept across view recreation.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_likes, container, false)
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initControls()
    }

    /**
     * Delivered on the main thread, so the adapter and the progress dialog can be touched
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedRefreshLikesEvent(event: RefreshLikesEvent) {
        refreshLikes()
    }

    private fun initControls() {
        if (adapter == null) {
            adapter = LikesAdapter(activity)
            // The load-more footer asks for the next page whenever it becomes visible; clicking
            // the footer does nothing.
            adapter?.setMore(R.layout.load_more, object: RecyclerArrayAdapter.OnMoreListener {
                override fun onMoreShow() {
                    getLikedUsers(false)
                }

                override fun onMoreClick() {
                }

            })
            adapter?.setOnItemClickListener(object: RecyclerArrayAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    checkQBAuthorized(object: QBAuthorizedListener {
                        override fun onAuthorized() {
                            val requestBuilder = QBRequestGetBuilder()
                            requestBuilder.eq("type", QBDialogType.PRIVATE)
                            // allData[position] is read when the tap happens, so after a refresh
                            // the position maps to the current list contents.
                            getChatDialog(requestBuilder, adapter!!.allData[position])
                        }
                    })
                }
            })
        }
        // Reattached on every onViewCreated, because the recycler view belongs to the view while
        // the adapter outlives it.
        view!!.findViewById<EasyRecyclerView>(R.id.likesRecyclerView).adapter = adapter
        view!!.findViewById<EasyRecyclerView>(R.id.likesRecyclerView).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<EasyRecyclerView>(R.id.likesRecyclerView).setRefreshListener(object: SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                getLikedUsers(true)
            }
        })
        view!!.findViewById<ImageView>(R.id.menuImageView).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                onClickLeftMenu()
            }
        })

        // Runs each time the view is created, so returning to this screen shows the progress
        // dialog and reloads the list from the start.
        refreshLikes()
    }

    private fun refreshLikes() {
        // Only this path shows the progress dialog; swipe refresh and load-more rely on the list's
        // own indicators, while onSuccess hides the dialog in every case.
        showProgressDialog()
        getLikedUsers(true)
    }

    private fun getLikedUsers(isRefresh: Boolean) {
        val since: String
        // A refresh or an empty list sends an empty since; otherwise the last loaded item's
        // created value is sent, e.g. with 20 items loaded, allData[19].created.
        if (isRefresh || adapter!!.allData.size == 0)
            since = ""
        else
            since = adapter!!.allData[adapter!!.allData.size - 1].created
        WebServiceAPI.getLikedUsers(GlobalData.me!!.id, since, object : ResponseCallback<List<LikedUserModel>> {
            override fun onSuccess(data: List<LikedUserModel>) {
                hideProgressDialog()
                // The list is cleared only when the response arrives, so the old items stay
                // visible while loading; a page replaces them on refresh and is appended
                // otherwise.
                if (isRefresh) {
                    adapter?.clear()
                }
                adapter?.addAll(data)
            }

            // Both failure branches hide the progress dialog too, in showMessage and showBlockAlert.
            override fun onFailure(error: String) {
                showMessage(error)
            }

            override fun onFailure(error: Int) {
                showBlockAlert()
            }
        })
    }

    fun getChatDialog(requestGetBuilder: QBRequestGetBuilder, likedUser: LikedUserModel) {
        // An empty sender_qb_id means the user has no chat account, so no request is made.
        if (likedUser.sender_qb_id.isNotEmpty()) {
            showProgressDialog("Connecting to chat...")
            // The builder from the click handler limits the results to private dialogs; each one
            // is checked for the liked user's numeric id among its occupants.
            ChatHelper.getInstance()?.getDialogs(requestGetBuilder, object : QBEntityCallback<ArrayList<QBChatDialog>> {
                override fun onSuccess(dialogs: ArrayList<QBChatDialog>, bundle: Bundle) {
                    if (dialogs.isEmpty()) {
                        createChatDialog(likedUser)
                    } else {
                        for (dialog in dialogs) {
                            // For example, sender_qb_id "42" matches a dialog whose occupants
                            // include 42. The first match wins, and return stops the search so
                            // that no new dialog is created.
                            if (dialog.occupants.contains(likedUser.sender_qb_id.toInt())) {
                                transferToChatFragment(dialog, likedUser)
                                return
                            }
                        }
                        createChatDialog(likedUser)
                    }
                }

                override fun onError(e: QBResponseException) {
                    showMessage(e.localizedMessage)
                }
            })
        } else {
            showMessage("Sorry, user didn't connect to chat yet.")
        }
    }

    private fun createChatDialog(likedUser: LikedUserModel) {
        // The new dialog's user list holds the current chat user followed by the liked user, who
        // is built from the sender's id and a login derived from sender_name.
        val users = ArrayList<QBUser>()
        val user = QBUser()
        user.id = likedUser.sender_qb_id.toInt()
        user.login = QBConstants.userName(likedUser.sender_name)
        user.password = "<QB_USER_PASSWORD>"
        users.add(ChatHelper.getCurrentUser())
        users.add(user)

        ChatHelper.getInstance()?.createDialogWithSelectedUsers(users, object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, args: Bundle) {
                transferToChatFragment(dialog, likedUser)
            }

            override fun onError(e: QBResponseException) {
                showMessage(e.localizedMessage)
            }
        })
    }
    
    private fun transferToChatFragment(chatDialog: QBChatDialog, likedUser: LikedUserModel) {
        // Hides the progress dialog shown in getChatDialog once a dialog is found or created; the
        // error paths go through showMessage instead.
        hideProgressDialog()
        val model = ChatUserModel()
        model.name = likedUser.sender_name
        model.photo = likedUser.sender_photo
        model.qb_id = likedUser.sender_qb_id
        model.dialog = chatDialog
        // ChatFragment receives the liked user's name, photo and chat id together with the chosen
        // dialog.
        replaceFragment(ChatFragment.new(model))
    }
}
