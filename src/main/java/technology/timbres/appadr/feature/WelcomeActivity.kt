/*
 * A launch is routed by the onboarding-complete preference: when it is true, the recorder starts
 * and this activity finishes.
 */
package technology.timbres.appadr.feature

import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager

/** The launcher: the onboarding until it is complete, then the recorder. */
class WelcomeActivity : TimbresActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("onboarding-complete", false)) {
            startActivity(Intent(this, RecordAudioActivity::class.java))
            finish()
        } else if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, WelcomeFragment()).commit()
        }
    }
}
