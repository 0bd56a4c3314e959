/*
 * The app's start: loads the in-app purchase list, then opens the main screen for a user saved
 * under the "user" preference, or else shows the auth screen.
 */
package com.dalvivio.app.views.activities

import android.content.Intent
import android.os.Bundle
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.data.IAPModel
import com.dalvivio.app.models.data.UserModel
import com.dalvivio.app.models.eventbus.InitInAppBillingEvent
import com.dalvivio.app.views.fragments.AuthFragment
import com.dalvivio.app.webservices.ResponseCallback
import com.dalvivio.app.webservices.WebServiceAPI
import com.google.gson.Gson
import org.greenrobot.eventbus.EventBus

class LauncherActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The purchase list is requested first and arrives later, whichever branch below runs. On
        // success it replaces GlobalData.iaps and posts InitInAppBillingEvent. A failure is
        // dropped, so iaps keeps its earlier value.
        WebServiceAPI.getIAPData(object : ResponseCallback<List<IAPModel>> {
            override fun onSuccess(data: List<IAPModel>) {
                GlobalData.iaps = data
                EventBus.getDefault().post(InitInAppBillingEvent())
            }

            override fun onFailure(error: String) {
            }
        })

        // An empty value means no user was saved, which leads to the auth screen. Otherwise the
        // stored JSON becomes GlobalData.me before MainActivity is started.
        val savedUser = App.preference["user", ""]
        if (savedUser.isNotEmpty()) {
            GlobalData.me = Gson().fromJson(savedUser, UserModel::class.java)
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing keeps the launcher out of the back stack, so Back from the main screen
            // does not return here.
            finish()
        } else {
            setContentView(R.layout.activity_launcher)
            // After a recreation the fragment manager restores the AuthFragment by itself. Adding
            // one only on a fresh start avoids stacking a second copy.
            if (savedInstanceState == null) supportFragmentManager.beginTransaction().add(R.id.container, AuthFragment()).commit()
        }
    }
}
