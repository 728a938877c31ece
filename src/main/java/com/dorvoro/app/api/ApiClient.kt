package com.dorvoro.app.api

import android.content.Context
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Cache
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiClient {
    @Volatile private var cached: DorvoroApi? = null
    @Volatile private var cachedHttp: OkHttpClient? = null
    @Volatile private var cachedSocial: SocialApi? = null
    // Lazily created once and reused.
    @Volatile private var httpCache: Cache? = null
    // Shared token-free client.
    @Volatile private var anonymous: OkHttpClient? = null

    /**
     * 128 × 1024 × 1024 = 134,217,728 bytes on disk.
     */
    private const val HTTP_CACHE_BYTES = 128L * 1024 * 1024

    private val json = Json {
        // Fields the server adds are skipped instead of failing decoding.
        ignoreUnknownKeys = true
    }

    /**
     * Drop the cached API instances and HTTP client so the next call rebuilds them
     * from the current [ServerConfig].
     */
    fun invalidate() {
        // The response cache and anonymous client stay in place; neither depends on server
        // configuration.
        cached = null
        cachedSocial = null
        cachedHttp = null
    }

    /**
     * The authenticated [OkHttpClient], reading the current token on each request.
     * Built once and cached until [invalidate].
     */
    fun http(context: Context): OkHttpClient {
        cachedHttp?.let { return it }
        // Fails here when signed out, so nothing is cached until a token exists.
        if (ServerConfig.token(context) == null) throw NotConfiguredException()
        val appCtx = context.applicationContext
        val built = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            // Shared HTTP response cache.
            .cache(cache(context))
            .addInterceptor { chain ->
                val token = ServerConfig.token(appCtx)
                // The token is read per request, so a new token applies without rebuilding; with
                // none, the request goes out without Authorization.
                val req = if (token == null) chain.request()
                          else chain.request().newBuilder()
                              .header("Authorization", "Bearer $token").build()
                chain.proceed(req)
            }
            // Answers authentication challenges via TokenAuthenticator.
            .authenticator(TokenAuthenticator(appCtx))
            .build()
        cachedHttp = built
        return built
    }

    /** A cached, token-free client. Built once. */
    fun anonymous(): OkHttpClient =
        anonymous ?: synchronized(this) {
            // Checked again under the lock so concurrent first callers build only one client.
            anonymous ?: OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .build()
                .also { anonymous = it }
        }

    /** Clears the HTTP response cache. */
    fun clearCache(context: Context) {
        // Evict through the open cache if there is one; otherwise delete its directory.
        httpCache?.runCatching { evictAll() } ?: File(context.applicationContext.cacheDir, "http").deleteRecursively()
    }

    private fun cache(context: Context): Cache =
        httpCache ?: synchronized(this) {
            // Same re-check, so a single Cache instance owns the directory.
            httpCache ?: Cache(File(context.applicationContext.cacheDir, "http"), HTTP_CACHE_BYTES)
                .also { httpCache = it }
        }

    fun get(context: Context): DorvoroApi {
        cached?.let { return it }

        // The base URL is captured once; a later change applies only after invalidate.
        val baseUrl = ServerConfig.baseUrl(context)
        val api = retrofit(baseUrl, http(context)).create(DorvoroApi::class.java)
        cached = api
        return api
    }

    /** The social API. Shares the auth + cache client. Cached. */
    fun social(context: Context): SocialApi {
        cachedSocial?.let { return it }
        val baseUrl = ServerConfig.baseUrl(context)
        val api = retrofit(baseUrl, http(context)).create(SocialApi::class.java)
        cachedSocial = api
        return api
    }

    /** Build a Retrofit instance over the given client. */
    internal fun retrofit(baseUrl: String, client: OkHttpClient): Retrofit =
        Retrofit.Builder()
            .baseUrl("$baseUrl/")
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()

    /**
     * Also reaches callers of get and social through http.
     */
    class NotConfiguredException : IllegalStateException("Not signed in to a Dorvoro server")
}
