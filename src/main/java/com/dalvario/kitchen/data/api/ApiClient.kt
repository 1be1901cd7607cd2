package com.dalvario.kitchen.data.api

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Application-wide HTTP client. The backend URL is configurable at runtime.
 */
object ApiClient {

    /** Hosted server URL (already ends with /api/), used as the default. */
    const val URL_PRODUCTION = "https://api-host.example/api/"

    private var baseUrl: String = URL_PRODUCTION
    private var authToken: String? = null

    /** Attaches the JWT (if any) on every request. */
    private val authInterceptor = Interceptor { chain ->
        val request = chain.request().newBuilder()
        // authToken is read on every request, so setAuthToken applies to the next call without a
        // rebuild. A null token sends no header.
        authToken?.let { request.addHeader("Authorization", "Bearer $it") }
        chain.proceed(request.build())
    }

    /** Shared OkHttp instance. */
    private val okHttpClient by lazy {
        OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()
    }

    private fun buildService(url: String) = Retrofit.Builder()
        .baseUrl(url)
        .client(okHttpClient)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(DalvarioApiService::class.java)

    private var service: DalvarioApiService = buildService(baseUrl)

    fun getBaseUrl(): String = baseUrl
    fun getAuthToken(): String? = authToken
    fun setAuthToken(token: String?) { authToken = token }

    /** Cheap client-side check of the URL format (scheme and a URL Retrofit
     *  accepts). Not a reachability test. */
    fun isValidUrl(url: String): Boolean {
        val clean = url.trim()
        if (!clean.startsWith("http://") && !clean.startsWith("https://")) return false
        // Only the builder is tried. Retrofit throws for an unparsable URL, which turns into
        // false.
        return runCatching { Retrofit.Builder().baseUrl(withSlash(clean)) }
            .isSuccess
    }

    /** Sets a new backend URL. Rebuilds the Retrofit service so the change
     *  takes effect immediately. */
    fun setBaseUrl(newUrl: String) {
        baseUrl = withSlash(newUrl.trim())
        service = buildService(baseUrl)
    }

    /**
     * setBaseUrl replaces this instance; a reference fetched earlier keeps the old URL.
     */
    fun getService(): DalvarioApiService = service

    private fun withSlash(url: String) = if (url.endsWith("/")) url else "$url/"
}
