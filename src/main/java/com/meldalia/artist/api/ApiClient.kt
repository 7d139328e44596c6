/*
 * Builds one shared ApiService: a lenient Gson parser and a logging OkHttp client with fixed
 * timeouts go into Retrofit, whose create call generates the apiService implementation the app
 * uses.
 */
package com.meldalia.artist.api

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Kotlin initializes this object on first access and runs the properties top to bottom, so each
 * builder can use the ones above it.
 */
object ApiClient {

    // BASE URL
    private const val BASE_URL = "https://musicapi.example/"

    // Gson for JSON parsing
    private val gson: Gson = GsonBuilder()
        .setLenient()
        .create()

    // Logging interceptor for debugging; request bodies are not logged since they carry passwords
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    /**
     * callTimeout caps the whole call at 60 seconds, including reading the response body.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .addInterceptor(loggingInterceptor)
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .protocols(listOf(okhttp3.Protocol.HTTP_1_1))
        .retryOnConnectionFailure(true)
        .build()

    // Retrofit instance
    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(ServerAddress.of(BASE_URL))
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()

    // API Service instance
    val apiService: ApiService = retrofit.create(ApiService::class.java)
}
