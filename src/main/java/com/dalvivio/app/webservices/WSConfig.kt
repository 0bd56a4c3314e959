/*
 * Holds server URLs and error strings; the host comes from a system property or a default.
 */
package com.dalvivio.app.webservices

object WSConfig {
    /**
     * Read once when the object initializes, so later property changes have no effect.
     */
    private val SERVER_ADDRESS = System.getProperty("dmme.server", "203.0.113.10")
    @JvmField
    val BASE_URL = "https://$SERVER_ADDRESS"
    const val API_URL = "/dm_me/api/v1"

    //Error messages
    const val SERVER_ERROR_MESSAGE = "Unknown Response From Server"
    const val NETWORK_ERROR_MESSAGE = "Please try again!"
    const val forbiddenCode = 403
}
