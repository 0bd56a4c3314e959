/*
 * Callback for when QuickBlox authorization has finished.
 */
package com.dalvivio.app.views.listeners

interface QBAuthorizedListener {
    fun onAuthorized()
}
