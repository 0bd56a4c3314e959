/*
 * Base class giving fragments shared helpers: swapping fragments in the same container, toasts,
 * one tracked progress dialog, hiding the keyboard, opening links, opening the main menu, logging
 * into chat before chat work, and the blocked-account alert. Subclasses set rootView in
 * onCreateView; replaceFragment takes its parent's id as the container. Only one progress dialog
 * is held at a time in dlgProgress, and showMessage and showBlockAlert hide it before showing
 * anything.
 */
package com.dalvivio.app.views.fragments

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Toast

import com.dalvivio.app.GlobalData
import com.dalvivio.app.R
import com.dalvivio.app.quickblox.ui.constants.QBConstants
import com.dalvivio.app.quickblox.utils.chat.ChatHelper
import com.dalvivio.app.utils.DialogUtil
import com.dalvivio.app.views.activities.MainActivity
import com.dalvivio.app.views.listeners.QBAuthorizedListener
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException
import com.quickblox.users.model.QBUser

open class BaseFragment : Fragment() {
    var rootView: View? = null
    private var dlgProgress: AlertDialog? = null

    /**
     * rootView must already be attached to a ViewGroup parent; when rootView is null the result is
     * 0.
     */
    private fun getContainerId(): Int {
        if (this.rootView != null) {
            return (this.rootView!!.parent as ViewGroup).id
        }

        return 0
    }

    protected fun replaceFragment(fragment: Fragment) {
        // Added to the back stack with no name, so popFragment or the back button returns to this
        // fragment. If there is no activity, the whole chain is skipped.
        this.activity?.supportFragmentManager?.beginTransaction()?.replace(this.getContainerId(), fragment)?.addToBackStack(null)?.commit()
    }

    fun requireView(): View = view ?: throw IllegalStateException("Fragment $this has no view")

    protected fun popFragment() {
        this.activity!!.supportFragmentManager.popBackStack()
    }

    protected fun showMessage(message: String) {
        this.hideProgressDialog()

        try {
            // If the context is gone, the !! throws; the exception is caught and only printed.
            Toast.makeText(this.context!!, message, Toast.LENGTH_SHORT).show()
        }
        catch (e: Exception) {
            e.printStackTrace()
        }
    }

    protected fun showProgressDialog() {
        // Dismisses any dialog already shown so only one is on screen. With no context,
        // dlgProgress becomes null.
        if (this.dlgProgress != null) this.dlgProgress!!.dismiss()
        this.dlgProgress = this.context?.let { DialogUtil.showProgressDialog(it, "Please wait...") }
    }

    protected fun showProgressDialog(message: String) {
        if (this.dlgProgress != null) this.dlgProgress!!.dismiss()
        this.dlgProgress = this.context?.let { DialogUtil.showProgressDialog(it, message) }
    }

    protected fun hideProgressDialog() {
        if (this.dlgProgress != null) this.dlgProgress!!.dismiss()
    }

    /**
     * Uses the window of the focused view, or of a new View when nothing has focus.
     */
    protected fun hideKeyboard() {
        (this.activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow((this.activity!!.currentFocus ?: View(this.activity)).windowToken, 0)
    }

    protected fun openURL(url: String) {
        this.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }

    // === Left Menu

    protected fun onClickLeftMenu() {
        // Opens the menu only when hosted by MainActivity; otherwise nothing happens.
        if (this.activity != null && this.activity is MainActivity) {
            (this.activity as MainActivity).openMenu()
        }
    }

    // === Auth

    protected fun checkQBAuthorized(qbAuthorizedListener: QBAuthorizedListener) {
        // When already logged in, the listener runs at once with no dialog. Otherwise a progress
        // dialog is shown during login, and the listener runs only on success.
        if (ChatHelper.getInstance()?.isLogged == true) {
            qbAuthorizedListener.onAuthorized()
        }
        else {
            val user = QBUser()
            // The login is built from the user's name through QBConstants.userName; it stays null
            // when GlobalData.me or its name is null.
            user.login = GlobalData.me?.name?.let { QBConstants.userName(it) }
            user.password = "<QB_USER_PASSWORD>"

            this.showProgressDialog()

            ChatHelper.getInstance()?.login(user, object : QBEntityCallback<Void> {
                override fun onSuccess(aVoid: Void?, bundle: Bundle?) {
                    qbAuthorizedListener.onAuthorized()
                }

                override fun onError(e: QBResponseException) {
                    // showMessage hides the progress dialog before showing the error toast.
                    showMessage(e.localizedMessage)
                }
            })
        }
    }

    // === Blocked

    protected fun showBlockAlert() {
        this.hideProgressDialog()

        val activity = this.activity
        if (activity != null) {
            val alertDialog = AlertDialog.Builder(activity).create()
            alertDialog.setTitle(R.string.app_name)
            alertDialog.setMessage("Your account is blocked")
            // Confirming clears the shared user, finishes the activity and ends the process with
            // System.exit(0).
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", { _, _ ->
                GlobalData.me = null

                activity.finish()
                System.exit(0)
            })

            alertDialog.show()
        }
    }
}
