/*
 * Forwards each Smack ConnectionListener event to the log under the ChatConnection tag. Only the
 * error close, the successful reconnection and the failed reconnection use the view for a toast,
 * and a normal connectionClosed shows nothing. The class is open, so subclasses can override
 * single events.
 */
package com.dalvivio.app.quickblox.utils.qb

import android.util.Log
import android.view.View
import android.widget.Toast
import org.jivesoftware.smack.ConnectionListener
import org.jivesoftware.smack.XMPPConnection

/**
 * Logs every chat connection change and briefly tells the user, over the given view, when the connection is lost,
 * restored or cannot be restored.
 */
open class VerboseQbChatConnectionListener(private val view: View) : ConnectionListener {

    override fun connected(connection: XMPPConnection?) {
        Log.i(TAG, "connected")
    }

    override fun authenticated(connection: XMPPConnection?, resumed: Boolean) {
        Log.i(TAG, "authenticated")
    }

    override fun connectionClosed() {
        Log.i(TAG, "connectionClosed")
    }

    override fun connectionClosedOnError(e: Exception?) {
        Log.i(TAG, "connectionClosedOnError: " + e?.message)
        show("Chat connection lost")
    }

    override fun reconnectingIn(seconds: Int) {
        Log.i(TAG, "reconnectingIn " + seconds)
    }

    override fun reconnectionSuccessful() {
        Log.i(TAG, "reconnectionSuccessful")
        show("Chat connection restored")
    }

    override fun reconnectionFailed(e: Exception?) {
        Log.i(TAG, "reconnectionFailed: " + e?.message)
        show("Chat reconnection failed")
    }

    private fun show(text: String) {
        // Posting through the view lets these callbacks arrive on any thread while the toast is
        // made on the view's UI thread.
        view.post { Toast.makeText(view.context, text, Toast.LENGTH_SHORT).show() }
    }

    companion object {
        private const val TAG = "ChatConnection"
    }
}
