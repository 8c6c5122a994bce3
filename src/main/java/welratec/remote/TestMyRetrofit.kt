package welratec.remote

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

import java.net.CookieManager
import java.util.concurrent.TimeUnit

import okhttp3.JavaNetCookieJar
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import org.simpleframework.xml.core.Persister
import org.simpleframework.xml.convert.AnnotationStrategy

import retrofit2.Retrofit
import retrofit2.converter.simplexml.SimpleXmlConverterFactory

/**
 * Separate client for XML endpoints on the streaming server, built once and reused.
 */
object TestMyRetrofit {

    private var retrofit: Retrofit? = null

    /**
     * The streaming server's address, a setting like MyRetrofit's BASE_URL: runs and tests point it
     * at their own server. Read when the instance is built.
     */
    var BASE_URL = "http://203.0.113.10/"

    private fun getLoggingInterceptor(): HttpLoggingInterceptor {
        // The second setLevel overrides the first, so the effective level is BODY.
        return HttpLoggingInterceptor()
                .setLevel(HttpLoggingInterceptor.Level.HEADERS)
                .setLevel(HttpLoggingInterceptor.Level.BODY)
    }

    private fun getHttpClient(): OkHttpClient {
        val builder = OkHttpClient.Builder()
        // Read timeout is 60 minutes (3600 s), far longer than the 30 s connect timeout.
        builder.readTimeout(60, TimeUnit.MINUTES)
        builder.connectTimeout(30, TimeUnit.SECONDS)

        // In-memory cookie store, shared by all calls through the one cached instance and lost
        // when the process ends.
        val cookieManager = CookieManager()
        builder.cookieJar(JavaNetCookieJar(cookieManager))

        return builder.build()
    }

    fun getInstance(): Retrofit {
        if (retrofit == null) {
            retrofit = Retrofit.Builder()
                .baseUrl(BASE_URL)
                .addConverterFactory(
                    SimpleXmlConverterFactory.createNonStrict(
                        Persister(
                            AnnotationStrategy()
                        )
                    )
                )
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .client(getHttpClient())
                .build()
        }
        return retrofit!!
    }
}
