// Stand-in for Anko's logging, which is not served: AnkoLogger and info() write to android.util.Log.
package org.jetbrains.anko

import android.util.Log

interface AnkoLogger {
    val loggerTag: String
        get() = javaClass.simpleName.take(23)
}

/**
 * This logs without Anko's Log.isLoggable check.
 */
fun AnkoLogger.info(message: Any?) {
    Log.i(loggerTag, message.toString())
}
