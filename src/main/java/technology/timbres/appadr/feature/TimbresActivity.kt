/*
 * A shared base for the app's activities. It mixes in AnkoLogger, fetches the analytics instance
 * in onCreate and offers setupAd to subclasses whose layout holds an adView.
 */
package technology.timbres.appadr.feature

import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.firebase.analytics.FirebaseAnalytics
import org.jetbrains.anko.AnkoLogger

/** Base of the app's activities: logging, analytics and the ad banner. */
abstract class TimbresActivity : FragmentActivity(), AnkoLogger {
    /**
     * It is set only in onCreate, and reading it earlier throws.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = FirebaseAnalytics.getInstance(this)
    }

    /** Loads the banner of the layout that is set. */
    fun setupAd() {
        // Call this after setContentView, because without an R.id.adView view the call fails.
        findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
    }
}
