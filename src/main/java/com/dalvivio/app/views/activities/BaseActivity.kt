/*
 * Base for the app's activities that keeps at most one progress dialog on screen and gives
 * subclasses toast, URL and blocked-account helpers.
 */
package com.dalvivio.app.views.activities

import android.content.Intent
import android.net.Uri
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.utils.DialogUtil

open class BaseActivity : AppCompatActivity() {

    /**
     * The current progress dialog, if any. Each show call dismisses the previous one first.
     */
    private var dlgProgress: AlertDialog? = null

    /**
     * Also hides any progress dialog, so failure paths can report an error with one call.
     */
    protected fun showMessage(message: String) {
        hideProgressDialog()

        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    protected fun showProgressDialog() {
        if (dlgProgress != null) {
            dlgProgress?.dismiss()
        }
        dlgProgress = DialogUtil.showProgressDialog(this, "Please wait...")
    }

    protected fun showProgressDialog(message: String) {
        if (dlgProgress != null) {
            dlgProgress?.dismiss()
        }
        dlgProgress = DialogUtil.showProgressDialog(this, message)
    }

    protected fun hideProgressDialog() {
        if (dlgProgress != null) {
            dlgProgress?.dismiss()
        }
    }

    protected fun openURL(url: String) {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
        startActivity(intent)
    }

    /**
     * Pressing OK clears the cached user, finishes this activity and then ends the whole process
     * with System.exit(0).
     */
    protected fun showBlockAlert() {
        hideProgressDialog()
        val dialog = AlertDialog.Builder(this).create()
        dialog.setTitle(R.string.app_name)
        dialog.setMessage("Your account is blocked")
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK") { dialog, which ->
            GlobalData.me = null

            finish()

            System.exit(0)
        }
        dialog.show()
    }
}
