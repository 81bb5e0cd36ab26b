// Stand-in for Firebase Performance Monitoring's trace, which is not served: it writes its duration to android.util.Log.
package com.google.firebase.perf.metrics

import android.os.SystemClock
import android.util.Log

class Trace(private val name: String) {
    private var startedAt = 0L

    fun start() {
        startedAt = SystemClock.elapsedRealtime()
    }

    fun stop() {
        Log.i("FirebasePerformance", "$name took ${SystemClock.elapsedRealtime() - startedAt} ms")
    }
}
