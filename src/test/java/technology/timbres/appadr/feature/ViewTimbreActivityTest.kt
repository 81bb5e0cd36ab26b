/*
 * Robolectric tests of ViewTimbreActivity's intent handling: which Uri the VideoView plays, what
 * the share intent carries and when the activity hands over to the recorder. view builds and sets
 * up the activity from an intent, click returns the intent a button started, and shared unwraps
 * the ACTION_SEND intent inside the share chooser.
 */
package technology.timbres.appadr.feature

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.view.MotionEvent
import android.widget.Button
import android.widget.VideoView
import java.io.File
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView

@RunWith(RobolectricTestRunner::class)
class ViewTimbreActivityTest {
    /**
     * A provider Uri whose file name without ".mp4" ("abc") is expected as the shared id.
     */
    private val abc = Uri.parse("content://timbres.technology.provider/movies/abc.mp4")

    private fun view(intent: Intent = Intent(Intent.ACTION_VIEW, abc)) =
        Robolectric.buildActivity(ViewTimbreActivity::class.java, intent).setup().get()

    private fun video(activity: ViewTimbreActivity) = activity.findViewById<VideoView>(R.id.videoView)

    private fun click(activity: ViewTimbreActivity, button: Int): Intent {
        activity.findViewById<Button>(button).performClick()
        return shadowOf(activity).nextStartedActivity
    }

    /**
     * The chooser carries the share intent as EXTRA_INTENT, and !! fails the test when it is
     * missing.
     */
    private fun shared(activity: ViewTimbreActivity) = click(activity, R.id.shareButton).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!

    @Test
    fun viewedVideoPlaysOnOneTapAndIsSharedUnderItsFileName() {
        val activity = view()
        assertEquals(abc.toString(), shadowOf(video(activity)).videoURIString)
        // The video is paused first, so only the tap can start it.
        video(activity).pause()
        // DOWN followed by UP makes one tap, which must log the play click exactly once.
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            video(activity).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0))
        }
        assertEquals(1, ShadowLog.getLogs().count { it.msg == "Handling play button click" })
        assertEquals(ShadowVideoView.START, shadowOf(video(activity)).currentVideoState)

        val share = shared(activity)
        assertEquals(listOf(Intent.ACTION_SEND, "video/mp4", abc, "abc", Intent.FLAG_GRANT_READ_URI_PERMISSION),
            listOf(share.action, share.type, share.getParcelableExtra(Intent.EXTRA_STREAM), share.getStringExtra(Intent.EXTRA_TEXT), share.flags))
    }

    @Test
    fun fileUriBecomesProviderUriAndSharedTextKeepsItsId() {
        // A file Uri in external storage's Movies folder must become the provider's movies Uri,
        // and "xyz.mp4" must give the id "xyz".
        val fromFile = view(Intent(Intent.ACTION_VIEW, Uri.fromFile(File(Environment.getExternalStorageDirectory(), "Movies/xyz.mp4"))))
        assertEquals("content://timbres.technology.provider/movies/xyz.mp4", shadowOf(video(fromFile)).videoURIString)
        assertEquals("xyz", shared(fromFile).getStringExtra(Intent.EXTRA_TEXT))

        val stream = Uri.parse("content://media/external/video/media/42")
        // An ACTION_SEND intent plays its EXTRA_STREAM as given and passes its EXTRA_TEXT on
        // unchanged, ".mp4" included.
        val sent = view(Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, stream).putExtra(Intent.EXTRA_TEXT, "take.mp4.2"))
        assertEquals(stream.toString(), shadowOf(video(sent)).videoURIString)
        assertEquals("take.mp4.2", shared(sent).getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun recorderOpensWithoutVideoAndInANewClearedTaskFromGoToRecord() {
        // An intent without data: create alone must start the recorder and finish the activity.
        val controller = Robolectric.buildActivity(ViewTimbreActivity::class.java, Intent(Intent.ACTION_VIEW)).create()
        assertEquals(RecordAudioActivity::class.java.name, shadowOf(controller.get()).nextStartedActivity.component!!.className)
        assertTrue(controller.get().isFinishing)
        // Destroyed here, since create left the activity alive.
        controller.destroy()

        val record = click(view(), R.id.goToRecord)
        assertEquals(RecordAudioActivity::class.java.name, record.component!!.className)
        // The recorder opens in a new task that replaces the old one, so Back does not return to
        // the video.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, record.flags)
    }
}
