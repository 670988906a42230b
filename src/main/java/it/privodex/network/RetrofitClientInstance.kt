/*
 * Builds the Retrofit client behind GetData. Its OkHttpClient has 60-second read and connect
 * timeouts, a body-level logging interceptor, and an interceptor that adds JSON Content-Type and
 * Authorization headers. Each getApiService call runs getRetrofitInstance, which builds a new
 * Retrofit and client, and creates a fresh GetData proxy from it.
 */
package it.privodex.network

import android.util.Log
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

object RetrofitClientInstance {

    private var retrofit: Retrofit? = null

    fun getRetrofitInstance(): Retrofit {

        val httpLoggingInterceptor = HttpLoggingInterceptor()
        httpLoggingInterceptor.level = HttpLoggingInterceptor.Level.BODY
        httpLoggingInterceptor.redactHeader("Authorization")

        val header = Interceptor { chain ->
            val request = chain.request().newBuilder()
                .addHeader("Content-Type", "application/json")
                .addHeader("Authorization", "Api-key YOUR_API_KEY")
                .build()
            Log.d("Request", request.toString())
            chain.proceed(request)
        }

        // Interceptors run in the order added, so the logging interceptor sees each request before
        // the header interceptor adds its headers.
        retrofit = Retrofit
            .Builder()
            .baseUrl("https://www.gameportal.example/portal/api/v1/")
            .addConverterFactory(GsonConverterFactory.create())
            .client(
                OkHttpClient
                    .Builder()
                    .readTimeout(60, TimeUnit.SECONDS)
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .addInterceptor(httpLoggingInterceptor)
                    .addInterceptor(header)
                    .build()
            )
            .build()
        return retrofit!!
    }

    fun getApiService(): GetData {
        return getRetrofitInstance().create(GetData::class.java)
    }
}
