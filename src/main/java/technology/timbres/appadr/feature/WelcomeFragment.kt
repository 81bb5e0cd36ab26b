/*
 * Presents a three-page leanback onboarding flow whose titles, descriptions and images are kept in
 * parallel arrays indexed by page number. onCreateContentView builds one ImageView and keeps it in
 * pageContentView, and onPageChanged swaps its drawable for the new page. When the flow finishes,
 * it records "onboarding-complete" in default shared preferences, finishes the host activity and
 * starts RecordAudioActivity.
 */
package technology.timbres.appadr.feature

import android.content.Intent
import android.preference.PreferenceManager
import android.support.v17.leanback.app.OnboardingSupportFragment
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import org.jetbrains.anko.AnkoLogger

class WelcomeFragment : OnboardingSupportFragment(), AnkoLogger {
    /**
     * Stays null until onCreateContentView runs, so a page change before then does nothing because
     * of the safe call.
     */
    private var pageContentView: ImageView? = null

    /**
     * All three page arrays must have the same length. getPageCount returns pageImages.size, so a
     * shorter titles or descriptions array would throw an index error on the extra page.
     */
    private val pageTitles = arrayOf<CharSequence>("Record",
            "Discover",
            "Share")

    private val pageDescriptions = arrayOf<CharSequence>("Step 1: Tap to start recording a short sound.\n" +
            "Say 'ooaah' or play a musical instrument.",
            "Step 2: The timbre of the sound is converted to its image.\n" +
            "Each timbre has a unique pattern.",
            "Step 3: Share the timbre with your community\n" +
            "then explore more monophonic sounds.")

    private val pageImages = intArrayOf(R.drawable.step1,
            R.drawable.step2,
            R.drawable.step3)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        super.setLogoResourceId(R.drawable.splash)
    }

    override fun onPageChanged(newPage: Int, previousPage: Int) {
        super.onPageChanged(newPage, previousPage)
        // newPage indexes pageImages directly. For example, moving to page 2 shows
        // R.drawable.step3.
        pageContentView?.setImageDrawable(
            resources.getDrawable(
                pageImages[newPage],
                context!!.theme))
    }

    override fun onProvideTheme(): Int = R.style.Theme_Leanback_Onboarding

    override fun getPageTitle(pageIndex: Int): CharSequence? = pageTitles[pageIndex]

    override fun getPageDescription(pageIndex: Int): CharSequence? = pageDescriptions[pageIndex]

    override fun getPageCount(): Int = pageImages.size

    override fun onCreateBackgroundView(inflater: LayoutInflater?, container: ViewGroup?): View? = null

    override fun onCreateForegroundView(inflater: LayoutInflater?, container: ViewGroup?): View? = null

    override fun onCreateContentView(inflater: LayoutInflater?, container: ViewGroup?): View? {
        val contentView = ImageView(activity)
        pageContentView = contentView
        contentView.scaleType = ImageView.ScaleType.CENTER_INSIDE
        // 32dp above and below, in pixels for this screen's density.
        val padding = (32 * resources.displayMetrics.density).toInt()
        contentView.setPadding(0, padding, 0, padding)
        // The content view starts on the first image, matching page 0 before any page change.
        contentView.setImageDrawable(
            resources.getDrawable(pageImages[0], context!!.theme))
        return contentView
    }

    override fun onFinishFragment() {
        super.onFinishFragment()
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val prefsEditor = prefs.edit()
        // apply() writes the flag to the default preferences without blocking this thread.
        prefsEditor.putBoolean("onboarding-complete", true)
        prefsEditor.apply()
        // startActivity is called through the fragment right after finishing its activity. It
        // relies on the fragment still being attached at that point.
        activity!!.finish()
        val recordIntent = Intent(context, RecordAudioActivity::class.java)
        startActivity(recordIntent)
    }
}
