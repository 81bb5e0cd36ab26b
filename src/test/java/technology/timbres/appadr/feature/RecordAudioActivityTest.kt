/*
 * Robolectric tests of RecordAudioActivity's path from recording through upload and storage to
 * display, and of Recorder itself. Audio comes from a ShadowAudioRecord source, which is either a
 * sine tone or a read that fails. The server is either a TimbresCloud process started on first use
 * or a MockWebServer with queued answers. waitFor sleeps and pumps the main looper until the
 * background work has posted its results. tearDown ends the process and clears the audio source,
 * so no test leaks into the next.
 */
package technology.timbres.appadr.feature

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.net.Uri
import android.os.Looper
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy.DISCONNECT_AFTER_REQUEST
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaScannerConnection.getSavedPaths

@RunWith(RobolectricTestRunner::class)
class RecordAudioActivityTest {
    /**
     * This must match the activity's request exactly and in order, as the first test compares the
     * arrays.
     */
    private val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE,
        Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)

    /** The cloud stand-in, started as the README says, for the tests that call it. */
    private val cloud = lazy { ProcessBuilder("java", "stubs/TimbresCloud.java", "0").start() }
    /**
     * The process prints its address as its first line, so reading that line also waits until it
     * listens. The first use of cloudUrl starts the process.
     */
    private val cloudUrl by lazy { cloud.value.inputStream.bufferedReader().readLine() }

    @After
    fun tearDown() {
        // Checking isInitialized keeps tests that never used the cloud from starting it here.
        if (cloud.isInitialized()) cloud.value.destroy()
        // The source is held by the shadow class rather than by a test, so it must be cleared.
        ShadowAudioRecord.clearSource()
    }

    /**
     * A given failure is returned in place of the count, as AudioRecord's negative error codes
     * are, even though the buffer is filled.
     */
    private fun feedTone(failure: Int? = null) = ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
        override fun readInShortArray(data: ShortArray, offset: Int, size: Int, isBlocking: Boolean): Int {
            // A sine of amplitude 8000, far above TimbresCloud's silence limit of 64. Each read
            // starts again at i = 0, and i = 1 gives 8000·sin(0.2), which truncates to 1589.
            for (i in 0 until size) data[offset + i] = (8000 * sin(i / 5.0)).toInt().toShort()
            return failure ?: size
        }
    })

    /** Grants the permissions, starts the recorder at [baseUrl] and clicks [button]. */
    private fun recorder(baseUrl: String = cloudUrl, button: Int = R.id.recordButton): RecordAudioActivity {
        // The permissions are granted before setup, so the activity finds all three granted when
        // it is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val activity = Robolectric.buildActivity(RecordAudioActivity::class.java).setup().get()
        // This is set before the click, so the upload goes to the chosen server.
        activity.baseUrl = baseUrl
        activity.findViewById<Button>(button).performClick()
        return activity
    }

    private fun waitFor(condition: () -> Boolean) {
        // Each wait is capped at 30 s, so a stuck condition fails with "timed out" instead of
        // hanging.
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
            // Idling runs what background threads posted to the main looper, such as runOnUiThread
            // blocks.
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    @Test
    fun asksForMissingPermissionsAndLogsTheAnswer() {
        // Nothing is granted here, so setup makes the activity request all three permissions.
        val activity = Robolectric.buildActivity(RecordAudioActivity::class.java).setup().get()
        val request = shadowOf(activity).lastRequestedPermission
        assertArrayEquals(permissions, request.requestedPermissions)
        // Two answers follow, all granted and then one denial, and each must log its own line in
        // that order.
        activity.onRequestPermissionsResult(request.requestCode, permissions, IntArray(3) { PERMISSION_GRANTED })
        activity.onRequestPermissionsResult(request.requestCode, permissions, intArrayOf(PERMISSION_DENIED))
        assertEquals(listOf("...permissions have been granted by user", "...permissions have been denied by user"),
            ShadowLog.getLogs().map { it.msg }.filter { it.startsWith("...permissions") })
    }

    @Test
    fun recordingIsUploadedStoredScannedAndViewed() {
        feedTone()
        val activity = recorder()
        // A path saved by the scanner shadow means the upload, download and store have all
        // finished.
        waitFor { getSavedPaths().isNotEmpty() }
        assertEquals(100, activity.findViewById<ProgressBar>(R.id.recordingProgressBar).progress)
        val stored = File(getSavedPaths().single())
        // The download is stored byte for byte as TimbresCloud's video.
        assertArrayEquals(File("stubs/timbre.mp4").readBytes(), stored.readBytes())
        val timbreId = stored.name.removeSuffix(".mp4")
        // The id is eight hex digits, the %08x form of TimbresCloud's TimbreId header, and it
        // becomes the file name.
        assertTrue(timbreId.matches(Regex("[0-9a-f]{8}")))

        val scanned = Uri.parse("content://media/external/video/media/1")
        // The test calls handleMediaScanComplete itself with a content Uri of its choosing, as the
        // scanner would.
        activity.handleMediaScanComplete(scanned, timbreId)
        // Completing the scan opens ViewTimbreActivity with that Uri as data and the id as text.
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(listOf(ViewTimbreActivity::class.java.name, scanned, timbreId),
            listOf(view.component!!.className, view.data, view.getStringExtra(Intent.EXTRA_TEXT)))
    }

    @Test
    fun failuresShowTheirLabelAndEnableRecordingAgain() {
        val server = MockWebServer()
        // The calls to error below use up these queued answers in order: 502, then 400 with a
        // body, then dropped connections.
        server.enqueue(MockResponse().setResponseCode(502))
        server.enqueue(MockResponse().setResponseCode(400).setBody("bad audio"))
        repeat(2) /* OkHttp may retry */ { server.enqueue(MockResponse().setSocketPolicy(DISCONNECT_AFTER_REQUEST)) }
        val mockUrl = server.url("/").toString()
        // Without a tone, Robolectric records silence.
        assertEquals("No timbre found - try something else. For example, say 'aah' when recording.", error(cloudUrl))
        // A 502 gives the unavailable message.
        assertEquals("The Timbres Cloud is currently unavailable - please try again later.", error(mockUrl))
        // For a 400, the response body is shown after "Error: ".
        assertEquals("Error: bad audio", error(mockUrl))
        // A dropped connection ends in an exception, and the label shows it after "Failure ". The
        // second queued drop covers a retry.
        assertTrue(error(mockUrl).startsWith("Failure "))
        server.shutdown()
        // Nothing listens after shutdown, so connecting fails and gets its own message.
        assertEquals("Failed to connect to Internet", error(mockUrl))
        // Every read now returns -3, so Recorder throws before any upload and the label shows that
        // message.
        feedTone(-3)
        assertEquals("Failure Recording failed with error -3", error(mockUrl))
    }

    private fun error(baseUrl: String): String {
        val activity = recorder(baseUrl)
        // The label is final only once recording is possible again and no HTTP call is pending.
        waitFor { activity.findViewById<Button>(R.id.recordButton).isEnabled && activity.httpIdlingResource.isIdleNow }
        return activity.findViewById<TextView>(R.id.errorLabel).text.toString()
    }

    @Test
    fun debugRecordingStoresTheBundledSoundAs123() {
        // No waitFor follows, so the store and scan must be done by the time performClick returns.
        val activity = recorder(button = R.id.mockRecordingButton)
        val stored = File(getSavedPaths().single())
        assertEquals("123.mp4", stored.name)
        // The stored bytes equal the moog.wav asset, so the sound is copied as it is, and no video
        // is downloaded.
        assertArrayEquals(activity.assets.open("moog.wav").readBytes(), stored.readBytes())
    }

    @Test
    fun recorderWritesAWavFileAndReportsProgress() {
        feedTone()
        val states = mutableListOf<Recorder>()
        val file = File.createTempFile("test", ".wav")
        // The returned Recorder holds the file that was passed in, while the progress steps before
        // it hold none.
        assertEquals(file, Recorder.record(file) { states.add(it) }.giveAudioFileIfExists())
        assertTrue(states.size > 1 && states.all { it.giveAudioFileIfExists() == null })
        // Sorting leaves the list unchanged, so progress never goes down.
        assertEquals(states.map { it.progress }.sorted(), states.map { it.progress })
        assertEquals(100f, states.last().progress)
        val wav = ByteBuffer.wrap(file.readBytes()).order(ByteOrder.LITTLE_ENDIAN)
        val size = 2 * Recorder.SAMPLES
        // The header's 44 bytes plus 264600 data bytes.
        assertEquals(44 + size, wav.capacity())
        // "RIFF", "WAVE", "fmt ", PCM mono, 44100 Hz, 88200 bytes/s, 2 bytes a frame of 16 bits, "data"
        assertEquals(listOf(0x46464952, 36 + size, 0x45564157, 0x20746d66, 16, 0x10001, 44100, 88200, 0x100002, 0x61746164, size),
            (0 until 11).map { wav.getInt(4 * it) })
        // Byte 46 holds the second sample, i = 1 of the first read.
        assertEquals((8000 * sin(1 / 5.0)).toInt().toShort(), wav.getShort(46))
    }
}
