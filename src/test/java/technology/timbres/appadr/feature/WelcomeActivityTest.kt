/*
 * Walks through the onboarding as a user would. The test finds views by their text and collects
 * the image resources in the view tree. It clicks Next twice and then Get started, and it checks
 * the stored flag. It also checks that both this launch and a later one forward to
 * RecordAudioActivity.
 */
package technology.timbres.appadr.feature

import android.preference.PreferenceManager
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WelcomeActivityTest {

    @Test
    fun onboardingShowsThreePagesThenTheRecorderOnEveryLaunch() {
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().get()
        val root = activity.window.decorView
        assertEquals(2, find(root, "Record").size + find(root, "Step 1: Tap to start recording").size)
        // Only the logo and the page's own image are shown, and images collects resource ids from
        // every ImageView in the tree.
        assertEquals(setOf(R.drawable.splash, R.drawable.step1), images(root))
        // findViewsWithText matches case-insensitive substrings, and find's filter narrows that to
        // exact prefixes, so exactly one Next button is expected.
        find(root, "Next").single().performClick()
        assertEquals(1, find(root, "Discover").size)
        assertEquals(setOf(R.drawable.splash, R.drawable.step2), images(root))
        find(root, "Next").single().performClick()
        // The third page's button reads Get started, and clicking it ends the onboarding.
        find(root, "Get started").single().performClick()

        assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("onboarding-complete", false))
        assertTrue(activity.isFinishing)
        assertEquals(RecordAudioActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        // A launch with the flag already set forwards during create alone, before any view is
        // shown.
        val again = Robolectric.buildActivity(WelcomeActivity::class.java).create().get()
        assertEquals(RecordAudioActivity::class.java.name, shadowOf(again).nextStartedActivity.component!!.className)
        assertTrue(again.isFinishing)
    }

    /** The views whose text starts with [text]. */
    private fun find(root: View, text: String) = ArrayList<View>()
        .also { root.findViewsWithText(it, text, View.FIND_VIEWS_WITH_TEXT) }.filter { (it as TextView).text.startsWith(text) }

    /**
     * Recurses through ViewGroups. Robolectric's drawable shadow supplies createdFromResId, the
     * resource each image was loaded from.
     */
    private fun images(view: View): Set<Int> = when (view) {
        is ImageView -> setOf(shadowOf(view.drawable).createdFromResId)
        is ViewGroup -> (0 until view.childCount).flatMap { images(view.getChildAt(it)) }.toSet()
        else -> setOf()
    }
}
