/*
 * Asks the user to turn on push notifications. Either choice posts SetTutorialImageEvent and
 * closes the screen. It extends plain Activity, not BaseActivity.
 */
package com.dalvivio.app.views.activities

import android.app.Activity
import android.os.Bundle
import android.view.View
import com.dalvivio.app.App
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.models.eventbus.SetTutorialImageEvent
import kotlinx.android.synthetic.main.activity_push_notification_permission.*
import org.greenrobot.eventbus.EventBus

class PushNotificationPermissionActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_push_notification_permission)

        initControls()
    }

    private fun initControls() {
        // The image shows only when the cached user's gender equals 0. A null user also hides it.
        notificationsImageView.visibility = if (GlobalData.me?.gender == 0) View.VISIBLE else View.INVISIBLE

        closeImageView.setOnClickListener {
            onClickClose()
        }

        yesButton.setOnClickListener {
            onClickYes()
        }
    }

    /**
     * Posted on both paths, so subscribers learn that this screen is done.
     */
    private fun onClickClose() {
        EventBus.getDefault().post(SetTutorialImageEvent())

        finish()
    }

    private fun onClickYes() {
        // Registers with both push services before closing. Nothing is registered if the user
        // closes instead.
        App.instance.registerQuickBloxPushManager()
        App.instance.registerOneSignal()

        onClickClose()
    }
}
