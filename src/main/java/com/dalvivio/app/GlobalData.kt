package com.dalvivio.app

import android.provider.Settings
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.webservices.FlaggedWord

object GlobalData {
    var me: UserModel? = null
    var needUpdateScreen = false
    var iaps: List<IAPModel> = ArrayList()
    var flaggedWords = ArrayList<FlaggedWord>()
    /**
     * True while a chat screen is shown, so new-message banners are not raised over it.
     */
    var isChatting = false

    fun getDeviceID(): String {
        return Settings.Secure.getString(App.instance.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
