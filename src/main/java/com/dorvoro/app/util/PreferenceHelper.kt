package com.dorvoro.app.util

import android.content.Context
import android.content.SharedPreferences

import androidx.preference.PreferenceManager

/**
 * Lightweight helpers for SharedPreferences the tracking service and UI both
 * need (like the persistent "recording is enabled" flag). Using [PreferenceManager]
 * means this is the SAME store as [androidx.preference.PreferenceFragmentCompat].
 */
object PreferenceHelper {

    /**
     * These strings are the stored key names, so renaming one drops values already saved under the
     * old name.
     */
    private const val KEY_TRACKING_ENABLED = "tracking_enabled"
    private const val KEY_SESSION_ID = "tracking_session_id"
    private const val KEY_SEGMENT = "tracking_segment"

    // Pause/resume state: resuming starts a new segment.
    private const val KEY_PAUSED = "tracking_paused"
    private const val KEY_PAUSED_AT = "tracking_paused_at"

    // ACCUMULATED paused time of the session (ms).
    private const val KEY_PAUSED_TOTAL = "tracking_paused_total_ms"

    /** Cross-process flag: makes Routes select one route on its next refresh. */
    private const val KEY_PENDING_SELECT_ROUTE = "pending_select_route_id"

    /** Whether the map strip over Routes is visible. SHOWN BY DEFAULT. */
    private const val KEY_ROUTES_MAP_STRIP = "routes_map_strip_shown"

    /**
     * Defaults to false, so recording is off until it is explicitly enabled.
     */
    fun isTrackingEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_TRACKING_ENABLED, false)

    fun setTrackingEnabled(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_TRACKING_ENABLED, enabled).apply()
    }

    /** Session id of the current recording (0 = there isn't one). */
    fun getSessionId(context: Context): Long =
        PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_SESSION_ID, 0L)

    /**
     * Starts a NEW recording session: resets the pause state and segment, and
     * generates a session id from the current time.
     */
    fun startNewSession(context: Context): Long {
        // The id is wall-clock milliseconds, which keeps it distinct from the 0 that getSessionId
        // returns when there is no session.
        val id = System.currentTimeMillis()
        // The id and the whole pause and segment state go in one edit, so a pause left over from
        // an earlier session can't carry into this one, and apply() updates the in-memory values
        // together before any reader sees a partial reset.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putLong(KEY_SESSION_ID, id)
            .putBoolean(KEY_PAUSED, false)
            .putLong(KEY_PAUSED_AT, 0L)
            .putLong(KEY_PAUSED_TOTAL, 0L)
            .putInt(KEY_SEGMENT, 0)
            .apply()
        // The id is returned directly, so callers don't need to read it back from prefs.
        return id
    }

    /** Whether tracking is currently paused. */
    fun isTrackingPaused(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_PAUSED, false)

    /** When the current pause started for the session; 0 if there's no pause. */
    fun getPausedAt(context: Context): Long =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(KEY_PAUSED_AT, 0L)

    /** Total time spent PAUSED on this session (ms). Doesn't include the current pause. */
    fun getPausedTotalMillis(context: Context): Long =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(KEY_PAUSED_TOTAL, 0L)

    /** Pause: records the current time (only once while paused). */
    fun pauseTracking(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A second pause while already paused returns here, so KEY_PAUSED_AT keeps the first pause
        // start and that paused time still gets counted.
        if (prefs.getBoolean(KEY_PAUSED, false)) return
        prefs.edit()
            .putBoolean(KEY_PAUSED, true)
            .putLong(KEY_PAUSED_AT, System.currentTimeMillis())
            .apply()
    }

    /** Resume: starts a new segment and adds the paused duration to the accumulated total. */
    fun resumeTracking(context: Context) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // Resuming when not paused does nothing, so the segment index and paused total change only
        // once per real pause.
        if (!prefs.getBoolean(KEY_PAUSED, false)) return
        val pausedAt = prefs.getLong(KEY_PAUSED_AT, 0L)
        // A 0 start means no recorded pause time, so nothing is added. A clock moved backwards
        // gives 0 instead of a negative delta. Example: paused at 10_000, resumed at 25_000 adds
        // 15_000 ms to the total and moves the segment from 2 to 3.
        val pausedDelta = if (pausedAt == 0L) 0L
            else (System.currentTimeMillis() - pausedAt).coerceAtLeast(0L)
        // Clearing the flag, resetting the start, growing the total and bumping the segment go in
        // one edit, so no reader sees a resume that is only half applied.
        prefs.edit()
            .putBoolean(KEY_PAUSED, false)
            .putLong(KEY_PAUSED_AT, 0L)
            .putLong(KEY_PAUSED_TOTAL, prefs.getLong(KEY_PAUSED_TOTAL, 0L) + pausedDelta)
            .putInt(KEY_SEGMENT, prefs.getInt(KEY_SEGMENT, 0) + 1)
            .apply()
    }

    /** Index of the current segment of the session (bumps on every resume). */
    fun getTrackSegment(context: Context): Int =
        PreferenceManager.getDefaultSharedPreferences(context).getInt(KEY_SEGMENT, 0)

    /** Flag: select this route on the next Routes refresh. */
    fun setPendingSelectRoute(context: Context, routeId: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putLong(KEY_PENDING_SELECT_ROUTE, routeId).apply()
    }

    /** Takes (and clears) the pending route to select; 0 if there's nothing. */
    fun consumePendingSelectRoute(context: Context): Long {
        // 0 means no pending route, and any route id passed to setPendingSelectRoute is read back
        // here until it is consumed.
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val id = prefs.getLong(KEY_PENDING_SELECT_ROUTE, 0L)
        // The key is removed only when it was set. This consumes the request once, so the next
        // refresh reads 0.
        if (id != 0L) prefs.edit().remove(KEY_PENDING_SELECT_ROUTE).apply()
        return id
    }

    /**
     * A missing key reads as true, so the strip shows until it is hidden.
     */
    fun isRoutesMapStripShown(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_ROUTES_MAP_STRIP, true)

    fun setRoutesMapStripShown(context: Context, shown: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_ROUTES_MAP_STRIP, shown).apply()
    }

    // -- Map layer switching -----------------------------------------

    private const val KEY_MAP_BASE = "map_base_layer"
    private const val KEY_DRAW_MODE = "map_draw_mode"

    /** Active map base layer; by default [MapBaseLayer.STREET]. */
    fun getMapBaseLayer(context: Context): MapBaseLayer {
        // The layer is stored by enum constant name.
        val name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_MAP_BASE, null)
        // A missing value, or a name that matches no constant, falls back to STREET instead of
        // throwing the way valueOf would.
        return MapBaseLayer.entries.firstOrNull { it.name == name } ?: MapBaseLayer.STREET
    }

    fun setMapBaseLayer(context: Context, layer: MapBaseLayer) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString(KEY_MAP_BASE, layer.name).apply()
    }

    /** Active draw mode; by default [DrawMode.PINS]. */
    fun getDrawMode(context: Context): DrawMode {
        val name = PreferenceManager.getDefaultSharedPreferences(context)
            .getString(KEY_DRAW_MODE, null)
        // An unknown or missing name falls back to PINS.
        return DrawMode.entries.firstOrNull { it.name == name } ?: DrawMode.PINS
    }

    fun setDrawMode(context: Context, mode: DrawMode) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString(KEY_DRAW_MODE, mode.name).apply()
    }

    // ---- inter-screen / inter-activity cross-process flags (all same pattern) ----

    private const val KEY_PENDING_SELECT_ACTIVITY = "pending_select_activity_id"
    private const val KEY_PENDING_FIT = "pending_fit"
    private const val KEY_SHOW_MAP = "pending_show_map"

    /** Select this activity on the next Routes refresh. */
    fun setPendingSelectActivity(context: Context, activityId: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putLong(KEY_PENDING_SELECT_ACTIVITY, activityId).apply()
    }

    /** Takes (and clears) the activity to select next; 0 if there's nothing. */
    fun consumePendingSelectActivity(context: Context): Long {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val id = prefs.getLong(KEY_PENDING_SELECT_ACTIVITY, 0L)
        if (id != 0L) prefs.edit().remove(KEY_PENDING_SELECT_ACTIVITY).apply()
        return id
    }

    /** Framing to apply to the next selection on the map. */
    fun setPendingFit(context: Context, fit: Related.Fit) {
        // Stored in the toWire form, which consumePendingFit turns back with fromWire.
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putString(KEY_PENDING_FIT, fit.toWire()).apply()
    }

    /** Takes (and clears) the selection framing; null if none was requested. */
    fun consumePendingFit(context: Context): Related.Fit? {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        // A missing key means no framing was requested.
        val wire = prefs.getString(KEY_PENDING_FIT, null) ?: return null
        // The key is removed before decoding, so the request is cleared whatever fromWire returns.
        prefs.edit().remove(KEY_PENDING_FIT).apply()
        return Related.Fit.fromWire(wire)
    }

    /** Asks to bring the map forward. */
    fun requestMap(context: Context) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_SHOW_MAP, true).apply()
    }

    /** Takes the "bring the map forward" request. */
    fun consumeMapRequest(context: Context): Boolean {
        val prefs = PreferenceManager.getDefaultSharedPreferences(context)
        val asked = prefs.getBoolean(KEY_SHOW_MAP, false)
        // The key is removed only when a request was pending. Each request is taken once.
        if (asked) prefs.edit().remove(KEY_SHOW_MAP).apply()
        return asked
    }

    // ---- route follow. 0 = not following. ----

    private const val KEY_NAV_ROUTE_ID = "navigating_route_id"

    /** The route we're currently FOLLOWING (0 = none). */
    fun getNavigatingRouteId(context: Context): Long =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getLong(KEY_NAV_ROUTE_ID, 0L)

    /**
     * Writing 0 ends following, because 0 means "not following".
     */
    fun setNavigatingRouteId(context: Context, routeId: Long) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putLong(KEY_NAV_ROUTE_ID, routeId).apply()
    }

    /**
     * Route-follow store backed by these prefs, holding the single
     * followed route id (0 = none).
     */
    fun followStore(context: Context): FollowStore = object : FollowStore {
        // Prefs are read on every call with no caching, so every store built here sees the latest
        // write.
        override fun read(): Long = getNavigatingRouteId(context)

        override fun write(routeId: Long) = setNavigatingRouteId(context, routeId)
    }

    // ---- live figures' mode: display pace, or simple speed ----

    private const val KEY_PACE_MODE = "live_figures_as_pace"

    /** true → show pace, false → show simple speed. Default: pace. */
    fun isPaceMode(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_PACE_MODE, true)

    fun setPaceMode(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_PACE_MODE, enabled).apply()
    }

    // ── Visibility toggles for data on the map (all visible by default) ──

    private const val KEY_SHOW_ROUTES = "show_routes_enabled"
    /**
     * All four layer getters below default to true, so a layer stays visible until it is turned
     * off.
     */
    private const val KEY_SHOW_POIS = "show_pois"
    private const val KEY_SHOW_PHOTOS = "show_photos"
    private const val KEY_SHOW_ACTIVITIES = "show_activities"

    /** Routes layer visible. */
    fun isShowRoutesEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_SHOW_ROUTES, true)

    fun setShowRoutesEnabled(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_SHOW_ROUTES, enabled).apply()
    }

    fun isShowPoisEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_SHOW_POIS, true)

    fun setShowPoisEnabled(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_SHOW_POIS, enabled).apply()
    }

    /** Photos layer visible. */
    fun isShowPhotosEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_SHOW_PHOTOS, true)

    fun setShowPhotosEnabled(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_SHOW_PHOTOS, enabled).apply()
    }

    fun isShowActivitiesEnabled(context: Context): Boolean =
        PreferenceManager.getDefaultSharedPreferences(context)
            .getBoolean(KEY_SHOW_ACTIVITIES, true)

    fun setShowActivitiesEnabled(context: Context, enabled: Boolean) {
        PreferenceManager.getDefaultSharedPreferences(context)
            .edit().putBoolean(KEY_SHOW_ACTIVITIES, enabled).apply()
    }
}
