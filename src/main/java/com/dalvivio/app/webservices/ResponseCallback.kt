/*
 * Receives a typed result or an error; integer failures are ignored unless overridden.
 */
package com.dalvivio.app.webservices

interface ResponseCallback<in T> {
    fun onFailure(error: Int) {}

    fun onFailure(error: String)

    fun onSuccess(data: T)
}
