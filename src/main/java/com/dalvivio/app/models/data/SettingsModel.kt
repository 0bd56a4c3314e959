/*
 * Holds alert settings as integer flags; the chat and review Booleans are true only at 1.
 */
package com.dalvivio.app.models.data

import com.google.gson.annotations.SerializedName

data class SettingsModel (
    var chat_alert: Int = 0,
    var review_alert: Int = 0,
    @SerializedName("boost_alert")
    var boostAlert: Int = 0
) {
    val isEnabledChatAlert: Boolean
        get() {
            return chat_alert == 1
        }

    val isEnabledReviewAlert: Boolean
        get() {
            return review_alert == 1
        }
}
