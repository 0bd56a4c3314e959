/*
 * The app's single entry to QuickBlox chat: login (REST sign-in, then chat), dialogs of the signed-in user and
 * dialog history. Every result reaches the caller's callback on the main thread.
 */
package com.dalvivio.app.quickblox.utils.chat

import android.os.Bundle
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.qb.callback.QbEntityCallbackTwoTypeWrapper
import com.dalvivio.app.quickblox.utils.qb.callback.QbEntityCallbackWrapper
import com.quickblox.chat.QBChatService
import com.quickblox.chat.QBRestChatService
import com.quickblox.chat.model.QBChatDialog
import com.quickblox.chat.model.QBChatMessage
import com.quickblox.chat.model.QBDialogType
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.request.QBRequestGetBuilder
import com.quickblox.users.QBUsers
import com.quickblox.users.model.QBUser

class ChatHelper private constructor() {

    val isLogged: Boolean
        get() = QBChatService.getInstance().isLoggedIn

    /**
     * Signs in with the user's login and password, then logs in to chat as the signed-in user.
     */
    fun login(user: QBUser, callback: QBEntityCallback<Void>) {
        QBUsers.signIn(user).performAsync(object : QbEntityCallbackTwoTypeWrapper<QBUser, Void>(callback) {
            override fun onSuccess(result: QBUser, bundle: Bundle?) {
                user.id = result.id
                QBChatService.getInstance().login(user, QbEntityCallbackWrapper(callback))
            }
        })
    }

    fun getDialogById(dialogId: String, callback: QBEntityCallback<QBChatDialog>) {
        QBRestChatService.getChatDialogById(dialogId).performAsync(QbEntityCallbackWrapper(callback))
    }

    /**
     * One page (QBConstants.DIALOG_PAGE_LIMIT dialogs from the builder's skip) of the user's dialogs matching the
     * builder, newest last message first.
     */
    fun getDialogs(requestBuilder: QBRequestGetBuilder, callback: QBEntityCallback<ArrayList<QBChatDialog>>) {
        requestBuilder.limit = QBConstants.DIALOG_PAGE_LIMIT
        QBRestChatService.getChatDialogs(null, requestBuilder).performAsync(QbEntityCallbackWrapper(callback))
    }

    /**
     * Creates the private dialog of the given users (the current user and one other); the server answers with
     * the existing one when the pair already has a dialog.
     */
    fun createDialogWithSelectedUsers(users: List<QBUser>, callback: QBEntityCallback<QBChatDialog>) {
        val dialog = QBChatDialog()
        dialog.type = QBDialogType.PRIVATE
        dialog.setOccupantsIds(users.map { it.id })
        QBRestChatService.createChatDialog(dialog).performAsync(QbEntityCallbackWrapper(callback))
    }

    fun deleteDialog(dialog: QBChatDialog, callback: QBEntityCallback<Void>) {
        QBRestChatService.deleteDialog(dialog.dialogId, false).performAsync(QbEntityCallbackWrapper(callback))
    }

    /**
     * The page of CHAT_HISTORY_PAGE_SIZE messages after the newest `skip` ones, newest first.
     */
    fun loadChatHistory(dialog: QBChatDialog, skip: Int, callback: QBEntityCallback<ArrayList<QBChatMessage>>) {
        val builder = QBRequestGetBuilder()
        builder.skip = skip
        builder.limit = CHAT_HISTORY_PAGE_SIZE
        QBRestChatService.getDialogMessages(dialog, builder).performAsync(QbEntityCallbackWrapper(callback))
    }

    companion object {
        const val CHAT_HISTORY_PAGE_SIZE = 50

        private val instance = ChatHelper()

        fun getInstance(): ChatHelper? = instance

        /**
         * The user logged in to chat; callers use it only after login.
         */
        fun getCurrentUser(): QBUser =
            QBChatService.getInstance().user ?: throw IllegalStateException("Not logged in to chat")
    }
}
