/*
 * A QBEntityCallback for results of type T that hands a result of type R to another callback on the main
 * thread. Subclasses turn the T they get in onSuccess into an R and pass it to onSuccessInMainThread; errors go
 * through unchanged.
 */
package com.dalvivio.app.quickblox.utils.qb.callback

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import com.quickblox.core.QBEntityCallback
import com.quickblox.core.exception.QBResponseException

open class QbEntityCallbackTwoTypeWrapper<T, R>(protected val callback: QBEntityCallback<R>) : QBEntityCallback<T> {

    override fun onSuccess(result: T, bundle: Bundle?) {
    }

    override fun onError(e: QBResponseException) {
        onErrorInMainThread(e)
    }

    protected fun onSuccessInMainThread(result: R, bundle: Bundle?) {
        Handler(Looper.getMainLooper()).post { callback.onSuccess(result, bundle ?: Bundle()) }
    }

    protected fun onErrorInMainThread(e: QBResponseException) {
        Handler(Looper.getMainLooper()).post { callback.onError(e) }
    }
}
