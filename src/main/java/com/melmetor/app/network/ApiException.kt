/*
 * Pairs a status code with an error message; friendly gives fixed text for 401 and 403, the
 * message for other 4xx codes, and a connection hint otherwise.
 */
package com.melmetor.app.network

class ApiException(val code: Int, message: String) : Exception(message) {
    val friendly: String
        get() = when (code) {
            401 -> "Your session has expired. Please log in again."
            403 -> "You don't have permission to do that."
            in 400..499 -> message ?: "Request failed ($code)"
            else -> "Could not reach the server. Check your connection and try again."
        }
}
