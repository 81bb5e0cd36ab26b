/*
 * Declares the one upload call and builds its client. createServiceInstance binds this interface
 * to a base URL with RxJava support, and createTimbre returns the raw Response, so callers read
 * the status, headers and body themselves.
 */
package technology.timbres.appadr.feature

import io.reactivex.Observable
import okhttp3.MultipartBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

/** The cloud service that turns a sound into a timbre animation. */
interface CreateTimbreServiceInvoker {

    @Multipart
    @POST("timbres")
    fun createTimbre(@Part file: MultipartBody.Part): Observable<Response<ResponseBody>>

    class ServiceFactory {
        // Retrofit rejects a baseUrl that does not end in '/'.
        fun createServiceInstance(baseUrl: String): CreateTimbreServiceInvoker =
            Retrofit.Builder()
                .baseUrl(baseUrl)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .build()
                .create(CreateTimbreServiceInvoker::class.java)
    }
}
