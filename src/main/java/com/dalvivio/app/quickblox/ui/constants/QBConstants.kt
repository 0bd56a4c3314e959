/*
 * Holds chat service credentials, server endpoints, the shared default password and helpers that
 * put a fixed tag in front of user names and emails.
 */
package com.dalvivio.app.quickblox.ui.constants

object QBConstants {

    const val APP_ID = "YOUR_APP_ID"
    const val AUTH_KEY = "YOUR_AUTH_KEY"
    const val AUTH_SECRET = "YOUR_AUTH_SECRET"
    const val ACCOUNT_KEY = "YOUR_ACCOUNT_KEY"

    const val CHAT_SERVER_DOMAIN = "chat.messaging.example"
    const val SERVER_API_DOMAIN = "https://api.messaging.example"

    const val DEFAULT_PASSWORD = "YOUR_DEFAULT_PASSWORD"

    /**
     * Both helpers add the same prefix, so userName("ann") gives DMMe_ann.
     */
    fun userName(username: String) = "DMMe_$username"
    fun userEmail(email: String) = "DMMe_$email"

    const val ATTACHMENT_URL_TOKEN = "token="
    const val PROPERTY_SAVE_TO_HISTORY = "save_to_history"
    const val DIALOG_PAGE_LIMIT = 30
}
