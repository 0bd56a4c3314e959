/*
 * Callbacks telling a caller whether an in-app purchase succeeded or failed.
 */
package com.dalvivio.app.views.listeners

interface IABPurchasedListener {
    fun onPurchased()

    fun onFailed()
}
