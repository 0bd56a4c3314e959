package com.dalvivio.app.webservices

/**
 * A response carrying a single message from the server.
 */
data class MessageResponse(
    var message: String?
)
