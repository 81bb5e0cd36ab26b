/*
 * Records audio, uploads the recording to a timbre creation service and stores and media-scans the
 * animation that comes back. A record click starts createRecordFileObservable, which runs
 * controller.handleRecording on an io thread and reports progress on the main thread. Once a
 * Recorder has a file, handleAudioRecorded swaps the progress bars and runCreateServiceCall starts
 * the idling counter and trace, then posts the file. handleCreateServiceCallComplete or
 * handleCallError then either saves and scans the animation or shows errorLabel and re-enables the
 * record button. These steps share disposable, createCallTrace and httpIdlingResource, so a call
 * that starts one must have a matching call that ends it.
 */
package technology.timbres.appadr.feature

import android.Manifest
import android.annotation.SuppressLint
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.support.test.espresso.idling.CountingIdlingResource
import android.support.v4.app.ActivityCompat
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import com.crashlytics.android.Crashlytics
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.ConnectException
import java.net.HttpURLConnection.HTTP_BAD_GATEWAY
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import org.jetbrains.anko.info
import retrofit2.Response

class RecordAudioActivity : TimbresActivity() {

    /**
     * Holds only the most recent subscription. The upload subscription replaces the recording one,
     * and onDestroy disposes whichever is current.
     */
    private lateinit var disposable: Disposable

    /**
     * Created in onCreate, started just before each upload and stopped when a response arrives, so
     * it must exist before any upload begins.
     */
    private lateinit var createCallTrace: Trace

    /**
     * callCreateTimbreService reads this on every upload, so reassigning it changes the target of
     * the next call only.
     */
    var baseUrl = "http://203.0.113.10/"

    /**
     * Espresso treats this counter as idle only at zero, so every increment must be paired with
     * exactly one decrement.
     */
    var httpIdlingResource = CountingIdlingResource("http-call", true)

    /**
     * Builds a fresh service instance from baseUrl for each upload; being a var, it can be
     * replaced before a call.
     */
    var factory = CreateTimbreServiceInvoker.ServiceFactory()

    var controller = Controller()

    object Konsts {
        // Passed to requestPermissions and matched in onRequestPermissionsResult; results carrying
        // any other code are ignored there.
        const val REQUEST_CODE = 7777
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before any findViewById call, here and in the handlers.
        initLayout()
        checkPermissions()

        createCallTrace = FirebasePerformance.getInstance().newTrace("create-service-trace")

        setupAd()
    }

    private fun initLayout() {
        setContentView(R.layout.activity_record)
        // Both bars stay hidden until a recording or an upload is running.
        findViewById<ProgressBar>(R.id.recordingProgressBar).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.infiniteProgressBar).visibility = View.INVISIBLE
        // The mock button starts hidden, so handleDebugButtonClicked only runs if its visibility
        // is changed.
        findViewById<Button>(R.id.mockRecordingButton).visibility = View.INVISIBLE
        findViewById<Button>(R.id.recordButton).setOnClickListener { handleRecordButtonClick() }
        findViewById<Button>(R.id.mockRecordingButton).setOnClickListener { handleDebugButtonClicked() }
    }

    private fun checkPermissions() {
        // If any one of the three permissions is missing, all three are requested together.
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                || !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                || !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            info("Requesting permissions from user...")

            val permission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
            ActivityCompat.requestPermissions(this, permission, Konsts.REQUEST_CODE)
        }
    }

    private fun hasPermission(permission: String): Boolean {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (requestCode == Konsts.REQUEST_CODE) {
            // Both outcomes are only logged; recording is not blocked when permissions are denied.
            if (grantResults.isEmpty() || grantResults.contains(PackageManager.PERMISSION_DENIED)) {
                info("...permissions have been denied by user")
            } else {
                info("...permissions have been granted by user")
            }
        }
    }

    /**
     * controller.handleRecording pushes Recorder items through the emitter. Anything it throws is
     * forwarded to onError, so the subscriber's error branch runs instead of the exception
     * escaping.
     */
    private fun createRecordFileObservable(): Observable<Recorder> {
        return Observable.create { emitter ->
            try {
                controller.handleRecording(emitter)
            } catch (e: Throwable) {
                info("calling emitter.onError() because of $e")
                emitter.onError(e)
            }
        }
    }

    fun handleRecordButtonClick() {
        info("Handling record button click...")
        Crashlytics.log(Log.INFO, "Create", "Record Clicked")
        firebaseAnalytics.logEvent("record_start", null)

        // Resets the bar and disables the button, so no second recording can start until a result
        // or an error re-enables it.
        findViewById<ProgressBar>(R.id.recordingProgressBar).progress = 0
        findViewById<ProgressBar>(R.id.recordingProgressBar).visibility = View.VISIBLE
        findViewById<TextView>(R.id.errorLabel).visibility = View.INVISIBLE
        findViewById<Button>(R.id.recordButton).isEnabled = false

        // Every emission updates the progress bar. Only a Recorder whose giveAudioFileIfExists is
        // non-null starts the upload; progress-only emissions pass through.
        disposable = createRecordFileObservable()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError { e -> info("##### caught error $e") }
                .doOnNext { recorder ->
                    findViewById<ProgressBar>(R.id.recordingProgressBar).progress = recorder.progress.toInt()
                }
                .subscribe({ recorder ->
                    if (recorder.giveAudioFileIfExists() != null) {
                        handleAudioRecorded(recorder.giveAudioFileIfExists()!!)
                    }
                }, { error -> startIdlingResource(); handleCallError(error) })

        info("...handled record button click")
    }

    override fun onDestroy() {
        super.onDestroy()
        // A lateinit property throws if read before it is assigned, which happens when the
        // activity is destroyed before any record click.
        if (this::disposable.isInitialized) {
            if (!disposable.isDisposed) {
                disposable.dispose()
            }
        }
    }

    /**
     * Hides the determinate recording bar and shows the indeterminate one for the duration of the
     * upload.
     */
    fun handleAudioRecorded(file: File) {
        firebaseAnalytics.logEvent("record_end", null)
        findViewById<ProgressBar>(R.id.recordingProgressBar).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.infiniteProgressBar).visibility = View.VISIBLE

        runCreateServiceCall(file)
    }

    private fun runCreateServiceCall(file: File) {
        info("Uploading audio recording to ${file.absolutePath}")

        // This increment is balanced by stopIdlingResource at the end of either
        // handleCreateServiceCallComplete or handleCallError.
        startIdlingResource()
        createCallTrace.start()

        callCreateTimbreService(file)
    }

    private fun callCreateTimbreService(audioFile: File) {
        // The recording is sent as the multipart field "file", under its own file name, with type
        // audio/wav.
        val requestFile = RequestBody.create(MediaType.parse("audio/wav"), audioFile)
        val multipart = MultipartBody.Part.createFormData("file", audioFile.name, requestFile)

        // A new service is built from the current baseUrl on every upload.
        val apiInvoker = factory.createServiceInstance(baseUrl)
        disposable = apiInvoker.createTimbre(multipart)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        { response ->
                            handleCreateServiceCallComplete(response)
                        },
                        { error ->
                            handleCallError(error)
                        }
                )
    }

    private fun handleDebugButtonClicked() {
        // Stores a bundled asset under the fixed id "123" and scans it, skipping both recording
        // and upload.
        val animationFile = controller.storeAnimationOnDevice("123", assets.open("moog.wav"))

        controller.scanMedia(animationFile, this, "123")
    }

    @SuppressLint("SetTextI18n")
    @Throws(IOException::class)
    fun handleCreateServiceCallComplete(response: Response<ResponseBody>) {
        findViewById<ProgressBar>(R.id.infiniteProgressBar).visibility = View.INVISIBLE

        info("Handling response $response (${response.code()}, ${response.body()}, ${response.errorBody()})")
        // The trace is stopped for every HTTP status, not only for successful ones.
        createCallTrace.stop()

        if (response.isSuccessful) {
            // A missing TimbreId header becomes an empty string, which is passed to the controller
            // unchanged.
            val timbreId = response.headers()["TimbreId"] ?: ""
            // A successful status with no body takes the "No timbre found" branch below.
            val responseStream: InputStream? = response.body()?.byteStream()

            if (responseStream != null) {
                info("Successfully received animation for $timbreId")
                Crashlytics.log(Log.INFO, "Create", "Created $timbreId")

                val animationFile = controller.storeAnimationOnDevice(timbreId, responseStream)
                info("Saved animation to ${animationFile.absolutePath}")

                controller.scanMedia(animationFile, this, timbreId)
            } else {
                info("Response body for $timbreId is empty")
                Crashlytics.log(Log.INFO, "Create", "Empty response stream for $timbreId")
                findViewById<TextView>(R.id.errorLabel).text = "No timbre found - try something else. For example, say 'aah' when recording."
                findViewById<TextView>(R.id.errorLabel).visibility = View.VISIBLE
                findViewById<Button>(R.id.recordButton).isEnabled = true
            }
        } else if (HTTP_BAD_GATEWAY == response.code()) {
            info("Failure: The Timbres Cloud is currently unavailable - please try again later.")
            Crashlytics.log(Log.INFO, "Create", "Failed The Timbres Cloud is currently unavailable - please try again later.")
            findViewById<TextView>(R.id.errorLabel).text = "The Timbres Cloud is currently unavailable - please try again later."
            findViewById<TextView>(R.id.errorLabel).visibility = View.VISIBLE
            findViewById<Button>(R.id.recordButton).isEnabled = true
        } else {
            val errorMessage = response.errorBody()?.string()
            info("Failure: $errorMessage")
            Crashlytics.log(Log.INFO, "Create", "Failed $errorMessage")
            findViewById<TextView>(R.id.errorLabel).text = "Error: $errorMessage"
            findViewById<TextView>(R.id.errorLabel).visibility = View.VISIBLE
            findViewById<Button>(R.id.recordButton).isEnabled = true
        }

        // Balances the increment made in runCreateServiceCall.
        stopIdlingResource()
    }

    /**
     * Passes the scanned uri and the id on to controller.viewAnimation to display the animation.
     */
    fun handleMediaScanComplete(uri: Uri, timbreId: String) {
        info("Scanned mediate for $timbreId and found it on $uri")
        controller.viewAnimation(this, uri, timbreId)
    }

    @SuppressLint("SetTextI18n")
    private fun handleCallError(error: Throwable) {
        info("Failure when calling BFF: $error")
        error.printStackTrace()
        findViewById<ProgressBar>(R.id.recordingProgressBar).visibility = View.INVISIBLE
        findViewById<ProgressBar>(R.id.infiniteProgressBar).visibility = View.INVISIBLE
        findViewById<Button>(R.id.recordButton).isEnabled = true
        findViewById<TextView>(R.id.errorLabel).visibility = View.VISIBLE
        // A ConnectException gets a connectivity message; any other error shows its message, which
        // may print as "null".
        if (error is ConnectException) {
            findViewById<TextView>(R.id.errorLabel).text = "Failed to connect to Internet"
        } else {
            findViewById<TextView>(R.id.errorLabel).text = "Failure " + error.message
        }

        stopIdlingResource()
    }

    fun startIdlingResource() {
        httpIdlingResource.increment()
    }

    private fun stopIdlingResource() {
        httpIdlingResource.decrement()
    }

    override fun toString(): String {
        // Appends baseUrl to the default description so that the target service shows up in logs.
        return super.toString() + ", baseURl=$baseUrl"
    }
}
