// Stand-in for Crashlytics, which is not served: log() writes to android.util.Log, no crash report is sent.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    @JvmStatic
    fun log(priority: Int, tag: String, msg: String) {
        Log.println(priority, tag, msg)
    }
}
