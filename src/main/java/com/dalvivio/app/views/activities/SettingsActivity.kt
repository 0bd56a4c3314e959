/*
 * Settings screen with four controls: close finishes the activity, feedback opens an email
 * composer, and the terms and privacy items open web pages through the inherited openURL.
 */
package com.dalvivio.app.views.activities

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.ImageView
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.views.customs.CustomTextView

class SettingsActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)

        initControls()
    }

    private fun initControls() {
        findViewById<ImageView>(R.id.closeImageView)
                .setOnClickListener {
                    finish()
                }

        findViewById<CustomTextView>(R.id.feedbackTextView)
                .setOnClickListener {
                    onClickFeedback()
                }
        findViewById<CustomTextView>(R.id.termsTextView)
                .setOnClickListener {
                    openURL("http://app.example/terms.html")
                }

        findViewById<CustomTextView>(R.id.privacyTextView)
                .setOnClickListener {
                    openURL("http://app.example/privacy.html")
                }
    }

    /**
     * ACTION_SENDTO with a mailto: data URI targets email apps. The recipient, subject and body
     * are passed as extras.
     */
    private fun onClickFeedback() {
        val intent = Intent(Intent.ACTION_SENDTO).apply {
            type = "text/plain"
            data = Uri.parse("mailto:")
            putExtra(Intent.EXTRA_EMAIL, arrayOf("support@app.example"))
            putExtra(Intent.EXTRA_SUBJECT, "Contact Us")
            // The body embeds the current user's id and name, so GlobalData.me, its id and its
            // name must be non-null or the !! throws.
            putExtra(Intent.EXTRA_TEXT, "Want to get in touch? Send us a message.\n\nUserId: ${GlobalData.me?.id!!}\nUsername: ${GlobalData.me?.name!!}")
        }
        startActivity(intent)
    }
}
