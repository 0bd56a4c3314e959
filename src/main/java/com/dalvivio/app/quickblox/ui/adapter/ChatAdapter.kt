/*
 * Adapts a QuickBlox chat message list for a RecyclerView and adds sticky date headers that group
 * messages by calendar day. Binding a row does three things: it asks for older history when the
 * top row appears, it marks an unread incoming message as read, and it then lets the base adapter
 * draw the row. Older pages are added at the front with addToList, and live messages are added at
 * the end with add. Attachment image URLs get the current session token appended, and the result
 * is stored back on the attachment.
 */
package com.dalvivio.app.quickblox.ui.adapter

import android.content.Context
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.quickblox.utils.qb.PaginationHistoryListener
import com.dalvivio.app.utils.DateUtil
import com.dalvivio.app.utils.ResourceUtil
import com.quickblox.auth.session.QBSessionManager
import com.quickblox.chat.model.QBAttachment
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.helper.CollectionsUtil
import com.quickblox.ui.kit.chatmessage.adapter.QBMessagesAdapter
import com.squareup.picasso.Picasso
import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter
import java.net.URI
import java.net.URISyntaxException
import java.util.Calendar
import java.util.Date
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPException

class ChatAdapter(context: Context, private val chatUser: ChatUserModel, chatMessages: List<QBChatMessage>) :
        QBMessagesAdapter<QBChatMessage>(context, chatMessages), StickyRecyclerHeadersAdapter<RecyclerView.ViewHolder> {
    private var paginationListener: PaginationHistoryListener? = null

    /**
     * Item count at the time of the last history request, so each list size triggers at most one
     * request.
     */
    private var previousGetCount: Int = 0

    /**
     * Inserts the page at index 0 in its given order, and the range notification shifts the
     * existing rows down.
     */
    fun addToList(items: List<QBChatMessage>) {
        chatMessages.addAll(0, items)
        notifyItemRangeInserted(0, items.size)
    }

    override fun add(item: QBChatMessage) {
        chatMessages.add(item)
        notifyItemInserted(chatMessages.size - 1)
    }


    /**
     * The pagination check runs before any other binding. Marking the message read here means a
     * message counts as read once its row is bound.
     */
    override fun onBindViewHolder(holder: QBMessagesAdapter.QBMessageViewHolder, position: Int) {
        downloadMore(position)
        val chatMessage = getItem(position)
        if (isIncoming(chatMessage)) {
            if (!isRead(chatMessage)) {
                readMessage(chatMessage)
            }
        }
        super.onBindViewHolder(holder, position)
    }


    /**
     * Three cases. A non-blob host is returned as is. A blob URL that contains the token marker is
     * cut just after the marker and the current session token is appended. Any other blob URL gets
     * ".json?token=" plus the token. With no URL, the URL is built from the blob base and the
     * attachment id, for example base + id + "/download?token=" + token.
     */
    override fun getImageUrl(position: Int): String {
        val attach = getQBAttach(position)
        val url :String = when {
            attach.url != null -> {
                val baseUrl = attach.url
                when {
                    !isBlobHost(baseUrl) -> baseUrl
                    baseUrl.contains(QBConstants.ATTACHMENT_URL_TOKEN) -> {
                        baseUrl.substring(0, baseUrl.indexOf(QBConstants.ATTACHMENT_URL_TOKEN) + QBConstants.ATTACHMENT_URL_TOKEN.length) + QBSessionManager.getInstance().token
                    }
                    else -> baseUrl + ".json?token=" + QBSessionManager.getInstance().token
                }
            }
            else ->{
                BLOB_BASE_URL + attach.id +
                        "/download?token=" + QBSessionManager.getInstance().token
            }
        }
        // Storing the result means later calls start from this URL instead of the id.
        attach.url = url
        return url
    }

    /**
     * Hosts are compared case-insensitively. A relative URL has a null host and returns false, and
     * an unparsable URL also returns false.
     */
    private fun isBlobHost(url: String): Boolean {
        return try {
            val host = URI(url).host ?: return false
            host.equals(URI(BLOB_BASE_URL).host, ignoreCase = true)
        } catch (e: URISyntaxException) {
            false
        }
    }

    /**
     * Hides the per-message time for incoming text bubbles, and the next method does the same for
     * outgoing ones.
     */
    override fun onBindViewMsgLeftHolder(holder: TextMessageHolder?, chatMessage: QBChatMessage?, position: Int) {
        holder?.timeTextMessageTextView?.visibility = View.GONE
        super.onBindViewMsgLeftHolder(holder, chatMessage, position)
    }

    override fun onBindViewMsgRightHolder(holder: TextMessageHolder?, chatMessage: QBChatMessage?, position: Int) {
        holder?.timeTextMessageTextView?.visibility = View.GONE
        super.onBindViewMsgRightHolder(holder, chatMessage, position)
    }

    /**
     * Both views are set on every bind because holders are recycled. When upgrade is 1, the lock
     * is hidden and the play icon is shown; otherwise the reverse applies.
     */
    override fun onBindViewAttachLeftVideoHolder(holder: VideoAttachHolder, chatMessage: QBChatMessage, position: Int) {
        val videoLock = holder.itemView.findViewById<ImageView>(R.id.msg_video_attach_lock)
        videoLock.visibility = if(GlobalData.me != null && GlobalData.me?.upgrade == 1) View.GONE else View.VISIBLE

        holder.playIcon.visibility = if(GlobalData.me != null && GlobalData.me?.upgrade == 1) View.VISIBLE else View.GONE

        super.onBindViewAttachLeftVideoHolder(holder, chatMessage, position)
    }
    override fun displayAvatarImage(url: String?, imageView: ImageView?) {
        // An empty URL becomes null, so Picasso shows the placeholder instead of being given an
        // empty path.
        Picasso.get().load(url?.takeIf { it.isNotEmpty() }).placeholder(R.drawable.ic_default_avatar).error(R.drawable.ic_default_avatar).into(imageView)
    }

    /**
     * Messages the current user sent show that user's own photo, and every other message,
     * including a null message, shows the chat partner's photo.
     */
    override fun obtainAvatarUrl(valueType: Int, chatMessage: QBChatMessage?): String? {
        var url: String? = null
        when (chatMessage?.senderId) {
            ChatHelper.getCurrentUser().id -> {
                if (GlobalData.me != null) {
                    url = GlobalData.me?.photo
                }
            }
            else -> url = chatUser.photo

        }
        return url
    }

    /**
     * Does nothing when no dialog is set. Connection errors are only logged, so the message stays
     * unread and the read is retried the next time the row is bound.
     */
    private fun readMessage(chatMessage: QBChatMessage) {
        try {
            if (chatUser.dialog != null) {
                chatUser.dialog!!.readMessage(chatMessage)
            }
        } catch (e: XMPPException) {
            Log.w(TAG, e)
        } catch (e: SmackException.NotConnectedException) {
            Log.w(TAG, e)
        }

    }

    /**
     * A message with null or empty readIds counts as unread.
     */
    private fun isRead(chatMessage: QBChatMessage): Boolean {
        val currentUserId = ChatHelper.getCurrentUser().id
        var isRead = false
        if (!CollectionsUtil.isEmpty(chatMessage.readIds)) {
            isRead = chatMessage.readIds.contains(currentUserId)
        }
        return isRead
    }

    fun setPaginationHistoryListener(paginationListener: PaginationHistoryListener) {
        this.paginationListener = paginationListener
    }


    /**
     * Example: with 20 items, binding row 0 requests more history and stores 20. Rebinding row 0
     * before new items arrive does nothing, and after a page of 20 the count is 40, so row 0
     * requests again. The listener must be set before row 0 is bound.
     */
    private fun downloadMore(position: Int) {
        if (position == 0 && itemCount != previousGetCount) {
            paginationListener!!.downloadMore()
            previousGetCount = itemCount
        }
    }

    override fun getHeaderId(position: Int): Long {
        val message = getItem(position)
        // dateSent is in seconds, so it is multiplied by 1000 to get milliseconds. Messages from
        // the same day give the same ddMMyyyy number and share one header, and a leading zero in
        // the day is lost by toLong.
        val dateString = DateUtil.getStringFromDate(Date(message.dateSent * 1000), "ddMMyyyy")
        return dateString.toLong()
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup): RecyclerView.ViewHolder {
        val view = inflater.inflate(R.layout.view_chat_message_header, parent, false)
        return object : RecyclerView.ViewHolder(view) {}
    }

    override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val headerTextView = holder.itemView.findViewById<TextView>(R.id.dateHeaderTextView)
        val chatMessage = getItem(position)
        // Today and Yesterday are found by comparing "MMMM dd" strings against the message's
        // formatted date.
        val today = DateUtil.getStringFromDate(Date(), "MMMM dd")
        val dateMessage = DateUtil.getStringFromDate(Date(chatMessage.dateSent * 1000), "MMMM dd")
        when (dateMessage) {
            today -> headerTextView.text = "Today"
            else -> {
                val c = Calendar.getInstance()
                c.add(Calendar.DATE, -1)
                when (dateMessage) {
                    DateUtil.getStringFromDate(Date(c.timeInMillis), "MMMM dd") -> headerTextView.text = "Yesterday"
                    else -> {
                        headerTextView.text = DateUtil.getStringFromDate(Date(chatMessage.dateSent * 1000), "MMMM dd")
                    }
                }
            }
        }

        // Only the header of the first row gets the extra top margin. Other headers are set back
        // to zero because header views are reused.
        val layoutParams = headerTextView.layoutParams as ConstraintLayout.LayoutParams

        if (position == 0) {
            layoutParams.topMargin = ResourceUtil.getDimen(R.dimen.chat_date_header_top_margin).toInt()
        } else {
            layoutParams.topMargin = 0
        }

        headerTextView.layoutParams = layoutParams

    }

    companion object {

        private val TAG = ChatAdapter::class.java.simpleName

        /**
         * Base for building attachment download URLs, and the host that isBlobHost compares
         * against.
         */
        private const val BLOB_BASE_URL = "https://api.chat.example/blobs/"
    }
}
