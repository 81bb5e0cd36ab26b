/*
 * Shows a timbre video that the app was handed, and lets the user replay it, share it or go back
 * to recording. onCreate first resolves a playable URI from the launching intent. If there is
 * none, it sends the user to RecordAudioActivity and stops. Otherwise it derives timbreId from the
 * URI, builds the layout and creates the performance trace. onResume and onPause restart or stop
 * playback and time the visit with viewTrace. Every button handler logs to Crashlytics and
 * firebaseAnalytics before it acts.
 */
package technology.timbres.appadr.feature

import android.content.Intent
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.provider.OpenableColumns
import android.support.v4.content.FileProvider
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.VideoView

import com.crashlytics.android.Crashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace

import java.io.File

import kotlinx.android.synthetic.main.activity_current_timbre.*

import org.jetbrains.anko.info

class ViewTimbreActivity : TimbresActivity() {
    /**
     * Holds the name passed to sharing. It is seeded from the EXTRA_TEXT extra, then replaced by a
     * name taken from the URI when the URI is a content or file URI.
     */
    private lateinit var timbreId: String
    private val controller: Controller = Controller()
    private lateinit var uri: Uri
    private lateinit var viewTrace: Trace

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        extractUri()
        // uri is left unset when the intent carries neither EXTRA_STREAM nor data. Returning here
        // skips every later step that reads it.
        if (!this::uri.isInitialized) {
            launchMainActivity()
            return
        }
        extractTimbreId()
        info("Creating new instance to view timbre $timbreId...")

        initLayout()
        viewTrace = FirebasePerformance.getInstance().newTrace("view-trace")
        setupAd()
    }

    private fun launchMainActivity() {
        val recordIntent = Intent(this, RecordAudioActivity::class.java)
        startActivity(recordIntent)
        finish()
    }

    private fun extractUri() {
        // EXTRA_STREAM wins over the intent's data when both are present.
        if (intent.getParcelableExtra<Parcelable>(Intent.EXTRA_STREAM) != null) {
            this.uri = intent.getParcelableExtra(Intent.EXTRA_STREAM)
        } else if (intent.data != null) {
            uri = Uri.parse(intent.data.toString())
        }

        // Any URI whose string begins with "file" is rewritten into a content URI from the
        // FileProvider with this authority, built from the file's path.
        if (this::uri.isInitialized && uri.toString().startsWith("file")) {
            uri = FileProvider.getUriForFile(applicationContext, "timbres.technology.provider", File(uri.path))
            info("uri=$uri")
        }
    }

    private fun extractTimbreId() {
        if (intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
            timbreId = intent.getStringExtra(Intent.EXTRA_TEXT)
        }

        val uriString = uri.toString()
        if (uriString.startsWith("content://")) {
            if (uriString.endsWith("mp4")) {
                timbreId = File(uriString).name
            } else {
                // For other content URIs, the name is the DISPLAY_NAME column of the provider's
                // first row. The finally block closes the cursor even if reading the column
                // throws.
                var cursor: Cursor? = null
                try {
                    cursor = contentResolver.query(uri, null, null, null, null)
                    if (cursor != null && cursor.moveToFirst()) {
                        timbreId = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                    }
                } finally {
                    cursor?.close()
                }
            }
        } else if (uriString.startsWith("file://")) {
            timbreId = File(uriString).name
        }

        // This removes a trailing ".mp4" only. For example, abc.mp4 becomes abc.
        timbreId = timbreId.removeSuffix(".mp4")
    }

    private fun initLayout() {
        // The URI must already be resolved here, because the video view is bound to it right away.
        setContentView(R.layout.activity_current_timbre)
        videoView.setVideoURI(uri)
        // seekTo(1) positions playback at 1 millisecond before start.
        videoView.seekTo(1)
        videoView.start()

        videoView.setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                // Returning true consumes the event. onTouch runs for every MotionEvent, so one
                // tap (down then up) triggers playback and logging once, on its up event.
                return event.action != MotionEvent.ACTION_UP || handlePlayButtonClick()
            }
        })

        findViewById<Button>(R.id.playButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handlePlayButtonClick()
            }
        })

        findViewById<Button>(R.id.shareButton).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleShareButtonClick()
            }
        })

        findViewById<Button>(R.id.goToRecord).setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                handleGoToRecordButtonClick()
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Playback restarts each time the activity resumes, and the trace starts alongside it.
        // onPause stops the trace, so each resume-to-pause span is timed.
        videoView.start()
        videoView.seekTo(1)
        viewTrace.start()
    }

    override fun onPause() {
        super.onPause()
        viewTrace.stop()
        if (videoView.isPlaying) {
            videoView.stopPlayback()
        }

        if (videoView.canPause()) {
            videoView.pause()
        }
    }

    override fun onDestroy() {
        videoView?.destroyDrawingCache()
        super.onDestroy()
    }

    private fun handleShareButtonClick() {
        info("Handling share button click")
        Crashlytics.log(Log.INFO, "Share", "Share requested")
        firebaseAnalytics.logEvent("share_start", null)
        // Hands the activity, the content URI and the derived timbreId to
        // Controller.shareAnimation.
        controller.shareAnimation(this, uri, timbreId)
    }

    private fun handlePlayButtonClick(): Boolean {
        info("Handling play button click")
        Crashlytics.log(Log.INFO, "Play", "Playback requested")
        firebaseAnalytics.logEvent("play", null)
        videoView.start()
        return true
    }

    private fun handleGoToRecordButtonClick(): Boolean {
        info("Handling go-to-record button click")
        Crashlytics.log(Log.INFO, "GoToRecord", "Go to record requested")
        firebaseAnalytics.logEvent("goto_record", null)
        // CLEAR_TASK together with NEW_TASK empties the current task, so RecordAudioActivity
        // starts as its only activity and Back does not return here.
        startActivity(
            Intent(this, RecordAudioActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or
                Intent.FLAG_ACTIVITY_NEW_TASK)
        )
        return true
    }
}
