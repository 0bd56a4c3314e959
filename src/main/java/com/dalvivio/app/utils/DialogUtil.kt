/*
 * Shows a modal progress dialog built from the dlg_progress layout, with the message placed in its
 * tvMessage view. It returns the dialog so the caller can dismiss it later.
 */
package com.dalvivio.app.utils

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.support.v7.app.AlertDialog
import android.view.LayoutInflater
import android.widget.TextView
import com.dalvivio.app.R

object DialogUtil {
    @SuppressLint("InflateParams")
    fun showProgressDialog(context: Context, message: String): AlertDialog? {
        return try {
            val contentView = LayoutInflater.from(context).inflate(R.layout.dlg_progress, null)
            val tvMessage = contentView.findViewById<TextView>(R.id.tvMessage)
            tvMessage.text = message
            // The dialog cannot be cancelled, so the back key and outside taps leave it open; only
            // the caller's dismiss closes it.
            val dialog = AlertDialog.Builder(context).setView(contentView).setCancelable(false).show()
            // A transparent window background leaves only the inflated layout visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog
        } catch (e: Exception) {
            e.printStackTrace()
            // Any failure while building or showing the dialog returns null, so callers must allow
            // for having no dialog.
            null
        }
    }
}
