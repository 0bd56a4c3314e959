package com.dalvivio.app.quickblox.utils.qb

import com.quickblox.chat.exception.QBChatException
import com.quickblox.chat.listeners.QBChatDialogMessageListener
import com.quickblox.chat.model.QBChatMessage

/**
 * A dialog message listener that ignores everything, so subclasses override only what they need.
 */
open class QbChatDialogMessageListenerImp : QBChatDialogMessageListener {

    override fun processMessage(dialogId: String, qbChatMessage: QBChatMessage, senderId: Int?) {
    }

    override fun processError(dialogId: String, e: QBChatException, qbChatMessage: QBChatMessage, senderId: Int?) {
    }
}
