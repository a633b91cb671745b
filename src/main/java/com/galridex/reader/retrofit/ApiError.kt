package com.galridex.reader.retrofit

/** A failed server call: the status code (0: no answer) and the server's message. */
class ApiError(val code: Int, val message: String?)
