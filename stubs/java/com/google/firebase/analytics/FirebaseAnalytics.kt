// Stand-in for Firebase Analytics, which cannot run outside Google's Gradle build: events are written to android.util.Log.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics(context: Context) {
    fun logEvent(name: String, params: Bundle?) {
        Log.i("FirebaseAnalytics", "$name ${params ?: ""}")
    }

    companion object {
        /**
         * This makes a new instance on every call, unlike Firebase's single shared one.
         */
        @JvmStatic
        fun getInstance(context: Context) = FirebaseAnalytics(context)
    }
}
