/*
 * The app's cache of loaded dialogs by id. MessagesFragment fills it from each dialogs page, DialogsManager keeps
 * its dialogs up to date as messages arrive, and ChatFragment drops a deleted one.
 */
package com.dalvivio.app.quickblox.utils.qb

import com.quickblox.chat.model.QBChatDialog

class QbDialogHolder private constructor() {

    private val dialogs = LinkedHashMap<String, QBChatDialog>()

    fun getChatDialogById(dialogId: String): QBChatDialog? = dialogs[dialogId]

    fun hasDialogWithId(dialogId: String): Boolean = dialogs.containsKey(dialogId)

    fun addDialog(dialog: QBChatDialog) {
        dialogs[dialog.dialogId] = dialog
    }

    fun addDialogs(dialogs: List<QBChatDialog>) {
        dialogs.forEach { addDialog(it) }
    }

    fun deleteDialog(dialog: QBChatDialog) {
        dialogs.remove(dialog.dialogId)
    }

    fun clear() {
        dialogs.clear()
    }

    companion object {
        val instance = QbDialogHolder()
    }
}
