package com.dalvivio.app.webservices

import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.models.data.LikedUserModel
import com.dalvivio.app.models.data.RecentUserModel
import com.dalvivio.app.models.data.SettingsModel
import com.dalvivio.app.models.data.UserModel

import io.reactivex.Observable

import java.util.ArrayList

import okhttp3.MultipartBody

import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Interface containing different remote endpoints
 */
interface WebService {

    @get:GET(WSConfig.API_URL + "/iaps")
    val IAPData: Observable<List<IAPModel>>

    @GET(WSConfig.API_URL + "/users/device")
    fun checkDeviceID(@Query("device_id") device_id: String): Observable<CheckDeviceIDResponse>

    @GET(WSConfig.API_URL + "/settings")
    fun getSettings(): Observable<SettingsModel>

    @GET(WSConfig.API_URL + "/flaggedwords")
    fun getFlaggedWords(): Observable<ArrayList<FlaggedWord>>

    @POST(WSConfig.API_URL + "/flagged-user")
    @FormUrlEncoded
    fun sendFlaggedUser(@Field("user_id") userId: Int, @Field("flaggedword_id") flaggedwordId: String): Observable<String>

    /**
     * Check if a user's name and password match with those on the server
     *
     * @param username the user name of the user requesting sign-in
     * @param password the password of the user requesting sign-in
     * @param device_id the device Id of the user requesting sign-in
     * @return an observable wrapper of a User object representing user information that was queried
     * from the webservice
     */
    @POST(WSConfig.API_URL + "/users/signin")
    @FormUrlEncoded
    fun signIn(
            @Field("user_name") username: String,
            @Field("user_password") password: String,
            @Field("user_device_id") device_id: String
    ): Observable<UserModel>

    /**
     * Add a new user given the credentials provided by the user
     *
     * @param username the user name of the user requesting sign-up
     * @param email the email address of the user requesting sign-up
     * @param password the password of the user requesting sign-up
     * @param birthday the birthday of the user requesting sign-up
     * @param gender the gender of the user requesting sign-up
     * @param seeking the preferred gender of potential match the user is seeking
     * @param qb_id the Quickblox ID of the user
     * @param os_id the OneSignal ID of the user
     * @param device_id the device Id of the user
     * @return an observable wrapper of a User object representing user information that was queried
     * from the webservice
     */
    @POST(WSConfig.API_URL + "/users")
    @FormUrlEncoded
    fun signUp(
            @Field("user_name") username: String,
            @Field("user_email") email: String,
            @Field("user_password") password: String,
            @Field("user_birthday") birthday: String,
            @Field("user_gender") gender: Int,
            @Field("user_seeking") seeking: Int,
            @Field("user_qb_id") qb_id: String,
            @Field("user_os_id") os_id: String,
            @Field("user_device_id") device_id: String
    ): Observable<UserModel>

    @PUT(WSConfig.API_URL + "/users/{user_id}/onesignal")
    @FormUrlEncoded
    fun updateOneSignalId(
            @Path("user_id") user_id: Int,
            @Field("user_os_id") user_os_id: String
    ): Observable<MessageResponse>

    @GET(WSConfig.API_URL + "/users/{user_id}")
    fun getUserProfile(@Path("user_id") user_id: Int): Observable<UserModel>

    /**
     * Get a list of recent users for the given user ID
     *
     * @param user_id [Int] the current user's ID
     * @param gender [Int] the current user's preference
     * @param last_explored [String] the last explored marker
     * @return a list of recent users
     */
    @GET(WSConfig.API_URL + "/users/{user_id}/recent")
    fun getRecentUsers(
            @Path("user_id") user_id: Int,
            @Query("gender") gender: Int,
            @Query("last_explored") last_explored: String
    ): Observable<List<RecentUserModel>>

    @GET(WSConfig.API_URL + "/likes/{user_id}")
    fun getLikedUsers(@Path("user_id") user_id: Int, @Query("last_created") last_created: String): Observable<List<LikedUserModel>>

    @GET(WSConfig.API_URL + "/users/messages")
    fun getChatUsers(@Query("user_id") userId: Int, @Query("qb_ids") qb_ids: String): Observable<List<ChatUserModel>>

    @FormUrlEncoded
    @POST(WSConfig.API_URL + "/likes")
    fun likeUser(
            @Field("receiver_id") receiver_id: Int,
            @Field("receiver_os_id") receiver_os_id: String,
            @Field("sender_id") sender_id: Int,
            @Field("sender_name") sender_name: String,
            @Field("sender_photo") sender_photo: String,
            @Field("sender_qb_id") sender_qb_id: String
    ): Observable<MessageResponse>

    @FormUrlEncoded
    @PUT(WSConfig.API_URL + "/users/{user_id}/upgrade")
    fun updateUserUpgradeType(@Path("user_id") user_id: Int, @Field("upgrade_type") upgrade_type: Int):
            Observable<MessageResponse>

    @FormUrlEncoded
    @PUT(WSConfig.API_URL + "/users/{user_id}/premium")
    fun updateUserPremiumType(@Path("user_id") user_id: Int, @Field("premium_type") premium_type: Int):
            Observable<MessageResponse>

    @GET(WSConfig.API_URL + "/users/{user_id}/send-random-messages")
    fun randomMessages(@Path("user_id") userId: Int): Observable<MessageResponse>

    /**
     * Activate the boost feature for a given user.
     * @param user_id the current user's ID
     * @return an observable wrapper of a message response
     */
    @PUT(WSConfig.API_URL + "/users/{user_id}/boost")
    fun boostProfile(@Path("user_id") user_id: Int): Observable<MessageResponse>

    /**
     * Reports a user
     * @param user_id the current user's ID
     * @param receiver_id the ID of the reported user
     * @return an observable wrapper of a message response
     */
    @POST(WSConfig.API_URL + "/users/{user_id}/report")
    @FormUrlEncoded
    fun reportUser(@Path("user_id") user_id: Int, @Field("receiver_id") receiver_id: Int): Observable<MessageResponse>

    @Multipart
    @POST(WSConfig.API_URL + "/users/{user_id}/photos")
    fun addUserPhoto(@Path("user_id") user_id: Int, @Part photo: MultipartBody.Part?): Observable<MessageResponse>

}
