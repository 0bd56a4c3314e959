/*
 * Passes each success result and its bundle unchanged to onSuccessInMainThread of
 * QbEntityCallbackTwoTypeWrapper, using one type for both type parameters.
 */
package com.dalvivio.app.quickblox.utils.qb.callback

import android.os.Bundle
import com.quickblox.core.QBEntityCallback

open class QbEntityCallbackWrapper<T>(callback: QBEntityCallback<T>)
    : QbEntityCallbackTwoTypeWrapper<T, T>(callback) {

    override fun onSuccess(result: T, bundle: Bundle?) {
        onSuccessInMainThread(result, bundle)
    }
}
