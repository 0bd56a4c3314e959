/*
 * Holds one user's profile as Gson maps it from JSON, with the is_blocked key read into isBlocked.
 */
package com.dalvivio.app.models.data

import com.google.gson.annotations.SerializedName

data class UserModel(
    var id:Int,var name:String, var email:String,var birthday:String,var gender:Int,	var seeking:Int,var photo:String,var os_id:String,var qb_id:String,	var premium:Int,var upgrade:Int,var created:String, var explored:String,
    @SerializedName("is_blocked")var isBlocked:Int,
    var isRegistration:Boolean? = false){
    /**
     * Defaults every field to empty, zero or false, except seeking, which starts at 1.
     */
    constructor():this(0,"","","",0,1,"","","",0,0,"","",0,false)

    // The server sends the blocked flag as 1 for a blocked user
    fun isBlocked():Boolean = this.isBlocked==1
}
