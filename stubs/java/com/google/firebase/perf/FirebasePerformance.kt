// Stand-in for Firebase Performance Monitoring, which is not served: traces are timed and written to android.util.Log.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance {
    fun newTrace(name: String) = Trace(name)

    companion object {
        // A new instance on every call, unlike Firebase's singleton.
        @JvmStatic
        fun getInstance() = FirebasePerformance()
    }
}
