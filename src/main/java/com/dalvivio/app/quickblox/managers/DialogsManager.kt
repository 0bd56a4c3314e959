/*
 * Keeps the dialogs in QbDialogHolder up to date as chat messages arrive, and tells its listeners (the dialogs
 * list) which dialog was updated, loaded or created.
 */
package com.dalvivio.app.quickblox.managers

import android.os.Bundle
import android.util.Log
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.quickblox.utils.qb.QbDialogHolder
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import java.util.concurrent.CopyOnWriteArraySet

class DialogsManager {

    private val managingDialogsCallbackListeners = CopyOnWriteArraySet<ManagingDialogsCallbacks>()

    fun addManagingDialogsCallbackListener(listener: ManagingDialogsCallbacks) {
        managingDialogsCallbackListeners.add(listener)
    }

    fun removeManagingDialogsCallbackListener(listener: ManagingDialogsCallbacks) {
        managingDialogsCallbackListeners.remove(listener)
    }

    /**
     * A message from someone else: the held dialog takes it as its last message and counts it unread; a dialog
     * not held yet is loaded and added.
     */
    fun onGlobalMessageReceived(dialogId: String, chatMessage: QBChatMessage) {
        val dialog = QbDialogHolder.instance.getChatDialogById(dialogId)
        if (dialog != null) {
            dialog.lastMessage = chatMessage.body
            dialog.lastMessageDateSent = chatMessage.dateSent
            dialog.lastMessageUserId = chatMessage.senderId
            dialog.unreadMessageCount = (dialog.unreadMessageCount ?: 0) + 1
            managingDialogsCallbackListeners.forEach { it.onDialogUpdated(dialogId) }
        } else {
            loadDialog(dialogId) { loaded ->
                managingDialogsCallbackListeners.forEach { it.onNewDialogLoaded(loaded) }
            }
        }
    }

    /**
     * A system message names a dialog the user was added to: it is loaded and added.
     */
    fun onSystemMessageReceived(systemMessage: QBChatMessage) {
        val dialogId = systemMessage.dialogId ?: return
        loadDialog(dialogId) { loaded ->
            managingDialogsCallbackListeners.forEach { it.onDialogCreated(loaded) }
        }
    }

    private fun loadDialog(dialogId: String, then: (QBChatDialog) -> Unit) {
        ChatHelper.getInstance()?.getDialogById(dialogId, object : QBEntityCallback<QBChatDialog> {
            override fun onSuccess(dialog: QBChatDialog, bundle: Bundle?) {
                QbDialogHolder.instance.addDialog(dialog)
                then(dialog)
            }

            override fun onError(e: QBResponseException) {
                Log.w(TAG, "Cannot load dialog $dialogId", e)
            }
        })
    }

    interface ManagingDialogsCallbacks {
        fun onDialogCreated(chatDialog: QBChatDialog)

        fun onDialogUpdated(dialogId: String)

        fun onNewDialogLoaded(chatDialog: QBChatDialog)
    }

    companion object {
        private val TAG = DialogsManager::class.java.simpleName
    }
}
