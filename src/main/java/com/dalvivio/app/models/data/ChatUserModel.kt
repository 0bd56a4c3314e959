/*
 * Holds a chat contact; every field has a default, so the dialog stays null until assigned.
 */
package com.dalvivio.app.models.data

import com.quickblox.chat.model.QBChatDialog

data class ChatUserModel (
    var id: Int = 0,
    var name: String = "",
    var photo: String = "",
    var qb_id: String = "",
    var dialog: QBChatDialog? = null
)
