/*
 * Wraps a Retrofit service and turns each server call into a callback. Every public method calls
 * one WebService endpoint, runs the request on the RxJava io scheduler and delivers the outcome on
 * the Android main thread. A non-null body goes to ResponseCallback.onSuccess, either whole or
 * reduced to one field such as name or message. A null body or a null message becomes
 * WSConfig.SERVER_ERROR_MESSAGE. Failures take two paths: an HttpException body is parsed by
 * getErrorMessage, and any other throwable passes its localized message, while several methods
 * first report a WSConfig.forbiddenCode status as a bare integer.
 */
package com.dalvivio.app.webservices

import android.net.Uri
import com.dalvivio.app.GlobalData
import com.dalvivio.app.models.data.ChatUserModel
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.models.data.LikedUserModel
import com.dalvivio.app.models.data.RecentUserModel
import com.dalvivio.app.models.data.SettingsModel
import com.dalvivio.app.models.data.UserModel
import com.google.gson.Gson
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Responsible for holding retrofit setup
 * Handle and provide request api to server
 */
object WebServiceAPI {

    /**
     * Built with an RxJava2 call adapter, so endpoints return Rx types, and a Gson converter for
     * JSON bodies. It is a var, so each method uses whatever instance is assigned at the moment it
     * is called.
     */
    var service: WebService
     /**
      * Runs once, when the object is first accessed. If Retrofit.Builder rejects
      * WSConfig.BASE_URL, the exception is thrown here and the object cannot be initialised.
      */
     init {
        service = Retrofit.Builder()
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(WSConfig.BASE_URL)
                .build()
                .create(WebService::class.java)
    }

    /**
     * Request in-app purchase data from server
     *
     * @param callback List of data
     */
    fun getIAPData(callback: ResponseCallback<List<IAPModel>>) {
        // subscribeOn moves the network call to the io scheduler wherever it sits in the chain,
        // and observeOn makes both lambdas run on the main thread. The Disposable returned by
        // subscribe is dropped, so the caller cannot cancel this request and the callback fires
        // whenever the response arrives.
        service.IAPData
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // HttpException means the server answered with an error status, so its
                            // body is read for a message. Any other throwable, such as a
                            // connection or conversion failure, uses its own localized message, or
                            // NETWORK_ERROR_MESSAGE when that message is null.
                            when (it) {
                                is HttpException -> callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Request settings data from server
     *
     * @param callback Settings data
     */
    fun getSettings(callback: ResponseCallback<SettingsModel>) {
        // A null SettingsModel is reported as SERVER_ERROR_MESSAGE, never passed on as null.
        service.getSettings()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // There is no forbiddenCode branch here, so every HTTP error status,
                            // that one included, reaches the caller as a text message.
                            when (it) {
                                is HttpException -> callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Check device id
     *
     * @param callback Name returned for the device
     */
    fun checkDeviceID(callback: ResponseCallback<String>) {
        // Sends the device ID from GlobalData, read when this runs, and forwards only the
        // response's name field, not the whole object.
        service.checkDeviceID(GlobalData.getDeviceID())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { response ->
                            if (response != null) callback.onSuccess(response.name)
                            else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE)
                        },
                        {
                            // Error handling matches getSettings: each HTTP status becomes text.
                            when (it) {
                                is HttpException -> callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Sign up user
     *
     * @param user Data user to send to server
     * @param callback Sign up response from server
     */
    fun signUp(user: UserModel,
               password: String,
               callback: ResponseCallback<UserModel>
    ) {
        // All arguments are positional, so their order must match the WebService.signUp
        // parameters. The password travels separately because it is not taken from the UserModel,
        // and the device ID is added from GlobalData.
        service.signUp(user.name, user.email, password, user.birthday, user.gender, user.seeking, user.qb_id, user.os_id, GlobalData.getDeviceID())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A status equal to WSConfig.forbiddenCode goes to the Int overload of
                            // onFailure with no text, so the caller can branch on the code. Any
                            // other status with a body such as {"message":"Email taken"} instead
                            // yields onFailure("Email taken").
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Sign in user
     *
     * @param username User username
     * @param password User password
     * @param callback Sign in response from server
     */
    fun signIn(username: String,
               password: String,
               callback: ResponseCallback<UserModel>
    ) {
        // The credentials are sent together with the current device ID.
        service.signIn(username, password, GlobalData.getDeviceID())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // Same split as signUp: the forbidden status arrives as an Int, all
                            // other statuses as parsed text.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Get chat users
     *
     * @param userId User id
     * @param qbIds Ids of users to get chat data
     * @param callback List of chat users
     */
    fun getChatUsers(userId: Int,
                     qbIds: String,
                     callback: ResponseCallback<List<ChatUserModel>>
    ) {
        // qbIds is forwarded as one string, so the caller must format several ids into it.
        service.getChatUsers(userId, qbIds)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status reaches the caller as an Int code, not a message.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Get user profile
     *
     * @param userId User id
     * @param callback User profile data
     */
    fun getUserProfile(userId: Int,
                       callback: ResponseCallback<UserModel>
    ) {
        // A null profile body counts as a server error.
        service.getUserProfile(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // Unlike most user-scoped calls here, a forbiddenCode status is turned
                            // into a message string.
                            when (it) {
                                is HttpException -> callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Upload photo
     *
     * @param userId User id
     * @param photoUri Photo to process for upload
     * @param callback Photo upload process result
     */
    fun addUserPhoto(userId: Int,
                     photoUri: Uri,
                     callback: ResponseCallback<String>
    ) {

        // The part is built on the calling thread, but the file bytes are read only when OkHttp
        // writes the body on the io thread. A file that cannot be read therefore shows up in the
        // error lambda, not here. The form field is named photo and the file name sent is always
        // photo.jpg, whatever the source file is called.
        val photoPart = MultipartBody.Part.createFormData(
                "photo",
                "photo.jpg",
                RequestBody.create(MediaType.parse("image/jpg"), File(photoUri.path))
        )

        // Success is judged by the message field alone: a body whose message is null is reported
        // as SERVER_ERROR_MESSAGE.
        service.addUserPhoto(userId, photoPart)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status is passed as an Int; other HTTP errors are passed
                            // as text from the body.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Report user
     *
     * @param userId User id
     * @param receiverId Receiver id of reported user
     * @param callback Report response from server
     */
    fun reportUser(userId: Int,
                   receiverId: Int,
                   callback: ResponseCallback<String>
    ) {
        // Sends the reporting user's id and the reported user's id. On success the caller receives
        // only the server's message text.
        service.reportUser(userId, receiverId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // Same failure split as addUserPhoto.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Get recent users
     *
     * @param userId User id
     * @param gender User Gender
     * @param lastExplored Last explored value
     * @param callback List of users
     */
    fun getRecentUsers(userId: Int,
                       gender: Int,
                       lastExplored: String,
                       callback: ResponseCallback<List<RecentUserModel>>
    ) {
        // gender and lastExplored are forwarded unchanged. An empty list is still a non-null body,
        // so it calls onSuccess.
        service.getRecentUsers(userId, gender, lastExplored)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status reaches the caller as an Int code.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Boost user profile
     *
     * @param userId User id
     * @param callback Boost result
     */
    fun boostProfile(userId: Int,
                     callback: ResponseCallback<String>
    ) {
        // The caller gets the server's message text, or SERVER_ERROR_MESSAGE when it is missing.
        service.boostProfile(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status is passed as an Int; any other status is passed
                            // as a parsed message.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Update one signal id
     *
     * @param userId User id
     * @param oneSignalId One Signal Id
     * @param callback Service response
     */
    fun updateOneSignalId(userId: Int,
                          oneSignalId: String,
                          callback: ResponseCallback<String>
    ) {
        // The oneSignalId string is sent as given, with no local check.
        service.updateOneSignalId(userId, oneSignalId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // This call reports a forbiddenCode status as text, unlike
                            // updateUserPremiumType and updateUserUpgradeType, which pass the bare
                            // code.
                            when (it) {
                                is HttpException -> callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Update user premium type
     *
     * @param userId User id
     * @param premiumType premium Type
     * @param callback Service response
     */
    fun updateUserPremiumType(userId: Int,
                              premiumType: Int,
                              callback: ResponseCallback<String>
    ) {
        // premiumType is forwarded as a raw Int, so the caller must supply a value the server
        // accepts.
        service.updateUserPremiumType(userId, premiumType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status reaches the caller as an Int code.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Update user upgrade type
     *
     * @param userId User id
     * @param upgradeType Upgrade Type
     * @param callback Service response
     */
    fun updateUserUpgradeType(userId: Int,
                              upgradeType: Int,
                              callback: ResponseCallback<String>
    ) {
        // upgradeType is forwarded as a raw Int, in the same way as premiumType above.
        service.updateUserUpgradeType(userId, upgradeType)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // The failure split is identical to updateUserPremiumType.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Sending like request to server
     *
     * @param receiver Data of user who will receive like
     * @param sender Data of user who send request like
     * @param callback Service response
     */
    fun likeUser(receiver: RecentUserModel,
                 sender: UserModel,
                 callback: ResponseCallback<String>
    ) {
        // Sends the receiver's id and os_id together with the sender's id, name, photo and qb_id
        // in one request. Both models must already hold these fields when this is called.
        service.likeUser(receiver.id, receiver.os_id, sender.id, sender.name, sender.photo, sender.qb_id)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status reaches the caller as an Int code; other failures
                            // arrive as text.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Get liked users list
     *
     * @param userId User id
     * @param lastCreated Last created value
     * @param callback List of liked users
     */
    fun getLikedUsers(userId: Int,
                      lastCreated: String,
                      callback: ResponseCallback<List<LikedUserModel>>
    ) {
        // lastCreated is forwarded as given, and an empty returned list counts as success.
        service.getLikedUsers(userId, lastCreated)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { if (it != null) callback.onSuccess(it) else callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // A forbidden status reaches the caller as an Int code.
                            when (it) {
                                is HttpException -> if (it.code() == WSConfig.forbiddenCode) callback.onFailure(it.code()) else callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Send random messages to users
     *
     * @param userId User id
     * @param callback Service response
     * @return Rx Request
     */
    fun randomMessages(userId: Int,
                       callback: ResponseCallback<String>
    ) : Disposable{
        // This is the only method that returns its Disposable. The caller can dispose it to
        // abandon the request, after which neither lambda runs.
        return service.randomMessages(userId)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeOn(Schedulers.io())
                .subscribe(
                        { it?.message?.let { msg -> callback.onSuccess(msg) } ?: callback.onFailure(WSConfig.SERVER_ERROR_MESSAGE) },
                        {
                            // forbiddenCode gets no special branch here, so every HTTP error
                            // becomes text.
                            when (it) {
                                is HttpException -> callback.onFailure(getErrorMessage(it))
                                else -> callback.onFailure(it?.localizedMessage ?: WSConfig.NETWORK_ERROR_MESSAGE)
                            }
                        }
                )
    }

    /**
     * Get error message from HttpException
     *
     * @param e HttpException
     * @return Message of exception
     *
     */
    private fun getErrorMessage(e: HttpException): String {
        // response() holds the failed Retrofit response, and errorBody is the raw body the server
        // sent with the error status.
        val errorBody = e.response().errorBody()
        return if (errorBody != null) {
            try {
                // string() consumes the body, and an OkHttp body can be read only once, so this
                // method should run at most once per exception. For example, {"message":"Invalid
                // token"} yields Invalid token, while {} parses with a null message and falls back
                // to NETWORK_ERROR_MESSAGE.
                Gson().fromJson<MessageResponse>(errorBody.string(), MessageResponse::class.java).message ?: WSConfig.NETWORK_ERROR_MESSAGE
            } catch (ex: Exception) {
                // This branch is reached when the body is not JSON that maps to MessageResponse,
                // or when reading the body fails.
                ex.printStackTrace()
                // The exception's own message is returned in place of any text from the server.
                ex.localizedMessage
            }
        } else {
            // When there is no error body at all, the generic network message is returned.
            WSConfig.NETWORK_ERROR_MESSAGE
        }
    }

}
