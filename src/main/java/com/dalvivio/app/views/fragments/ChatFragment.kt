/*
 * Shows a one-to-one chat screen for the dialog held by chatUser, built on the QuickBlox chat SDK.
 * Once the session is authorized, initControls wires the views, joins the dialog, and loads
 * message history 50 at a time through ChatAdapter. Messages that arrive before the first history
 * page are queued and merged in after it. Outgoing text is scanned against GlobalData.flaggedWords
 * and may be gated behind in-app purchase screens. Image and video attachments are picked through
 * MainActivity, uploaded by AttachmentPreviewAdapter, and sent as separate messages once every
 * pending upload has finished.
 */
package com.dalvivio.app.views.fragments

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.app.AlertDialog
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView

import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.quickblox.models.AttachmentModel
import com.dalvivio.app.quickblox.ui.activity.AttachmentImageActivity
import com.dalvivio.app.quickblox.ui.adapter.AttachmentPreviewAdapter
import com.dalvivio.app.quickblox.ui.adapter.ChatAdapter
import com.dalvivio.app.quickblox.ui.widget.AttachmentPreviewAdapterView
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.quickblox.utils.media.ImagePickHelper
import com.dalvivio.app.quickblox.utils.qb.PaginationHistoryListener
import com.dalvivio.app.quickblox.utils.qb.QbChatDialogMessageListenerImp
import com.dalvivio.app.quickblox.utils.qb.QbDialogHolder
import com.dalvivio.app.utils.PermissionUtil
import com.dalvivio.app.utils.ResourceUtil
import com.dalvivio.app.utils.StorageUtil
import com.dalvivio.app.views.activities.IAPActivity
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.customs.CustomButton
import com.dalvivio.app.views.customs.CustomEditText
import com.dalvivio.app.views.customs.CustomTextView
import com.dalvivio.app.views.listeners.ImagePickedListener
import com.dalvivio.app.views.listeners.QBAuthorizedListener
import com.dalvivio.app.webservices.WebServiceAPI
import com.quickblox.auth.session.QBSessionManager
import com.quickblox.chat.QBChatService
import com.quickblox.chat.model.QBAttachment
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.ui.kit.chatmessage.adapter.listeners.QBChatAttachClickListener
import com.quickblox.ui.kit.chatmessage.adapter.media.video.ui.VideoPlayerActivity
import com.squareup.picasso.Picasso
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersDecoration

import de.hdodenhof.circleimageview.CircleImageView

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.SmackException
import com.dalvivio.app.quickblox.utils.qb.VerboseQbChatConnectionListener

class ChatFragment : BaseFragment() {

    /**
     * Must be set, normally through new, before initControls runs, because the dialog and adapter
     * setup dereference it.
     */
    var chatUser: ChatUserModel? = null
    private lateinit var permissionUtil: PermissionUtil

    /**
     * Tags image-pick results, so only files picked for this screen are added as attachment
     * previews.
     */
    private val REQUEST_CODE_ATTACHMENT = 721

    private var chatAdapter: ChatAdapter? = null

    private var attachmentPreviewAdapter: AttachmentPreviewAdapter? = null
    private val imageAttachClickListener = ImageAttachClickListener()
    private val videoAttachClickListener = VideoAttachClickListener()
    /**
     * Incoming or sent messages that arrive before the first history page has filled the adapter;
     * created lazily by delayShowMessage.
     */
    private var unShownMessages: ArrayList<QBChatMessage>? = null
    private val chatMessageListener = ChatMessageListener()
    private var chatConnectionListener: ConnectionListener? = null

    /**
     * Becomes true after the first successful history load. It decides between addList and
     * addToList and whether new messages go straight into the adapter.
     */
    var checkAdapterInit: Boolean = false
    /**
     * Offset for the next history page. It advances by 50 as soon as a request is issued and is
     * rolled back if that request fails.
     */
    var skipPagination: Int = 0
    /**
     * The list handed to ChatAdapter. scrollMessageListDown and the video click listener read its
     * size and positions directly.
     */
    private var messagesList: ArrayList<QBChatMessage> = ArrayList<QBChatMessage>()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The inflated layout is cached in rootView, so a recreated view reuses it and
        // PermissionUtil is built only once.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_chat, container, false)

            permissionUtil = PermissionUtil(this)
        }

        // ADJUST_RESIZE keeps the input bar above the keyboard. onDestroy switches the window back
        // to ADJUST_NOTHING.
        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN or
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
        )

        return rootView
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        if (grantResults.isEmpty()) {
            return
        }

        // Only the first result is checked. With CAMERA listed first in checkPermission, granting
        // camera but denying storage still opens the picker.
        val permissionGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED

        // Results for any request code other than PermissionUtil's are ignored.
        when (requestCode) {
            PermissionUtil.PERMISSION_REQUEST_CODE -> if (permissionGranted) {
                showPicker()
            } else {
                showMessage("Until grant the permission, we cannot use this function!")
            }
        }
    }

    override fun onResume() {
        super.onResume()
        GlobalData.isChatting = true
    }

    override fun onPause() {
        super.onPause()
        GlobalData.isChatting = false
    }

    override fun onDestroy() {
        super.onDestroy()

        hideKeyboard()
        QBChatService.getInstance().removeConnectionListener(chatConnectionListener)
        // Leaving by the device's back key skips onClickBack: a later message would reach a fragment with no view.
        chatUser?.dialog?.removeMessageListrener(chatMessageListener)

        removeChatMessagesAdapterListeners()

        activity?.window?.setSoftInputMode(
            WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All view and chat setup is deferred until the session is authorized, so nothing below
        // runs for an unauthorized user.
        checkQBAuthorized(object : QBAuthorizedListener {
            override fun onAuthorized() {
                initControls()
            }
        })
    }

    private fun initControls() {
        StorageUtil.clearAppExternalDataDirectoryFileForCache()

        Picasso.get().load(chatUser?.photo?.takeIf { it.isNotEmpty() }).placeholder(R.drawable.ic_menu_profile).error(R.drawable.ic_menu_profile).into(view!!.findViewById<CircleImageView>(R.id.photoImageView))

        view!!.findViewById<CustomTextView>(R.id.titleTextView).text = chatUser?.name

        view!!.findViewById<CustomEditText>(R.id.inputEditText).addTextChangedListener(object : TextWatcher {
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // The check uses the untrimmed text. Typing only spaces enables the button, but
                // onClickSend trims the text and sends nothing.
                view!!.findViewById<CustomButton>(R.id.sendButton).setTextColor(if (view!!.findViewById<CustomEditText>(R.id.inputEditText).text.toString().length == 0) Color.DKGRAY else Color.BLUE)
                view!!.findViewById<CustomButton>(R.id.sendButton).isEnabled = view!!.findViewById<CustomEditText>(R.id.inputEditText).text.toString().length > 0
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun afterTextChanged(s: Editable) {

            }
        })

        // Joins the dialog to the chat service before the message listener is attached; otherwise
        // processMessage would not receive incoming messages.
        chatUser?.dialog?.initForChat(QBChatService.getInstance())
        chatUser?.dialog?.addMessageListener(chatMessageListener)

        // Upload success calls onClickSend again, so sending retries automatically each time
        // another attachment finishes uploading.
        attachmentPreviewAdapter = AttachmentPreviewAdapter(activity!!,
                object : AttachmentPreviewAdapter.OnAttachmentCountChangedListener {
                    override fun onAttachmentCountChanged(count: Int) {
                        view!!.findViewById<ConstraintLayout>(R.id.attachmentContainer).setVisibility(if(count == 0) View.GONE else View.VISIBLE)
                    }
                },
                object : AttachmentPreviewAdapter.OnAttachmentUploadErrorListener {
                    override fun onAttachmentUploadError(e: QBResponseException) {
                        showMessage(e.localizedMessage)
                    }
                },
                object : AttachmentPreviewAdapter.OnAttachmentUploadSuccessListener {
                    override fun onSuccess() {
                        onClickSend()
                    }
                })

        view!!.findViewById<AttachmentPreviewAdapterView>(R.id.attachmentPreviewAdapterView).setAdapter(attachmentPreviewAdapter!!)

        val layoutManager = LinearLayoutManager(activity)
        // Anchors the list to the bottom, so the newest messages stay visible and older pages load
        // above them.
        layoutManager.stackFromEnd = true
        view!!.findViewById<RecyclerView>(R.id.chatsRecyclerView).setLayoutManager(layoutManager)

        // The adapter's pagination callback calls loadChatHistory to fetch older pages as the user
        // scrolls.
        chatAdapter = ChatAdapter(activity!!, chatUser!!, messagesList)
        chatAdapter?.setPaginationHistoryListener(PaginationListener())
        view!!.findViewById<RecyclerView>(R.id.chatsRecyclerView)?.let {
            it.addItemDecoration(StickyRecyclerHeadersDecoration(chatAdapter))
        }
        view!!.findViewById<RecyclerView>(R.id.chatsRecyclerView)?.setAdapter(chatAdapter)

        addChatMessagesAdapterListeners()

        initChatConnectionListener()

        // The progress dialog is hidden by the first successful history callback.
        showProgressDialog()
        loadChatHistory()

        view!!.findViewById<ImageView>(R.id.backImageView)?.setOnClickListener {
            onClickBack()
        }

        view!!.findViewById<ImageView>(R.id.optionImageView)?.setOnClickListener {
            onClickOption()
        }

        view!!.findViewById<ImageView>(R.id.attachmentImageView)?.setOnClickListener {
            onClickAttachment()
        }

        view!!.findViewById<CustomButton>(R.id.sendButton)?.setOnClickListener {
            onClickSend()
        }

        // MainActivity holds a single picked-image listener, and opening this screen replaces
        // whichever listener was set before.
        MainActivity.getInstance().setImagePickedListener(object : ImagePickedListener {
            override fun onImagePicked(requestCode: Int, file: File, isImage: Boolean) {
                if (requestCode == REQUEST_CODE_ATTACHMENT) {
                    attachmentPreviewAdapter?.add(AttachmentModel(file, isImage))
                }
            }
        })
    }

    private fun onClickBack() {
        // Detaches the message listener before leaving, so incoming messages no longer reach this
        // fragment.
        chatUser?.dialog!!.removeMessageListrener(chatMessageListener)
        popFragment()
    }

    private fun onClickAttachment() {
        // When GlobalData.me is null, both comparisons are false and the flow goes straight to the
        // permission check. With gender 0, premium 0 opens the premium screen first; premium set
        // but upgrade 0 opens the upgrade screen.
        if (GlobalData.me?.gender == 0 && GlobalData.me?.premium == 0)
        {
            showPremium()
            return
        }

        if (GlobalData.me?.gender == 0 && GlobalData.me?.upgrade == 0)
        {
            showUpgrade()
            return
        }

        checkPermission()
    }

    private fun checkPermission() {
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Just request the permission, the permission request result will be received in onRequestPermissionsResult() method.
        if (!permissionUtil.checkPermissions(permissions)) {
            permissionUtil.requestPermissions(permissions)
        } else {
            showPicker()
        }
    }

    private fun onClickSend() {
        // Trims the text and splits it on single spaces. For example, " Hello world " gives
        // ["Hello", "world"]; a flagged word "ell" matches "Hello" case-insensitively and its id
        // is reported.
        val words = view!!.findViewById<CustomEditText>(R.id.inputEditText).text.toString().trim { it <= ' ' }.split(" ").toTypedArray()
        for(item in words)
        {
            // Every matching word-and-entry pair sends its own report, so one word matching two
            // entries reports twice. Reports run on the io scheduler, and their failures are only
            // printed.
            for (word in GlobalData.flaggedWords) {
                if(item.toLowerCase().contains(word.text.toLowerCase()))
                {
                    if (GlobalData.me != null) {
                        val id = GlobalData.me!!.id
                        WebServiceAPI.service.sendFlaggedUser(id, word.id)
                            .observeOn(AndroidSchedulers.mainThread()).subscribeOn(
                                Schedulers.io()).subscribe({ response ->
                                println(response)
                            }) { t -> t.printStackTrace() }
                    }
                }
            }
        }

        // Flagging runs before this gate, so text from a blocked sender is still scanned and
        // reported even though nothing is sent.
        if (GlobalData.me?.gender == 0 && GlobalData.me?.premium == 0)
        {
            showPremium()
            return
        }

        val countAttachments = attachmentPreviewAdapter!!.getCount()
        val uploadedAttachments = attachmentPreviewAdapter!!.getUploadedAttachments()

        // Attachments go out only when every previewed attachment has uploaded. With 3 previews
        // and 2 uploaded, only the wait message is shown; the third upload's success callback
        // re-enters here and then sends all 3.
        if (!uploadedAttachments.isEmpty()) {
            if (uploadedAttachments.size == countAttachments) {

                for (attachment in uploadedAttachments) {
                    sendChatMessage(null, attachment)
                }
            } else {

                showMessage(ResourceUtil.getString(R.string.chat_wait_for_attachments_to_upload))
            }
        }

        // Typed text is sent as its own message even while attachments are still pending.
        val text = view!!.findViewById<CustomEditText>(R.id.inputEditText).text.toString().trim({ it <= ' ' })
        if (!TextUtils.isEmpty(text)) {
            sendChatMessage(text, null)
        }
    }

    private fun sendChatMessage(text: String?, attachment: QBAttachment?) {
        val chatMessage = QBChatMessage()
        // A message carries either one attachment or a text body, never both.
        if (attachment != null) {
            chatMessage.addAttachment(attachment)
        } else {
            chatMessage.body = text
        }
        chatMessage.isSaveToHistory = true
        // The send time is stored in whole seconds, not milliseconds.
        chatMessage.dateSent = System.currentTimeMillis() / 1000
        chatMessage.isMarkable = true

        // Null while not connected to chat: sendMessage then throws NotConnectedException, handled below.
        chatMessage.senderId = QBChatService.getInstance().user?.id

        try {

            // If this throws NotConnectedException, the message is neither shown locally nor
            // cleared from the input, so the user can retry.
            chatUser?.dialog!!.sendMessage(chatMessage)

            // Only private dialogs add the sent message to the list here.
            if (QBDialogType.PRIVATE == chatUser?.dialog!!.type) {
                showChatMessage(chatMessage)
            }

            // Clears only what was just sent: the attachment's preview, or the input text.
            if (attachment != null) {
                attachmentPreviewAdapter?.remove(attachment)
            } else {
                view!!.findViewById<CustomEditText>(R.id.inputEditText).setText("")
            }
        } catch (e: SmackException.NotConnectedException) {
            showMessage("Can't send a message, You are not connected to chat")
        }
    }

    private fun showPicker() {
        ImagePickHelper().pickAnImage(this, REQUEST_CODE_ATTACHMENT)
    }

    private fun onClickOption() {
        activity?.let {
            val alert = AlertDialog.Builder(it).create()
            alert.setTitle(R.string.app_name)
            alert.setMessage("Do you want to block and report this user?")

            alert.setButton(DialogInterface.BUTTON_POSITIVE, "Yes",
                DialogInterface.OnClickListener { dialog, which -> deleteDialog() })

            alert.setButton(DialogInterface.BUTTON_NEGATIVE, "No",
                DialogInterface.OnClickListener { dialog, which -> dialog.dismiss() })

            alert.show()
        }
    }

    private fun deleteDialog() {
        showProgressDialog()
        // On success the dialog is removed from the local QbDialogHolder cache as well, before the
        // screen closes.
        ChatHelper.getInstance()?.deleteDialog(chatUser?.dialog!!, object : QBEntityCallback<Void> {
            override fun onSuccess(aVoid: Void?, bundle: Bundle?) {
                hideProgressDialog()
                QbDialogHolder.instance.deleteDialog(chatUser?.dialog!!)
                popFragment()
            }

            override fun onError(e: QBResponseException) {
                showMessage(e.localizedMessage)
            }
        })
    }

    internal fun loadChatHistory() {
        ChatHelper.getInstance()?.loadChatHistory(chatUser?.dialog!!, skipPagination, object : QBEntityCallback<ArrayList<QBChatMessage>> {
            override fun onSuccess(messages: ArrayList<QBChatMessage>, args: Bundle) {
                // Pages are reversed before they reach the adapter, so each page is in the order
                // the list displays.
                messages.reverse()
                // The first page replaces the adapter contents and then flushes messages queued by
                // delayShowMessage. Later pages go through addToList.
                if (!checkAdapterInit) {
                    checkAdapterInit = true

                    chatAdapter?.addList(messages)

                    addDelayedMessagesToAdapter()
                } else {
                    chatAdapter?.addToList(messages)
                }

                hideProgressDialog()
            }

            override fun onError(e: QBResponseException) {
                showMessage(e.localizedMessage)
                // Rolls back the increment made when the request was issued, so the next attempt
                // asks for the same offset.
                skipPagination -= ChatHelper.CHAT_HISTORY_PAGE_SIZE
            }
        })

        // This runs right after the request is issued, before any callback. For example, the first
        // call uses skip 0 and leaves 50, and the next pagination call uses 50 and leaves 100.
        skipPagination += ChatHelper.CHAT_HISTORY_PAGE_SIZE
    }

    private inner class PaginationListener : PaginationHistoryListener {

        override fun downloadMore() {
            loadChatHistory()
        }
    }

    private fun addDelayedMessagesToAdapter() {
        // Queued messages already in the adapter list are skipped, so a message that also came
        // back in the history page is not added twice.
        if (unShownMessages?.isNotEmpty() == true) {

            var adapterMessages: List<QBChatMessage>? = null

            if (null != chatAdapter) {

                adapterMessages = chatAdapter?.list
            }

            for (currentMessage in unShownMessages!!) {
                if (!adapterMessages!!.contains(currentMessage))
                    chatAdapter?.add(currentMessage)
            }
        }
    }

    fun showChatMessage(chatMessage: QBChatMessage) {
        // Until the first history page has loaded, new messages are queued instead of being added.
        // This keeps addList from overwriting them.
        if (isAdapterConnected()) {

            chatAdapter?.add(chatMessage)

            scrollMessageListDown()
        } else {

            delayShowMessage(chatMessage)
        }
    }

    private fun isAdapterConnected(): Boolean {

        return checkAdapterInit
    }

    private fun delayShowMessage(message: QBChatMessage) {
        if (unShownMessages == null) {

            unShownMessages = ArrayList()
        }

        unShownMessages?.add(message)
    }

    private fun scrollMessageListDown() {
        if (messagesList.size != 0) {
            // Jumps to the newest message, which stackFromEnd places at the bottom.
            view!!.findViewById<RecyclerView>(R.id.chatsRecyclerView)?.scrollToPosition(messagesList.size - 1)
        }
    }

    private fun initChatConnectionListener() {

        chatConnectionListener = object : VerboseQbChatConnectionListener(view!!.findViewById<RecyclerView>(R.id.chatsRecyclerView)) {
            override fun reconnectionSuccessful() {
                super.reconnectionSuccessful()

                // Resets paging so the reload after reconnecting starts again from the newest
                // page.
                skipPagination = 0

                // Reload the history of a private chat after reconnecting
                if (chatUser?.dialog!!.type === QBDialogType.PRIVATE) {
                    // Clearing the flag first makes the reload replace the list with the newest
                    // page rather than put it again in front of the messages shown. The load
                    // itself is posted to the UI thread with runOnUiThread.
                    checkAdapterInit = false
                    activity!!.runOnUiThread(object : Runnable {
                        override fun run() {
                            loadChatHistory()
                        }
                    })
                }
            }
        }
        QBChatService.getInstance().addConnectionListener(chatConnectionListener)
    }

    private fun addChatMessagesAdapterListeners() {
        chatAdapter?.setAttachImageClickListener(imageAttachClickListener)
        chatAdapter?.setAttachVideoClickListener(videoAttachClickListener)
    }

    /**
     * Called from onDestroy, so the click listeners stop being registered with the adapter once
     * the fragment is gone.
     */
    private fun removeChatMessagesAdapterListeners() {
        chatAdapter?.removeAttachImageClickListener(imageAttachClickListener)
        chatAdapter?.removeAttachVideoClickListener(videoAttachClickListener)
    }

    private inner class ImageAttachClickListener : QBChatAttachClickListener {

        override fun onLinkClicked(attachment: QBAttachment, messagePosition: Int) {
            // Without a public URL, the viewer gets a download address built from the attachment
            // id and the current session token.
            if (attachment.url == null) {
                val urlPrivateImage = "https://chat-api.example/blobs/" + attachment.id + "/download?token=" + QBSessionManager.getInstance().token
                AttachmentImageActivity.start(activity!!, urlPrivateImage)
            } else
                AttachmentImageActivity.start(activity!!, attachment.url)
        }
    }

    private inner class VideoAttachClickListener : QBChatAttachClickListener {

        override fun onLinkClicked(attachment: QBAttachment, messagePosition: Int) {
            // Uses the adapter position to look up the message in messagesList, to find out who
            // sent the video.
            val chatMessage = messagesList[messagePosition]

            // Users with upgrade 0 can play only videos they sent themselves; any other sender's
            // video opens the upgrade screen instead.
            if (chatMessage.senderId != ChatHelper.getCurrentUser().id && GlobalData.me?.upgrade == 0) {

                showUpgrade()

                return
            }

            // Like the image listener, a missing URL is replaced by a download address built from
            // the id and the current session token.
            if (attachment.url == null) {

                val urlPrivateVideo =
                    "https://chat-api.example/blobs/" + attachment.id + "/download?token=" + QBSessionManager.getInstance().token
                val videoUri = Uri.parse(urlPrivateVideo)

                VideoPlayerActivity.start(activity, videoUri)
            } else {

                val videoUri = Uri.parse(attachment.url)
                VideoPlayerActivity.start(activity, videoUri)
            }
        }
    }

    private inner class ChatMessageListener : QbChatDialogMessageListenerImp() {

        /**
         * Every message the dialog delivers goes through showChatMessage, so it is queued if
         * history has not loaded yet.
         */
        override fun processMessage(dialogId: String, qbChatMessage: QBChatMessage, senderId: Int?) {
            showChatMessage(qbChatMessage)
        }
    }

    private fun showPremium()
    {
        activity?.let {
            val bundle = Bundle()
            // The premium screen is opened with iapType 1 in the extras.
            bundle.putInt("iapType", 1)
            val intent = Intent(it, IAPActivity::class.java)
            intent.putExtras(bundle)
            it.startActivity(intent)
        }
    }

    private fun showUpgrade()
    {
        activity?.let {
            val bundle = Bundle()
            // The upgrade screen is opened with the same IAPActivity but with iapType 2 in the
            // extras.
            bundle.putInt("iapType", 2)
            val intent = Intent(it, IAPActivity::class.java)
            intent.putExtras(bundle)
            it.startActivity(intent)
        }
    }

    companion object {

        /**
         * Builds the fragment with its chat user already set, which initControls requires.
         */
        fun new(chatUser: ChatUserModel): ChatFragment {
            val fragment = ChatFragment()
            fragment.chatUser = chatUser

            return fragment
        }
    }
}
