package com.galridex.reader.utility

/** Runs a request object (a screen's callback that makes its own call). */
object ApiRequests {
    @JvmStatic
    fun execute(request: Runnable) = request.run()
}
