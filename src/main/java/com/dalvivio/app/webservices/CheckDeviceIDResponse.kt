/*
 * Models the device-ID check reply, which carries only a name.
 */
package com.dalvivio.app.webservices

data class CheckDeviceIDResponse(
    var name: String
)
