/*
 * Accepts an email only if its domain is two lowercase, letter-only parts.
 */
package com.dalvivio.app.utils

object TextUtil {
    fun isValidEmail(email: String): Boolean {
        return email.isNotEmpty() && Regex("[a-zA-Z0-9._-]+@[a-z]+\\.[a-z]+").matches(email)
    }
}
