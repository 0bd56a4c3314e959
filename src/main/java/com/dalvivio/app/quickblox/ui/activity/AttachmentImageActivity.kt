/*
 * Shows one chat image full-screen. start puts the url into the intent under EXTRA_URL, and
 * onCreate has Picasso load it into attachmentImageView.
 */
package com.dalvivio.app.quickblox.ui.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ImageView
import com.dalvivio.app.R
import com.squareup.picasso.Picasso

/**
 * Shows a chat image attachment full-screen, loaded from the url it was started with.
 */
class AttachmentImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_attachment_image)

        Picasso.get().load(intent.getStringExtra(EXTRA_URL)).into(findViewById<ImageView>(R.id.attachmentImageView))
    }

    companion object {
        private const val EXTRA_URL = "url"

        /**
         * EXTRA_URL is private, so this method is the only way to hand the activity its url.
         */
        fun start(context: Context, url: String) {
            context.startActivity(Intent(context, AttachmentImageActivity::class.java).putExtra(EXTRA_URL, url))
        }
    }
}
