package com.dorvoro.app.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.util.GpsKalman
import com.dorvoro.app.util.NavigationEngine
import com.dorvoro.app.util.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlin.math.abs

class LocationTrackingService : LifecycleService() {

    companion object {
        // Actions for the start / stop / pause / resume lifecycle of a recording session
        const val ACTION_START = "com.dorvoro.app.ACTION_START_TRACKING"
        const val ACTION_STOP  = "com.dorvoro.app.ACTION_STOP_TRACKING"
        const val ACTION_PAUSE  = "com.dorvoro.app.ACTION_PAUSE_TRACKING"
        const val ACTION_RESUME = "com.dorvoro.app.ACTION_RESUME_TRACKING"

        private const val CHANNEL_ID       = "geogame_tracking"
        private const val NOTIFICATION_ID  = 1

        // Location quality filters
        private const val MAX_ACCURACY_M        = 35f   // reject fixes less accurate than 35 m
        private const val MIN_SAVE_DISTANCE_M   = 5f    // skip stored sample if within 5 m of the last one

        // Minimum distance between two recorded track points (TrackPoint table).
        private const val TRACK_MIN_DISTANCE_M  = 10f
        private const val FAST_INTERVAL_MS      = 2_000L  // request fix at most once every 2 seconds while moving

        // Outlier rejection: a fix that forces a detour far beyond the direct A→C distance,
        // while the position is only 'pending' (not yet committed), is discarded
        private const val OUTLIER_DETOUR_FACTOR = 2.5f
        private const val OUTLIER_MIN_DETOUR_M  = 40f

        // Battery optimisation: reduce update frequency when stationary
        private const val STATIONARY_THRESHOLD_M = 5f       // displacement that counts as "moving"
        private const val STATIONARY_AFTER_MS    = 5 * 60_000L  // switch to slow polling after 5 min still
        private const val SLOW_INTERVAL_MS       = 60_000L  // poll once per minute when stationary

        // Discard cached/stale fixes — Android often delivers a cached position right after
        // tracking starts.
        private const val STALE_THRESHOLD_MS     = 30_000L  // 30 seconds
    }

    private val locationManager: LocationManager by lazy {
        getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    // Smoother applied to committed fixes before they are recorded as track points.
    private val kalman = GpsKalman()

    // GPS recording is debounced by one position: incoming fixes wait in
    // [pendingLocation] while the fix after them is examined. If that next fix
    // forces a detour far beyond the direct A→C distance, the pending point is a
    // spike and is dropped; otherwise it is committed. This removes spikes
    // without delaying a normal fix by more than a single update interval.
    private var lastCommittedLocation: Location? = null
    private var pendingLocation: Location? = null

    private var lastSavedLocation: Location? = null
    private var lastTrackLat = Double.NaN
    private var lastTrackLng = Double.NaN
    private var lastMovementTime = 0L
    private var isSlowPolling = false

    // Cache for navigation state to avoid redundant DB queries if ID hasn't changed
    private var navRouteId = 0L
    private var navTrack: List<List<Double>>? = null
    private var navRouteTitle: String? = null
    private var wasOffTrack = false
    private var navPastHalfway = false

    /**
     * One listener instance is kept so every removeUpdates() call matches the registration made
     * for it.
     */
    private val locationListener = LocationListener { location -> onNewLocation(location) }

    override fun onCreate() {
        super.onCreate()
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        when (intent?.action) {
            ACTION_START -> startTracking()
            ACTION_STOP  -> stopTracking()
            ACTION_PAUSE  -> pauseTracking()
            ACTION_RESUME -> resumeTracking()
            // No action (process restarted after being killed): resume only if the
            // user had tracking enabled. Calling startForeground() unconditionally
            // here would crash (ForegroundServiceStartNotAllowedException on
            // Android 12+) whenever the OS restarts the service while the process
            // is stopped — e.g. after the app was swiped away from Recents.
            null -> if (PreferenceHelper.isTrackingEnabled(this)) startTracking()
        }
        // After an OS restart, START_STICKY delivers a null intent, which the null branch handles.
        return START_STICKY // Android will restart the service if it is killed by the OS
    }

    private fun startTracking() {
        beginSegment()
        goForeground()

        // A restart while paused keeps the notification but registers no updates, so the paused
        // state survives the restart.
        if (PreferenceHelper.isTrackingPaused(this))
            locationManager.removeUpdates(locationListener)
        else
            requestLocationUpdates(FAST_INTERVAL_MS)

        // Read by the null-intent branch after a restart and by the pause/resume guards.
        PreferenceHelper.setTrackingEnabled(this, true)
    }

    private fun stopTracking() {
        locationManager.removeUpdates(locationListener)
        // Record the fix still held as pending.
        pendingLocation?.let { commitLocation(it) }
        // The pending fix above was committed without the spike check, since no later fix exists
        // to judge it.
        pendingLocation = null
        lastCommittedLocation = null
        PreferenceHelper.setTrackingEnabled(this, false)
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private fun pauseTracking() {
        // Pause and resume actions from a stale notification are ignored unless tracking is
        // enabled.
        if (!PreferenceHelper.isTrackingEnabled(this)) return
        locationManager.removeUpdates(locationListener)
        // Record the fix still held as pending.
        pendingLocation?.let { commitLocation(it) }

        pendingLocation = null
        lastCommittedLocation = null

        // LocationListener is removed, the service remains running in the background
        PreferenceHelper.pauseTracking(this)
        // buildNotification() reads the paused flag, so PreferenceHelper.pauseTracking() must run
        // before this line.
        goForeground() // Immediately update the notification to "Paused" state
    }

    private fun resumeTracking() {
        if (!PreferenceHelper.isTrackingEnabled(this)) return
        // Clears the paused flag before goForeground() so the button switches back to Pause.
        PreferenceHelper.resumeTracking(this)
        beginSegment()
        requestLocationUpdates(FAST_INTERVAL_MS) // Re-attach location listeners
        goForeground()
    }

    /**
     * Reusing NOTIFICATION_ID replaces the existing notification instead of adding a second one.
     */
    private fun goForeground() = startForeground(NOTIFICATION_ID, buildNotification())

    /**
     * Resets smoothing and the last track point so a new segment is never smoothed or
     * distance-filtered against a fix from before a pause.
     */
    private fun beginSegment() {
        lastMovementTime    = System.currentTimeMillis()
        isSlowPolling       = false
        lastCommittedLocation = null
        pendingLocation       = null
        lastSavedLocation     = null
        kalman.reset()
        lastTrackLat = Double.NaN
        lastTrackLng = Double.NaN
    }

    private fun requestLocationUpdates(intervalMs: Long) {
        // Always remove any existing listener before registering a new one,
        // so repeated calls never stack multiple registrations.
        locationManager.removeUpdates(locationListener)
        listOf(
            LocationManager.GPS_PROVIDER,
            LocationManager.NETWORK_PROVIDER
        ).forEach { provider ->
            if (locationManager.isProviderEnabled(provider)) {
                // Callbacks go to the main looper, so onNewLocation() and commitLocation() always
                // run on the main thread. If neither provider is enabled, nothing is registered
                // and no error is raised.
                locationManager.requestLocationUpdates(
                    provider,
                    intervalMs,
                    0f, // minDistance — distance filtering already done in onNewLocation()
                    locationListener,
                    Looper.getMainLooper()
                )
            }
        }
    }

    /**
     * Filters run in order and each returns early. A fix without accuracy passes the accuracy
     * filter. The staleness check uses abs(), so fixes timestamped more than 30 s in the future
     * are also rejected.
     */
    private fun onNewLocation(location: Location) {
        // 1. Accuracy filter
        if (location.hasAccuracy() && location.accuracy > MAX_ACCURACY_M) return

        // 2. Staleness filter — reject cached fixes that Android delivers on startup.
        if (abs(System.currentTimeMillis() - location.time) > STALE_THRESHOLD_MS) return

        // Check distance from last stored point (used both for movement detection and filtering)
        val distFromLast = lastSavedLocation?.distanceTo(location) ?: Float.MAX_VALUE

        // 3. Movement tracking for battery optimisation
        if (distFromLast > STATIONARY_THRESHOLD_M) {
            // Also taken when there is no previous saved fix, because the distance then defaults
            // to Float.MAX_VALUE.
            lastMovementTime = System.currentTimeMillis()
            if (isSlowPolling) {
                // Resume fast polling now that device is moving again
                isSlowPolling = false
                requestLocationUpdates(FAST_INTERVAL_MS)
            }
        } else if (!isSlowPolling &&
            lastMovementTime > 0 &&
            (System.currentTimeMillis() - lastMovementTime) > STATIONARY_AFTER_MS
        ) {
            // User has been stationary long enough — slow down location polling
            isSlowPolling = true
            // requestLocationUpdates() removes the listener first, so switching intervals replaces
            // the registration rather than adding one.
            requestLocationUpdates(SLOW_INTERVAL_MS)
        }

        // 4. Minimum-distance filter — skip storage if too close to the last saved stored spot
        if (lastSavedLocation != null && distFromLast < MIN_SAVE_DISTANCE_M) return

        // Updated before the outlier check, so a fix that is later dropped as a spike still
        // becomes the reference for the 5 m filter and for movement detection.
        lastSavedLocation = location

        val pending = pendingLocation
        val committed = lastCommittedLocation
        when {
            // First fix of a segment has no A to compare against, so it is committed straight away
            // without any spike check.
            committed == null -> commitLocation(location)
            // Second fix only waits; it is judged when the third arrives.
            pending   == null -> pendingLocation = location
            else -> {
                // A: committed position, B: pending (not yet committed), C: incoming fix.
                // A spike forces the A→B→C path to be much longer than the direct A→C
                // distance; ordinary movement only inflates it slightly. The pending fix
                // is about to be committed (recorded and used for navigation), so a
                // single bad fix is dropped here.
                val pathAB = committed.distanceTo(pending)
                val pathBC = pending.distanceTo(location)
                // Floor of 1 m on the direct distance: when C lands on A the threshold would
                // otherwise drop to 0 and any detour over 40 m would count. Example: A→B 60 m, B→C
                // 60 m, A→C 20 m gives detour 100 m, above both 40 m and 2.5 × 20 = 50 m, so B is
                // dropped; A→B 30, B→C 30, A→C 58 gives detour 2 m and B is committed.
                val direct = committed.distanceTo(location).coerceAtLeast(1f)
                val detour = pathAB + pathBC - direct
                // Both limits must hold: the 40 m floor keeps GPS jitter around a nearly
                // stationary position from being read as a spike.
                if (detour > OUTLIER_MIN_DETOUR_M &&
                    detour > OUTLIER_DETOUR_FACTOR * direct) {
                    // Triangle-spike signature: B sticks out to the side of A–C
                    // (B is likely the offending point), so drop B and treat
                    // the incoming C as new evidence.
                    pendingLocation = location
                } else {
                    // No spike: B is a credible position — commit it.
                    commitLocation(pending)
                    // B is committed and C becomes the new pending point, so every fix is checked
                    // exactly once as B.
                    pendingLocation = location
                }
            }
        }
    }

    /**
     * Centralized one-fix-delayed navigation logic.
     */
    private fun updateNavigation(location: Location) {
        val navId = PreferenceHelper.getNavigatingRouteId(this)
        if (navId == 0L) {
            navRouteId = 0L; navTrack = null; return
        }

        lifecycleScope.launch {
            // Reloads when the route id changes, and also on every fix while the route is missing
            // or its JSON fails to parse.
            if (navId != navRouteId || navTrack == null) {
                val db = (application as DorvoroApplication).database
                val route = withContext(Dispatchers.IO) { db.routeCacheDao().getById(navId) }
                if (PreferenceHelper.getNavigatingRouteId(this@LocationTrackingService) != navId) return@launch
                navTrack = route?.let {
                    // Malformed track JSON yields null, and navigation is then skipped for this
                    // fix without any error.
                    try { Json.decodeFromString<List<List<Double>>>(it.trackJson) } catch (_: Exception) { null }
                }
                navRouteTitle = route?.title
                navRouteId    = navId
                wasOffTrack   = false
                navPastHalfway = false
            }

            val track = navTrack ?: return@launch
            val state = withContext(Dispatchers.Default) {
                NavigationEngine.evaluate(track, location.latitude, location.longitude, navPastHalfway)
            } ?: return@launch

            if (PreferenceHelper.getNavigatingRouteId(this@LocationTrackingService) != navId) return@launch
            navPastHalfway = state.pastHalfway
            val nm = getSystemService(NotificationManager::class.java)
            if (state.arrived) {
                // Clearing the stored id makes the next fix take the navId == 0 path and stop
                // navigation.
                PreferenceHelper.setNavigatingRouteId(this@LocationTrackingService, 0L)
                navRouteId = 0L; navTrack = null
                nm.notify(NOTIFICATION_ID, buildNotification(getString(R.string.nav_arrived, navRouteTitle ?: "")))
            } else if (state.offTrack) {
                if (!wasOffTrack) wasOffTrack = true
                nm.notify(NOTIFICATION_ID, buildNotification(getString(R.string.nav_off_track, state.offTrackM.toInt())))
            } else {
                wasOffTrack = false
                nm.notify(NOTIFICATION_ID, buildNotification(getString(R.string.nav_progress, state.progressKm, state.totalKm)))
            }
        }
    }

    /**
     * Commit a position to the track database.
     * Called only after it has survived a subsequent fix (no plausible detour).
     */
    private fun commitLocation(location: Location) {
        // Set before navigation and smoothing, so later spike checks use the raw fix, not the
        // filtered one.
        lastCommittedLocation = location

        // Evaluate navigation with the raw fix, separately from the filtered
        // point used for track recording.
        updateNavigation(location)

        // A missing speed, or one at or below 0.3 m/s, is replaced by 1.5 m/s. A missing accuracy
        // is passed to the filter as 15 m.
        val speedMs = if (location.hasSpeed() && location.speed > 0.3f)
            location.speed.toDouble() else 1.5
        val filtered = kalman.process(
            lat = location.latitude,
            lng = location.longitude,
            accuracy = if (location.hasAccuracy()) location.accuracy else 15f,
            timestampMs = location.time,
            speedEstimateMs = speedMs
        )

        // Record a track point only if moved far enough from the last recorded point.
        val distFromLastTrack = if (lastTrackLat.isNaN()) Float.MAX_VALUE else {
            val result = FloatArray(1)
            Location.distanceBetween(lastTrackLat, lastTrackLng, filtered.lat, filtered.lng, result)
            result[0]
        }
        // Because lastTrackLat is NaN at segment start, the distance is Float.MAX_VALUE and the
        // first committed point is always recorded.
        val shouldRecordTrackPoint = distFromLastTrack >= TRACK_MIN_DISTANCE_M
        if (shouldRecordTrackPoint) {
            // Updated synchronously, before the insert runs on IO, so the next commit already
            // compares against this point.
            lastTrackLat = filtered.lat
            lastTrackLng = filtered.lng
        }

        val db = (application as DorvoroApplication).database
        // Session and segment are read at commit time on the main thread, so the point keeps the
        // values that were current when it was committed.
        val sessionId = PreferenceHelper.getSessionId(this)
        val segment   = PreferenceHelper.getTrackSegment(this)
        lifecycleScope.launch(Dispatchers.IO) {
            if (shouldRecordTrackPoint) {
                db.trackPointDao().insert(
                    TrackPoint(
                        sessionId = sessionId,
                        latitude = filtered.lat,
                        longitude = filtered.lng,
                        altitude = if (location.hasAltitude()) location.altitude else null,
                        timeMillis = location.time,
                        segment = segment
                    )
                )
            }
        }
    }

    private fun createNotificationChannel() {
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW // Silent — does not produce a sound
        ).apply {
            description = getString(R.string.notification_channel_desc)
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    // Builds the ongoing foreground-service notification.
    internal fun buildNotification(text: String? = null): Notification {
        val openApp = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE
        )

        // Pause / Resume action button
        val isPaused = PreferenceHelper.isTrackingPaused(this)
        val btnTitle = if (isPaused) getString(R.string.tracking_resume) else getString(R.string.tracking_pause)
        val btnIcon  = if (isPaused) R.drawable.ic_tracking_resume else R.drawable.ic_tracking_pause
        // Navigation messages passed as text replace the default running or paused text.
        val textContent = text ?: getString(if (isPaused) R.string.notification_text_paused else R.string.notification_text)

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(textContent)
            .setSmallIcon(R.drawable.ic_tracking)
            .setContentIntent(openApp)
            .setOngoing(true)
            .addAction(btnIcon, btnTitle,
                serviceIntent(if (isPaused) ACTION_RESUME else ACTION_PAUSE))
            .build()
    }

    /**
     * action.hashCode() as the request code keeps the Pause and Resume PendingIntents distinct, so
     * one does not overwrite the other.
     */
    private fun serviceIntent(action: String): PendingIntent = PendingIntent.getService(
        this, action.hashCode(),
        Intent(this, LocationTrackingService::class.java).setAction(action),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

}
