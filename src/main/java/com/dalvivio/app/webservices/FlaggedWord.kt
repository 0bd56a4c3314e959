/*
 * Models one flagged word, mapped by Gson from the JSON keys text and id.
 */
package com.dalvivio.app.webservices

import com.google.gson.annotations.SerializedName

data class FlaggedWord(
        @SerializedName("text") var text: String,
        @SerializedName("id") var id: String
)
