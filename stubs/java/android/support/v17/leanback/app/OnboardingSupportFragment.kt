// Stand-in for the leanback library's OnboardingSupportFragment, which is not served: in the theme
// of onProvideTheme() it shows the logo and the page's title, description and content view, with a
// button that moves to the next page and, on the last page, finishes.
package android.support.v17.leanback.app

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

abstract class OnboardingSupportFragment : Fragment() {
    private var logoResourceId = 0
    /**
     * The page is kept only in this field, so it starts at 0 whenever the fragment is recreated;
     * leanback restores it from saved state.
     */
    private var page = 0

    fun setLogoResourceId(id: Int) {
        logoResourceId = id
    }

    protected abstract fun getPageCount(): Int
    protected abstract fun getPageTitle(pageIndex: Int): CharSequence?
    protected abstract fun getPageDescription(pageIndex: Int): CharSequence?
    protected abstract fun onCreateBackgroundView(inflater: LayoutInflater?, container: ViewGroup?): View?
    protected abstract fun onCreateContentView(inflater: LayoutInflater?, container: ViewGroup?): View?
    protected abstract fun onCreateForegroundView(inflater: LayoutInflater?, container: ViewGroup?): View?
    open fun onProvideTheme(): Int = 0
    protected open fun onPageChanged(newPage: Int, previousPage: Int) {}
    protected open fun onFinishFragment() {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val themed = inflater.cloneInContext(ContextThemeWrapper(inflater.context, onProvideTheme()))
        val title = TextView(themed.context).apply { textSize = 24f; gravity = Gravity.CENTER }
        val description = TextView(themed.context).apply { gravity = Gravity.CENTER }
        val button = Button(themed.context)
        fun showPage() {
            title.text = getPageTitle(page)
            description.text = getPageDescription(page)
            button.text = if (page == getPageCount() - 1) "Get started" else "Next"
        }
        button.setOnClickListener {
            if (page == getPageCount() - 1) {
                onFinishFragment()
            } else {
                page++
                showPage()
                onPageChanged(page, page - 1)
            }
        }
        showPage()
        val layout = LinearLayout(themed.context)
        layout.orientation = LinearLayout.VERTICAL
        layout.gravity = Gravity.CENTER
        onCreateBackgroundView(themed, layout)?.let { layout.addView(it) }
        // The logo stays above every page, whereas leanback shows it only as an opening animation
        // before the first page.
        layout.addView(ImageView(themed.context).apply { setImageResource(logoResourceId) })
        layout.addView(title)
        layout.addView(description)
        onCreateContentView(themed, layout)?.let { layout.addView(it) }
        layout.addView(button)
        onCreateForegroundView(themed, layout)?.let { layout.addView(it) }
        return layout
    }
}
