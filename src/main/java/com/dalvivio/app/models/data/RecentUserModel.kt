/*
 * Holds a user's profile ids; isLiked is true only when is_liked equals exactly 1.
 */
package com.dalvivio.app.models.data

data class RecentUserModel (
    var id: Int,
    var name: String,
    var photo: String,
    var os_id: String,
    var qb_id: String,
    var explored: String,
    var is_liked: Int
) {
    val isLiked: Boolean
        get() {
            return is_liked == 1
        }
}
