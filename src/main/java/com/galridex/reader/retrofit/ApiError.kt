package com.galridex.reader.retrofit

/**
 * A failed server call: the HTTP status (or 0 when the server could not be reached, 408 on a
 * time-out), the message to show, and the server's structured error when it sent one.
 */
data class ApiError(
    val code: Int,
    val message: String?,
    val errorBody: ErrorBody? = null
) {
    /** The server's error object: its own code, the login type it suggests, its message. */
    data class ErrorBody(val code: Int?, val type: String?, val message: String?)
}
