/*
 * Records a like sent to receiver_id, carrying the sender's display details.
 */
package com.dalvivio.app.models.data

data class LikedUserModel(
    var id: Int,
    var receiver_id: Int,
    var sender_id: Int,
    var sender_name: String,
    var sender_photo: String,
    var sender_qb_id: String,
    var created: String
)
