/*
 * Takes a timbre from microphone to screen. handleRecording pushes each Recorder step into an Rx
 * emitter, and storeAnimationOnDevice saves the returned video in the public Movies folder.
 * scanMedia then registers that file and calls RecordAudioActivity back on its UI thread with the
 * content Uri, which viewAnimation or shareAnimation pass on by Intent with the timbre id.
 */
package technology.timbres.appadr.feature

import android.app.Activity
import android.content.Intent
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Environment
import io.reactivex.ObservableEmitter
import java.io.File
import java.io.InputStream

/** Records sounds; stores, scans, views and shares animations. */
class Controller {

    fun handleRecording(emitter: ObservableEmitter<Recorder>) {
        // This blocks for the whole recording. The emitter gets each progress step as record
        // reports it, then the finished Recorder. An exception from record skips both final calls.
        val recording = Recorder.record(File.createTempFile("recording", ".wav")) { emitter.onNext(it) }
        emitter.onNext(recording)
        emitter.onComplete()
    }

    fun storeAnimationOnDevice(timbreId: String, stream: InputStream): File {
        val folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
        folder.mkdirs()
        val file = File(folder, "$timbreId.mp4")
        // use closes both streams even when copying fails, and a file with the same id is
        // overwritten.
        stream.use { input -> file.outputStream().use { input.copyTo(it) } }
        return file
    }

    fun scanMedia(file: File, recordActivity: RecordAudioActivity, timbreId: String) {
        // The scan callback is not on the main thread, so it hops to the UI thread before calling
        // the activity.
        MediaScannerConnection.scanFile(recordActivity, arrayOf(file.absolutePath), arrayOf("video/mp4")) { _, uri ->
            recordActivity.runOnUiThread { recordActivity.handleMediaScanComplete(uri, timbreId) }
        }
    }

    fun viewAnimation(activity: Activity, uri: Uri, timbreId: String) {
        activity.startActivity(Intent(activity, ViewTimbreActivity::class.java)
            .setData(uri)
            .putExtra(Intent.EXTRA_TEXT, timbreId))
    }

    fun shareAnimation(activity: Activity, uri: Uri, timbreId: String) {
        val share = Intent(Intent.ACTION_SEND)
            .setType("video/mp4")
            .putExtra(Intent.EXTRA_STREAM, uri)
            .putExtra(Intent.EXTRA_TEXT, timbreId)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        activity.startActivity(Intent.createChooser(share, "Share timbre"))
    }
}
