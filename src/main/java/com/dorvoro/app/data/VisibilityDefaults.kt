/*
 * Keeps the defaults in a StateFlow that ensureLoaded seeds from preferences on first use and
 * again whenever the database key changes. refresh and set replace it with the server's answer,
 * and store updates the flow, the preferences and loadedFor together under the object's lock.
 */
package com.dorvoro.app.data

import android.content.Context

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.api.DorvoroApi

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * The user's per-kind visibility defaults. Loaded from the server and cached
 * in shared preferences, keyed by the current server's database.
 */
object VisibilityDefaults {
    private const val PREFS = "visibility_defaults"

    /**
     * Stays UNKNOWN until the first observe or get call.
     */
    private val current = MutableStateFlow(Defaults.UNKNOWN)
    /**
     * Database key whose stored values current now holds; null before any load.
     */
    private var loadedFor: String? = null

    private fun key(context: Context) = ServerConfig.databaseFile(context)

    fun observe(context: Context): StateFlow<Defaults> {
        ensureLoaded(context)
        return current.asStateFlow()
    }

    fun get(context: Context): Defaults {
        ensureLoaded(context)
        return current.value
    }

    @Synchronized
    private fun ensureLoaded(context: Context) {
        val k = key(context)
        // Preferences are re-read only when the key changes, such as after switching servers.
        if (loadedFor == k) return
        loadedFor = k
        val p = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Each entry is prefixed by the key, e.g. key k gives "k.activity"; a missing entry passes
        // null to Visibility.fromWire.
        current.value = Defaults(
            activity = Visibility.fromWire(p.getString("$k.activity", null)),
            route = Visibility.fromWire(p.getString("$k.route", null)),
            photo = Visibility.fromWire(p.getString("$k.photo", null)),
            poi = Visibility.fromWire(p.getString("$k.poi", null)),
            stravaLock = p.getString("$k.strava_lock", null),
        )
    }

    @Synchronized
    private fun store(context: Context, defaults: Defaults) {
        val k = key(context)
        // Marks this key loaded so a later ensureLoaded keeps the new value.
        loadedFor = k
        current.value = defaults
        // A null value removes that entry, so it reads back as null.
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("$k.activity", defaults.activity?.wire)
            .putString("$k.route", defaults.route?.wire)
            .putString("$k.photo", defaults.photo?.wire)
            .putString("$k.poi", defaults.poi?.wire)
            .putString("$k.strava_lock", defaults.stravaLock)
            .apply()
    }

    suspend fun refresh(
        context: Context,
        api: DorvoroApi = ApiClient.get(context),
    ): Defaults {
        // If the server call throws, nothing is stored and the exception propagates.
        val defaults = Defaults.from(api.visibilityDefaults())
        store(context, defaults)
        return defaults
    }

    /** Changes one kind's default and stores the server's answer. */
    suspend fun set(
        context: Context,
        kind: ContentKind,
        to: Visibility,
        api: DorvoroApi = ApiClient.get(context),
    ): Defaults {
        // Stores the server's returned defaults rather than the requested change.
        val defaults = Defaults.from(api.setVisibilityDefaults(Defaults.change(kind, to)))
        store(context, defaults)
        return defaults
    }
}
