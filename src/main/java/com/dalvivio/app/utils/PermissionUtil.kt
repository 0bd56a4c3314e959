/*
 * Checks and requests runtime permissions for either an Activity or a Fragment, taking the context
 * from whichever it was built with. A check passes only when every listed permission is granted.
 * Requests go through the fragment when there is one, otherwise through the activity, always with
 * PERMISSION_REQUEST_CODE so the owner's result callback can recognise them.
 */
package com.dalvivio.app.utils

import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.support.v4.app.ActivityCompat
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat

class PermissionUtil {
    private var context: Context
    private var activity: Activity? = null
    private var fragment: Fragment? = null

    constructor(activity: Activity) {
        this.activity = activity
        context = activity
    }

    constructor(fragment: Fragment) {
        this.fragment = fragment
        // The fragment must be attached to an activity, otherwise this constructor throws.
        context = fragment.activity!!
    }

    fun checkPermission(permission: String): Boolean {
        return checkPermissions(arrayOf(permission))
    }

    fun checkPermissions(permissions: Array<String>): Boolean {
        for (permission in permissions) {
            // Stops at the first permission that is not granted; an empty array returns true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false
            }
        }
        return true
    }

    fun requestPermission(permission: String) {
        requestPermissions(arrayOf(permission))
    }

    fun requestPermissions(permissions: Array<String>) {
        when {
            // A request made through the fragment sends its result to the fragment's own callback,
            // not to the activity's.
            fragment != null -> fragment!!.requestPermissions(permissions, PERMISSION_REQUEST_CODE)
            activity != null -> ActivityCompat.requestPermissions(activity!!, permissions, PERMISSION_REQUEST_CODE)
        }
    }

    companion object {
        const val PERMISSION_REQUEST_CODE = 1989
    }
}
