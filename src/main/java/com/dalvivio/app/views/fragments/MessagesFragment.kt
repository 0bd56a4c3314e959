/*
 * Shows the current user's chat dialogs as a paged, pull-to-refresh list of chat partners, with
 * the newest last message first. After the chat session is authorized, initControls builds the
 * adapter, listeners and request builder once, registers the QuickBlox listeners and loads the
 * first page. Each load fetches a page of dialogs through ChatHelper at the shared skip offset and
 * stores them in QbDialogHolder. It then asks the web service for the partners' profiles and
 * merges them into the adapter. Incoming chat and system messages go to DialogsManager, whose
 * onDialogUpdated callback here removes or re-sorts rows, and onDestroy removes every
 * registration.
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
import com.dalvivio.app.models.eventbus.RefreshMessagesEvent
import com.dalvivio.app.quickblox.managers.DialogsManager
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.quickblox.utils.qb.QbChatDialogMessageListenerImp
import com.dalvivio.app.quickblox.utils.qb.QbDialogHolder
import com.dalvivio.app.views.adapters.ChatUsersAdapter
import com.dalvivio.app.views.listeners.QBAuthorizedListener
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.jude.easyrecyclerview.EasyRecyclerView
import com.jude.easyrecyclerview.adapter.RecyclerArrayAdapter
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBIncomingMessagesManager
import com.quickblox.chat.QBSystemMessagesManager
import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.listeners.QBSystemMessageListener
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.core.request.QBRequestGetBuilder

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class MessagesFragment : BaseFragment(), DialogsManager.ManagingDialogsCallbacks {

    /**
     * Taken from QBChatService when listeners are registered and kept so onDestroy removes
     * listeners from the same managers.
     */
    private var incomingMessagesManager: QBIncomingMessagesManager? = null
    private var systemMessagesManager: QBSystemMessagesManager? = null

    /**
     * Paging offset copied into requestBuilder.skip before each load: reset to 0 for a first page
     * and raised by DIALOG_PAGE_LIMIT per load-more, so after two load-mores it equals twice the
     * limit.
     */
    private var skipRecords = 0
    private var adapter: ChatUsersAdapter? = null
    private var requestBuilder: QBRequestGetBuilder? = null
    /**
     * Set only by the new() factory and false otherwise; it chooses both the top-left icon and
     * what tapping it does.
     */
    private var isShowBackButton = false

    companion object {
        fun new(isShowBackButton: Boolean): MessagesFragment {
            val fragment = MessagesFragment()
            fragment.isShowBackButton = isShowBackButton
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered on each creation, so a kept instance shown again is registered again; the
        // unregister in onDestroy pairs with it.
        EventBus.getDefault().register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The root view is kept between view recreations.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_messages, container, false)
        }
        return rootView
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        unregisterQbChatListeners()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        checkQBAuthorized(object : QBAuthorizedListener {
            override fun onAuthorized() {
                initControls()
            }
        })
    }

    /**
     * Created lazily in initControls and reused, so a recreated view keeps the same manager and
     * listener instances that unregisterQbChatListeners later removes.
     */
    private var dialogsManager: DialogsManager? = null
    private var dialogsMessagesListener: QBChatDialogMessageListener? = null
    private var systemMessagesListener: SystemMessagesListener? = null

    override fun onNewDialogLoaded(chatDialog: QBChatDialog) {
    }

    /**
     * A dialog missing from the holder loses its row: the first matching row is removed and the
     * return ends the method. A dialog still held only reorders all rows by last message time,
     * descending; rows with no dialog go last.
     */
    override fun onDialogUpdated(dialogId: String) {
        if (!QbDialogHolder.instance.hasDialogWithId(dialogId)) {
            adapter?.allData!!.forEach {
                if (it.dialog?.dialogId == dialogId) {
                    adapter?.remove(it)
                    return
                }
            }
        } else {
            val result = adapter?.allData!!.sortedByDescending { it.dialog?.lastMessageDateSent }
            adapter?.clear()
            adapter?.addAll(result)
        }
    }

    override fun onDialogCreated(chatDialog: QBChatDialog) {

    }

    /**
     * Delivered on the main thread, so the reload and its progress dialog run on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onReceivedRefreshMessagesEvent(event: RefreshMessagesEvent) {
        refreshMessages()
    }

    /**
     * Runs only after checkQBAuthorized reports success, because the listeners and dialog loads
     * need a chat session.
     */
    private fun initControls() {
        if (isShowBackButton)
            view!!.findViewById<ImageView>(R.id.menuImageView).setImageResource(R.drawable.ic_back)
        else
            view!!.findViewById<ImageView>(R.id.menuImageView).setImageResource(R.drawable.ic_menu)

        if (dialogsMessagesListener == null)
            dialogsMessagesListener = AllDialogsMessageListener()

        if (systemMessagesListener == null)
            systemMessagesListener = SystemMessagesListener()

        if (dialogsManager == null)
            dialogsManager = DialogsManager()

        if (requestBuilder == null)
            requestBuilder = QBRequestGetBuilder()

        // The adapter is built once, so rows and the paging setup survive view recreation while
        // the recycler view is rebound below.
        if (adapter == null) {
            adapter = ChatUsersAdapter(activity)

            adapter?.setMore(R.layout.load_more, object : RecyclerArrayAdapter.OnMoreListener {
                override fun onMoreShow() {
                    // Advances the offset by one page before requesting it, appending silently
                    // with the holder kept.
                    skipRecords += QBConstants.DIALOG_PAGE_LIMIT
                    requestBuilder?.skip = skipRecords
                    loadDialogsFromQb(true, false)
                }

                override fun onMoreClick() {
                }
            })

            adapter?.setOnItemClickListener(object : RecyclerArrayAdapter.OnItemClickListener {
                override fun onItemClick(position: Int) {
                    // Opens the chat for the row model at the tapped position.
                    replaceFragment(ChatFragment.new(adapter?.allData!![position]))
                }
            })
        }

        view!!.findViewById<EasyRecyclerView>(R.id.chatUsersRecyclerView).adapter = adapter
        view!!.findViewById<EasyRecyclerView>(R.id.chatUsersRecyclerView).layoutManager = LinearLayoutManager(activity)
        view!!.findViewById<EasyRecyclerView>(R.id.chatUsersRecyclerView).setRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                // Pull-to-refresh reloads page one without a progress dialog but clears the holder
                // and rows.
                skipRecords = 0
                requestBuilder?.skip = skipRecords
                loadDialogsFromQb(true, true)
            }
        })

        view!!.findViewById<ImageView>(R.id.menuImageView).setOnClickListener {
            onClickLeft()
        }

        registerQbChatListeners()

        refreshMessages()
    }

    /**
     * Non-silent first-page load that clears old data, used on first setup and on
     * RefreshMessagesEvent.
     */
    private fun refreshMessages() {
        skipRecords = 0
        requestBuilder?.skip = skipRecords
        loadDialogsFromQb(false, true)
    }

    private fun onClickLeft() {
        if (isShowBackButton)
            popFragment()
        else
            onClickLeftMenu()
    }

    /**
     * silentUpdate suppresses the progress dialog; clearDialogHolder both empties QbDialogHolder
     * before storing the page and is passed on as clearRows to replace the adapter rows.
     */
    private fun loadDialogsFromQb(silentUpdate: Boolean, clearDialogHolder: Boolean) {

        if (!silentUpdate)
            showProgressDialog()

        ChatHelper.getInstance()?.getDialogs(requestBuilder!!, object : QBEntityCallback<ArrayList<QBChatDialog>> {
            override fun onSuccess(dialogs: ArrayList<QBChatDialog>, bundle: Bundle) {
                if (clearDialogHolder)
                    QbDialogHolder.instance.clear()

                // Dialogs with no last message sender are dropped, so they reach neither the
                // holder nor the list.
                val returnedDialogs: ArrayList<QBChatDialog> = dialogs.filter { it.lastMessageUserId != null } as ArrayList<QBChatDialog>

                QbDialogHolder.instance.addDialogs(returnedDialogs)

                this@MessagesFragment.getChatUsers(returnedDialogs, clearDialogHolder)
            }

            override fun onError(e: QBResponseException) {
                showMessage(e.localizedMessage)
            }
        })

    }

    /**
     * Builds one partner id per dialog, then fetches those users and pairs each with its dialog.
     */
    private fun getChatUsers(dialogs: ArrayList<QBChatDialog>, clearRows: Boolean) {
        val idsArr = ArrayList<String>()
        val aryChatDialogs = ArrayList<QBChatDialog>()

        for (dialog in dialogs) {
            // the chat partner is whichever of the first two occupants isn't the current user
            if (dialog.occupants[0] == Integer.parseInt(GlobalData.me?.qb_id!!))
                idsArr.add(dialog.occupants[1].toString())
            else
                idsArr.add(dialog.occupants[0].toString())

            aryChatDialogs.add(dialog)
        }

        // A first page from refresh or pull-to-refresh clears the old rows. Load-more pages
        // append instead.
        if (clearRows)
            adapter?.clear()

        // With no partner ids, no web request is made; the adapter still receives an empty batch
        // and the progress dialog is hidden here.
        if (idsArr.isEmpty()) {
            hideProgressDialog()
            adapter?.addAll(ArrayList())

            return
        }

        // Ids are sent comma-joined, for example partners 205 and 317 become "205,317".
        WebServiceAPI.getChatUsers(GlobalData.me?.id!!, idsArr.joinToString(separator = ","), object : ResponseCallback<List<ChatUserModel>> {
            override fun onSuccess(data: List<ChatUserModel>) {
                hideProgressDialog()

                val models = ArrayList<ChatUserModel>()

                // Each returned user is attached to the first dialog in this page whose occupants
                // include its qb_id; users matching no dialog are not added.
                data.forEach { model ->
                    for (dialog in aryChatDialogs) {
                        if (dialog.occupants.contains(model.qb_id.toInt())) {
                            model.dialog = dialog

                            models.add(model)

                            break
                        }
                    }
                }

                // New models join the existing rows and the whole list is re-added sorted by last
                // message time descending, so appended pages still interleave by date.
                val chatUsers = adapter?.allData!!

                chatUsers.addAll(models)
                adapter?.clear()
                adapter?.addAll(chatUsers.sortedByDescending { it.dialog?.lastMessageDateSent })
            }

            override fun onFailure(error: String) {
                showMessage(error)
            }

            // A failure that carries a response code shows the block alert for any code.
            override fun onFailure(responseCode: Int) {
                showBlockAlert()
            }
        })
    }

    private fun registerQbChatListeners() {
        incomingMessagesManager = QBChatService.getInstance().incomingMessagesManager
        systemMessagesManager = QBChatService.getInstance().systemMessagesManager

        // Listeners are the instances built in initControls; this fragment also subscribes to
        // DialogsManager callbacks such as onDialogUpdated.
        incomingMessagesManager?.addDialogMessageListener(dialogsMessagesListener ?: AllDialogsMessageListener())
        systemMessagesManager?.addSystemMessageListener(systemMessagesListener ?: SystemMessagesListener())
        dialogsManager?.addManagingDialogsCallbackListener(this)
    }

    /**
     * Called from onDestroy; managers that were never set are skipped through the safe calls.
     */
    private fun unregisterQbChatListeners() {
        incomingMessagesManager?.removeDialogMessageListrener(dialogsMessagesListener)
        systemMessagesManager?.removeSystemMessageListener(systemMessagesListener)
        dialogsManager?.removeManagingDialogsCallbackListener(this)
    }

    /**
     * Forwards messages from other users to DialogsManager; the current user's own messages are
     * ignored.
     */
    private inner class AllDialogsMessageListener : QbChatDialogMessageListenerImp() {
        override fun processMessage(dialogId: String, qbChatMessage: QBChatMessage, senderId: Int?) {
            if (senderId != ChatHelper.getCurrentUser().id) {
                dialogsManager?.onGlobalMessageReceived(dialogId, qbChatMessage)
            }
        }
    }

    private inner class SystemMessagesListener : QBSystemMessageListener {
        override fun processMessage(qbChatMessage: QBChatMessage) {
            dialogsManager?.onSystemMessageReceived(qbChatMessage)
        }

        /**
         * Errors from system messages are ignored.
         */
        override fun processError(e: QBChatException, qbChatMessage: QBChatMessage) {}
    }

}
