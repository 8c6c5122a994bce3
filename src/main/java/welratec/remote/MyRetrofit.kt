/*
 * Supplies one shared Retrofit client for the JSON endpoints. It builds the client lazily with
 * lenient Gson, RxJava2 call adapters, sixty-second timeouts and request logging. The base URL
 * comes from the session store on each call. setDefaultUrl writes the default back and clears the
 * cached client so that the next getInstance rebuilds it.
 */
package welratec.remote

import android.content.Context

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

import welratec.global.SessionHelper

object MyRetrofit {

    var retrofit: Retrofit? = null
    private var gson: Gson? = null

    var BASE_URL = "http://www.tracking-server.example/"

    fun getInstance(mContext: Context): Retrofit {

        // BASE_URL is refreshed on each call, but Retrofit copies it only when the client is
        // built, so a changed session URL takes effect only after retrofit is null again.
        BASE_URL = SessionHelper(mContext).baseUrl

        if (retrofit == null) {
            if (gson == null) {
                gson = GsonBuilder().setLenient().create()
            }
            val logging = HttpLoggingInterceptor()
            // BASIC logs each request's method and URL and each reply's status, not the bodies,
            // which carry passwords and one-time codes.
            logging.level = HttpLoggingInterceptor.Level.BASIC

            val httpClient = OkHttpClient.Builder()
            httpClient.readTimeout(60, TimeUnit.SECONDS)
            httpClient.connectTimeout(60, TimeUnit.SECONDS)
            httpClient.addInterceptor(logging)

            retrofit = Retrofit.Builder()
                    .baseUrl(BASE_URL)
                    .addConverterFactory(GsonConverterFactory.create(gson!!))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .client(httpClient.build())
                    .build()
        }
        return retrofit!!
    }

    fun setDefaultUrl(mContext: Context) {
        SessionHelper(mContext).setBaseUrl("http://www.tracking-server.example/")
        BASE_URL = "http://www.tracking-server.example/"
        // Clearing the cache makes the next getInstance build a client against the default address
        // just stored.
        retrofit = null
    }

}
