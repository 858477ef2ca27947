package com.veltevia.staffapp.data.api

import com.veltevia.staffapp.BuildConfig
import com.veltevia.staffapp.data.local.TokenManager
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Route
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit

/**
 * The one HTTP client of the app. Every call carries the stored access token; a 401 is answered
 * by one refresh through auth/refresh, and a refused refresh clears the store and ends the session.
 */
object RetrofitClient {
    /** System property that points the client at another backend, such as one on this machine. */
    const val BASE_URL_PROPERTY = "staffapp.api.base_url"

    private lateinit var tokenManager: TokenManager
    private var api: ApiService? = null
    private var client: OkHttpClient? = null

    private val _imageVersion = MutableStateFlow(0L)
    val imageVersion: StateFlow<Long> = _imageVersion.asStateFlow()

    private val _sessionExpired = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val sessionExpired: SharedFlow<Unit> = _sessionExpired.asSharedFlow()

    val baseUrl: String
        get() = System.getProperty(BASE_URL_PROPERTY) ?: BuildConfig.API_BASE_URL

    fun init(tokenManager: TokenManager) {
        this.tokenManager = tokenManager
        api = null
        client = null
    }

    val httpClient: OkHttpClient
        @Synchronized get() = client ?: OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .addInterceptor { chain ->
                val token = runBlocking { tokenManager.token.first() }
                val request = chain.request().newBuilder()
                if (!token.isNullOrEmpty()) request.header("Authorization", "Bearer $token")
                chain.proceed(request.build())
            }
            .authenticator(TokenAuthenticator)
            .build().also { client = it }

    val service: ApiService
        @Synchronized get() = api ?: retrofit(httpClient).create(ApiService::class.java).also { api = it }

    fun updateImageVersion() {
        _imageVersion.value = _imageVersion.value + 1
    }

    /** The site root that relative upload paths hang from: the API base without its "api/". */
    fun getBaseWebUrl(): String = baseUrl.removeSuffix("/").removeSuffix("api")

    private fun retrofit(client: OkHttpClient): Retrofit = Retrofit.Builder()
        .baseUrl(baseUrl)
        .client(client)
        .addConverterFactory(GsonConverterFactory.create())
        .build()

    private object TokenAuthenticator : Authenticator {
        override fun authenticate(route: Route?, response: Response): Request? {
            val path = response.request.url.encodedPath
            // Login and refresh answer 401 for bad credentials; a retried call is not refreshed twice.
            if (path.endsWith("auth/login") || path.endsWith("auth/refresh") || response.priorResponse != null) return null
            synchronized(this) {
                val sent = response.request.header("Authorization")?.removePrefix("Bearer ")
                val current = runBlocking { tokenManager.token.first() }
                // Another call refreshed the token meanwhile: retry with it.
                if (!current.isNullOrEmpty() && current != sent) {
                    return response.request.newBuilder().header("Authorization", "Bearer $current").build()
                }
                val refreshed = runBlocking {
                    try {
                        val stored = tokenManager.refreshToken.first()
                        val answer = if (stored.isNullOrEmpty()) null
                        else retrofit(OkHttpClient()).create(ApiService::class.java).refreshToken(RefreshRequest(stored))
                        answer?.data?.takeIf { answer.success }?.also {
                            tokenManager.saveToken(it.token)
                            tokenManager.saveRefreshToken(it.refreshToken)
                        }
                    } catch (e: Exception) {
                        null
                    }
                }
                if (refreshed == null) {
                    runBlocking { tokenManager.clearAll() }
                    _sessionExpired.tryEmit(Unit)
                    return null
                }
                return response.request.newBuilder().header("Authorization", "Bearer ${refreshed.token}").build()
            }
        }
    }
}
