/*
 * Gives a QBEntityCallback whose error and success handlers do nothing, so subclasses override
 * only what they need.
 */
package com.dalvivio.app.quickblox.utils.qb.callback

import android.os.Bundle
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException

open class QbEntityCallbackImpl<T> : QBEntityCallback<T> {
    override fun onError(e: QBResponseException) {

    }

    override fun onSuccess(result: T?, bundle: Bundle?) {

    }
}
