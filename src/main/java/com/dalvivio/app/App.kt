/*
 * Sets up app-wide state when the process starts: onCreate publishes the Application and a
 * PreferenceUtil through the companion's lateinit fields, then starts OneSignal. onCreate does not
 * run either register method, and registerOneSignal's callback does nothing while GlobalData.me is
 * null.
 */
package com.dalvivio.app

import android.app.Application
import com.dalvivio.app.utils.PreferenceUtil
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.onesignal.OneSignal
import com.quickblox.core.QBSettings

class App : Application() {

    override fun onCreate() {
        super.onCreate()

        // This is set first because GlobalData.getDeviceID and StorageUtil read App.instance, and
        // reading it before this line throws.
        instance = this
        preference = PreferenceUtil(this)
        OneSignal.init(this)
    }

    fun registerQuickBloxPushManager() {
        QBSettings.getInstance().isEnablePushNotification = true
    }

    /**
     * Sends this device's push id to the server and keeps it on the signed-in user.
     */
    fun registerOneSignal() {
        OneSignal.idsAvailable { userId, _ ->
            val me = GlobalData.me ?: return@idsAvailable
            WebServiceAPI.updateOneSignalId(me.id, userId, object : ResponseCallback<String> {
                override fun onSuccess(data: String) {
                    // The id is stored only once the server accepts it, so a failed update leaves
                    // the old os_id in place.
                    me.os_id = userId
                }

                override fun onFailure(error: String) {
                }
            })
        }
    }

    companion object {
        lateinit var instance: App
        lateinit var preference: PreferenceUtil
    }
}
