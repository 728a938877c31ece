package com.dorvoro.app.ui

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.R
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.FriendPhotoDto
import com.dorvoro.app.api.FriendPoiDto
import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.PoiDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.ViewportTrackDto
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.DevicePhotos
import com.dorvoro.app.data.FriendLayer
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.FriendsLayer
import com.dorvoro.app.data.LayerSwitches
import com.dorvoro.app.data.MapWindow
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedPoi
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.FriendsOverlayController
import com.dorvoro.app.overlay.PhotosOverlayController
import com.dorvoro.app.overlay.PoisOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.service.LocationTrackingService
import com.dorvoro.app.util.ActivityDetail
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.DrawMode
import com.dorvoro.app.util.ElevationGain
import com.dorvoro.app.util.GoogleMapsLink
import com.dorvoro.app.util.GpsKalman
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.MapBaseLayer
import com.dorvoro.app.util.MapInsets
import com.dorvoro.app.util.MapTone
import com.dorvoro.app.util.PhotoSet
import com.dorvoro.app.util.PhotoTile
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.RouteFocus
import com.dorvoro.app.util.SessionStats
import com.dorvoro.app.util.SheetOccupant
import com.dorvoro.app.util.SheetPosition
import com.dorvoro.app.util.StationaryTail
import com.dorvoro.app.util.UploadFailure
import com.dorvoro.app.util.VisibleMapFit
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import java.text.DateFormat
import java.util.Date
import java.util.Locale
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.osmdroid.config.Configuration
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.CopyrightOverlay
import org.osmdroid.views.overlay.MapEventsOverlay
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    internal var _binding: FragmentMapBinding? = null
    /**
     * This throws between onDestroyView and the next view. Callbacks that can outlive the view
     * check _binding instead.
     */
    private val binding get() = _binding!!

    /** Draws the user's activities on the map. */
    internal var activitiesController: ActivitiesOverlayController? = null
    // Runs once the media-location permission prompt has been answered.
    private var afterMediaLocationAnswer: (() -> Unit)? = null
    // Runs once the photo-access permission prompt has been answered.
    private var afterPhotoAccessAnswer: (() -> Unit)? = null
    /**
     * Set while the map is waiting for the user to point at something (e.g. a
     * photo's place). A map tap is handed to it.
     */
    private var awaitingMapPick: ((GeoPoint) -> Unit)? = null
    private var browseAdapter: BrowseAdapter? = null
    /** Debounced pan/zoom listener on the map; removed in [onDestroyView]. */
    private var delayedMapListener: DelayedMapListener? = null
    /** The saved friend-layer switches; null until they are ready. */
    internal var friendSwitches: FriendLayerSwitches? = null
    /** Friends' photos, tracks and places on the map. */
    private var friendsController: FriendsOverlayController? = null
    /** Friends' shared content for the map to draw. */
    private var friendsLayer: FriendsLayer? = null
    // Last GPS fix, fed to the rolling current speed.
    private var lastFixAt: Long = 0
    private var lastFixLat: Double? = null
    private var lastFixLng: Double? = null
    /** Id of the route to fall back on when no route is selected. */
    private var lastNavRouteId: Long = 0L
    /**
     * The callback that swallows the device back button while [awaitingMapPick]
     * is set, so a stray back press can never close the app mid-pick. Held so
     * it can be switched off the moment the pick ends.
     */
    private var mapPickBack: OnBackPressedCallback? = null
    /** The banner telling the user to tap the map, shown until the pick ends. */
    private var mapPickPrompt: Snackbar? = null
    // Hysteresis for the live speed so the figure doesn't flicker at rest.
    private var movingForFigure = false
    /** Overlay showing the user's position; null until location permission is held. */
    private var myLocationOverlay: MyLocationNewOverlay? = null
    // The "add photos" button on the bottom sheet's photo card, kept so picking
    // photos can relabel it in place.
    private var photoCountLabel: Button? = null
    internal var photosController: PhotosOverlayController? = null
    internal var poisController: PoisOverlayController? = null
    private var routeFocus: RouteFocus? = null
    /** Draws backend routes on the map. */
    internal var routesController: RoutesOverlayController? = null
    private var scopeBeforeSearch: BrowseScope? = null
    private var scopeChip: Chip? = null
    /** Chips in the map search bar. */
    private var searchChips: CatalogChips? = null
    /**
     * The last query each layer handed us. Comparing these is how a search
     * change is recognised.
     */
    private var seenRouteQuery: RouteQuery? = null
    private var seenActivityQuery: ActivityQuery? = null
    private var selectedActivity: CachedActivity? = null
    /** The currently selected route, if any. */
    private var selectedRoute: CachedRoute? = null
    private var sessionDistanceM = 0.0
    /** The bottom sheet behaviour, if it has been set up. */
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    /** The upload status message currently visible, so progress can be updated in place. */
    private var uploadStatus: Snackbar? = null
    /** Pending clearing of a finished summary; cancelled on every status update. */
    private var uploadStatusFade: Runnable? = null
    /** Zoom listener on the map; removed in [onDestroyView]. */
    private var zoomListener: MapListener? = null

    internal val viewModel: MapViewModel by viewModels()
    internal val mapSearch: MapSearchViewModel by activityViewModels()

    /** Which friend layers are currently on. */
    private var friendLayersOn: LayerSwitches = LayerSwitches.FACTORY

    /** Camera follow state. */
    private val follow = FollowState()

    /** Any pan or zoom refreshes the viewport-driven layers. */
    private val mapListener: MapListener = object : MapListener {
        override fun onScroll(event: ScrollEvent): Boolean {
            // Returning false leaves the event unconsumed.
            updateViewport(); return false
        }
        override fun onZoom(event: ZoomEvent): Boolean {
            updateViewport(); return false
        }
    }

    /**
     * First use needs an attached context, since requireContext throws otherwise.
     */
    private val locationManager by lazy {
        requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    /** GPS smoother for the live position preview. */
    private val previewKalman = GpsKalman()

    /**
     * Smooths each fix, publishes it, and refreshes the tracking bar (or, while not tracking, the
     * location marker and the camera) and the nav card. Registered in onResume and removed in
     * onPause.
     */
    private val livePreviewListener = LocationListener { loc ->
        if (_binding == null) return@LocationListener
        // A missing accuracy is treated as 15 m, and a missing speed or one at or below 0.3 m/s as
        // 1.5 m/s. Fixes that arrive after the view is gone are dropped above, before any of this
        // runs.
        val fix = previewKalman.process(
            loc.latitude, loc.longitude,
            if (loc.hasAccuracy()) loc.accuracy else 15f,
            loc.time, if (loc.hasSpeed() && loc.speed > 0.3f) loc.speed.toDouble() else 1.5,
        )
        val firstFix = lastFixLat == null
        lastFixLat = fix.lat; lastFixLng = fix.lng; lastFixAt = loc.time
        publishMyPosition(fix.lat, fix.lng)
        if (PreferenceHelper.isTrackingEnabled(requireContext())) renderTrackingBar()
        else {
            // While tracking is off, the fix also moves the location marker.
            val gp = GeoPoint(loc.latitude, loc.longitude)
            // The fix is pushed straight into the overlay, with no provider passed.
            myLocationOverlay?.onLocationChanged(loc, null)
            if (!follow.movesCameraOnFix()) {
                // Not following: let the first fix snap the camera once
                if (firstFix && follow.onFirstFix()) activity?.runOnUiThread { applyFollow() }
            } else {
                // Following: keep the map centred on the live position
                binding.mapView.controller.setCenter(gp)
            }
        }
        binding.mapView.invalidate()
        // The navigating route id is compared on every fix. Any change refreshes the nav card, but
        // the arrival toast shows only when a nonzero id drops to 0.
        if (lastNavRouteId != PreferenceHelper.getNavigatingRouteId(requireContext())) {
            // Navigation ended while a route was being followed: the trip is over.
            if (PreferenceHelper.getNavigatingRouteId(requireContext()) == 0L && lastNavRouteId != 0L) {
                Toast.makeText(requireContext(), R.string.nav_arrived_toast,
                    Toast.LENGTH_LONG).show()
            }
            updateNavCard()
        }
    }

    private var sessionTrailLines: List<Polyline> = emptyList()
    // The live session's points and distance, kept for the tracking bar's figures.
    private var sessionPoints: List<TrackPoint> = emptyList()

    // Re-renders the tracking bar every second while tracking.
    private val statsHandler = Handler(Looper.getMainLooper())

    /** Re-renders the tracking bar once a second while tracking is on. */
    private val statsTicker = object : Runnable {
        override fun run() {
            val ctx = context ?: return
            // Rescheduling stops when the fragment is detached, the view is gone or tracking is
            // off. The ticker has to be posted again to restart.
            if (_binding != null && PreferenceHelper.isTrackingEnabled(ctx)) {
                renderTrackingBar()
                statsHandler.postDelayed(this, 1000L)
            }
        }
    }

    /** Asks for fine and coarse location in one dialog. */
    private val permissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results[Manifest.permission.ACCESS_FINE_LOCATION] == true) {
                initLocationOverlay()
                maybeRequestBackgroundPermission()
            } else {
                Toast.makeText(requireContext(), R.string.permission_location_required,
                    Toast.LENGTH_LONG).show()
            }
        }

    /** Asks for [Manifest.permission.ACCESS_BACKGROUND_LOCATION]. */
    private val backgroundPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(requireContext(), R.string.permission_background_location_info,
                    Toast.LENGTH_LONG).show()
            }
        }

    private val notificationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The answer is ignored, and tracking starts whether or not notifications were
            // allowed.
            doStartTracking()
        }

    // Photos picked for the session, waiting to be attached.
    private var pendingPhotos: List<Uri> = emptyList()

    /**
     * Loose uploads allow at most 10 items, session photos at most 20.
     */
    private val loosePhotoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(10)) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            // Reached only with at least one item; cancelling the picker gives an empty list,
            // which returns above.
            startPhotoUpload(uris)
        }

    private val looseFilePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            if (uris.isEmpty()) return@registerForActivityResult
            startPhotoUpload(uris)
        }

    private val photoPickerLauncher =
        registerForActivityResult(ActivityResultContracts.PickMultipleVisualMedia(20)) { uris ->
            onSessionPhotosPicked(uris)
        }

    private val sessionFilePickerLauncher =
        registerForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
            onSessionPhotosPicked(uris)
        }

    private val imageMimeTypes = arrayOf("image/*")

    private val mediaLocationPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (!granted) {
                Toast.makeText(requireContext(), R.string.photo_source_files_denied,
                    Toast.LENGTH_LONG).show()
            }
            // The callback is cleared before it runs, so a callback that sets a new one keeps it.
            // It runs whether or not permission was granted.
            val next = afterMediaLocationAnswer
            afterMediaLocationAnswer = null
            next?.invoke()
        }

    private val photoAccessPermissionLauncher =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { results ->
            if (results.values.none { it }) {
                Toast.makeText(requireContext(), R.string.photo_source_device_denied,
                    Toast.LENGTH_LONG).show()
            }
            // Same hand-off as the media-location answer: clear first, then run regardless of the
            // result.
            val next = afterPhotoAccessAnswer
            afterPhotoAccessAnswer = null
            next?.invoke()
        }

    /**
     * Each pair is a type key and its label resource, and the list order is the display order.
     */
    private val BROWSE_TYPES: List<Pair<String, Int>> = listOf(
        "walk" to R.string.browse_type_walk,
        "hike" to R.string.browse_type_hike,
        "cycle" to R.string.browse_type_cycle,
        "run" to R.string.browse_type_run,
        "other" to R.string.browse_type_other,
    )

    /** When enabled, back clears the current selection. */
    private val backClearsSelection = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() = clearSelections()
    }

    internal var knownFolders: List<String> = emptyList()

    /**
     * Checked narrows browsing to the visible area; unchecked shows everything.
     */
    private val scopeToggle = CompoundButton.OnCheckedChangeListener { _, checked ->
        viewModel.browseFilters.value = viewModel.browseFilters.value.copy(
            scope = if (checked) BrowseScope.IN_VIEW else BrowseScope.ALL,
        )
    }

    internal var knownWalkFilters: List<WalkStatus> = emptyList()
    /** The photos the in-view strip currently shows. */
    private var inViewPhotos: List<CachedPhoto> = emptyList()

    internal fun updateViewport() {
        // Without a view or a bounding box, nothing is refreshed.
        val bbox = _binding?.mapView?.boundingBox ?: return
        activitiesController?.refreshLines()
        viewModel.mapFrame.value = viewModel.mapFrame.value.copy(
            BrowseBox(bbox.latSouth, bbox.latNorth, bbox.lonWest, bbox.lonEast),
            Math.round(bbox.centerLatitude * 1000.0) / 1000.0,
            Math.round(bbox.centerLongitude * 1000.0) / 1000.0,
        )
        photosController?.onViewportChanged()
        refreshInViewPhotos()
        // Friends are queried only once the switches exist. Zoom is rounded to a whole level, e.g.
        // 14.6 becomes 15.
        if (friendSwitches != null) {
            friendsLayer?.onView(MapWindow(bbox.latSouth, bbox.latNorth, bbox.lonWest,
                bbox.lonEast, binding.mapView.zoomLevelDouble.roundToInt()))
        }
    }

    private fun publishMyPosition(lat: Double, lng: Double) {
        // Rounded to three decimals so small moves don't republish the frame.
        val snappedLat = Math.round(lat * 1000.0) / 1000.0
        val snappedLng = Math.round(lng * 1000.0) / 1000.0
        val frame = viewModel.mapFrame.value
        // An unchanged snapped position returns early and never rewrites the frame.
        if (frame.myLat == snappedLat && frame.myLng == snappedLng) return
        // The first fix, when myLat is still null, rebuilds the browse chips once.
        val hadNoFix = frame.myLat == null
        viewModel.mapFrame.value = frame.copy(myLat = snappedLat, myLng = snappedLng)
        if (hadNoFix) buildBrowseChips()
    }

    private fun setupTrackingBar() {
        val host = binding.trackingBarStats
        host.removeAllViews()
        // Exactly four tiles. The unit-switch handlers below index children 2 and 3.
        repeat(4) {
            host.addView(layoutInflater.inflate(R.layout.item_stat_tile, host, false))
        }
        binding.cardTrackingBar.contentDescription = getString(R.string.track_bar_description)
        binding.cardTrackingBar.setOnClickListener { openSessionDetail() }
        // The third and fourth tiles switch the pace unit.
        val switchUnit = View.OnClickListener { togglePaceUnit() }
        host.getChildAt(TILE_AVERAGE).setOnClickListener(switchUnit)
        host.getChildAt(TILE_CURRENT).setOnClickListener(switchUnit)
        renderTrackingBar()
    }

    private fun renderTrackingBar() {
        // The ticker can fire after the fragment is detached or its view is gone, so this returns
        // early.
        val ctx = context ?: return
        val b = _binding ?: return
        val tracking = PreferenceHelper.isTrackingEnabled(ctx)
        b.cardTrackingBar.visibility = if (tracking) View.VISIBLE else View.GONE
        // Not tracking: the bar is hidden and no figures are computed.
        if (!tracking) return

        val elapsed = timedSeconds(ctx)
        val paceMode = PreferenceHelper.isPaceMode(ctx)
        val paused = PreferenceHelper.isTrackingPaused(ctx)
        setBarTile(TILE_ELAPSED, getString(if (paused) R.string.track_time_paused else R.string.track_time),
            SessionStats.formatDuration(elapsed))
        setBarTile(TILE_DISTANCE, getString(R.string.sheet_distance),
            getString(R.string.track_distance_value, sessionDistanceM / 1000))
        setBarTile(TILE_AVERAGE, getString(if (paceMode) R.string.track_avg_pace else R.string.track_avg_speed),
            paceFigure(paceMode, sessionDistanceM, elapsed))
        setBarTile(TILE_CURRENT, getString(if (paceMode) R.string.track_now_pace else R.string.track_now_speed),
            currentFigure(paceMode))
    }

    private fun setBarTile(index: Int, label: String, value: String) {
        // Tiles missing from the layout are skipped.
        val tile = binding.trackingBarStats.getChildAt(index) ?: return
        tile.findViewById<TextView>(R.id.stat_label).text = label
        tile.findViewById<TextView>(R.id.stat_value).text = value
    }

    private fun timedSeconds(ctx: android.content.Context): Long {
        return SessionStats.timedSeconds(
            PreferenceHelper.getSessionId(ctx),
            PreferenceHelper.getPausedTotalMillis(ctx),
            PreferenceHelper.getPausedAt(ctx),
            System.currentTimeMillis()
        )
    }

    private fun paceFigure(paceMode: Boolean, distanceM: Double, elapsedSec: Long): String =
        SplitRows.paceFigure(requireContext(), paceMode, distanceM, elapsedSec)

    /** The current figure: rolling speed from the session's recent fixes.
     *  While paused, or when not moving, it shows the no-figure text in
     *  either mode. */
    private fun currentFigure(paceMode: Boolean): String {
        // Resetting here makes the figure start from "not moving" after a resume.
        if (context?.let { PreferenceHelper.isTrackingPaused(it) } == true) {
            movingForFigure = false
            return getString(R.string.track_no_figure)
        }
        val speed = SessionStats.recentSpeedMps(
            sessionPoints, lastFixLat, lastFixLng, lastFixAt, System.currentTimeMillis()
        )
        if (speed != null) {
            // The previous moving state is passed in, so the threshold can differ when starting
            // and stopping.
            movingForFigure = SessionStats.isMoving(speed, movingForFigure)
            if (!movingForFigure) return getString(R.string.track_no_figure)
            // Pace is seconds per kilometre from metres per second. For example, 2.5 m/s gives
            // 1000 / 2.5 = 400 s/km, and as speed it gives 2.5 × 3.6 = 9 km/h.
            return if (paceMode) SessionStats.formatPace(1000.0 / speed)
            else getString(R.string.track_speed_value, speed * 3.6)
        }
        // No recent speed is available, so the hysteresis state restarts from rest.
        movingForFigure = false
        return getString(R.string.track_no_figure)
    }

    /** Flips between pace and speed in both the tracking bar and the
     *  session sheet — both read the same preference. */
    private fun togglePaceUnit() {
        val ctx = context ?: return
        // Both the tracking bar and the session sheet read this preference, so both are redrawn.
        PreferenceHelper.setPaceMode(ctx, !PreferenceHelper.isPaceMode(ctx))
        renderTrackingBar()
        renderSessionDetail(viewModel.sessionTrack.value)
    }

    private fun openSessionDetail() {
        updateSheetContent()
        sheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    private fun updateTrackingStatsUi() {
        val ctx = context ?: return
        val tracking = PreferenceHelper.isTrackingEnabled(ctx)
        binding.cardSessionDetail.visibility = if (tracking) View.VISIBLE else View.GONE
        updateSheetContent()
        // Drops any queued tick first so that calling this again never leaves two tickers posting
        // every second.
        statsHandler.removeCallbacks(statsTicker)
        if (tracking) {
            viewModel.trackingSessionId.value = PreferenceHelper.getSessionId(ctx)
            // Renders at once, then reschedules itself every 1000 ms until the callbacks are
            // removed.
            statsTicker.run()
        } else {
            // 0 marks "no session" and is the value checked in renderSessionTrail.
            viewModel.trackingSessionId.value = 0L
            sessionDistanceM = 0.0
            sessionPoints = emptyList()
            movingForFigure = false
            // Drop the live trail.
            binding.mapView.overlays.removeAll(sessionTrailLines)
            sessionTrailLines = emptyList()
            // Hides the bar now, since the ticker has been stopped.
            renderTrackingBar()
        }
    }

    // Fills the session sheet: splits, elevation profile and elevation gain.
    private fun renderSessionDetail(points: List<TrackPoint>) {
        val b = _binding ?: return
        renderSplits(SessionStats.splits(points))

        // The profile and gain need more than four altitude samples.
        val elevations = points.mapNotNull { it.altitude }
        val ok = elevations.size > 4
        b.textSessionElevationTitle.visibility = if (ok) View.VISIBLE else View.GONE
        if (ok) b.sessionElevation.setElevations(elevations)
        b.sessionElevation.visibility = if (ok) View.VISIBLE else View.GONE
        // ElevationGain may still return null, which hides the gain text.
        val gain = if (ok) ElevationGain.ofTrack(points) else null
        b.textSessionElevationGain.visibility = if (gain == null) View.GONE else View.VISIBLE
        if (gain != null) b.textSessionElevationGain.text =
            getString(R.string.session_elevation_gain, gain)
    }

    // Thin adapter; the rows themselves are built by SplitRows.
    private fun renderSplits(splits: List<SessionStats.Split>) =
        renderSplits(binding.sessionSplits, binding.textSessionSplitsEmpty, splits)

    private fun renderSplits(host: LinearLayout, empty: android.widget.TextView?,
                             splits: List<SessionStats.Split>,
                             partialLabel: Int = R.string.session_split_partial) {
        SplitRows.render(host, empty, splits,
            partialLabel, PreferenceHelper.isPaceMode(requireContext()))
    }

    /** Draws the live session's trail (a white casing under the trail
     *  colour) and refreshes the tracking bar and session sheet. */
    internal fun renderSessionTrail(points: List<TrackPoint>) {
        val b = _binding ?: return
        // Nothing to do once tracking has stopped and no points remain.
        if (viewModel.trackingSessionId.value == 0L && points.isEmpty()) return
        sessionPoints = points
        sessionDistanceM = SessionStats.distanceMeters(points)
        renderTrackingBar()
        renderSessionDetail(points)
        // Old lines must go before new ones are added, or each update would stack another pair of
        // overlays.
        b.mapView.overlays.removeAll(sessionTrailLines)
        sessionTrailLines = emptyList()
        // A single point cannot form a line, so nothing is drawn until there are two.
        if (points.size > 1) {
            val geo = points.map { GeoPoint(it.latitude, it.longitude) }
            // The wider white line comes first in the list so the narrower trail line is drawn
            // over it, leaving a 2 px casing on each side.
            sessionTrailLines = listOf(R.color.white to SESSION_TRAIL_CASING_WIDTH, R.color.session_trail to SESSION_TRAIL_WIDTH).map { (colorRes, width) ->
                Polyline(b.mapView).apply {
                    outlinePaint.color = ContextCompat.getColor(requireContext(), colorRes)
                    outlinePaint.strokeWidth = width
                    setPoints(geo)
                    // No info window, so tapping the trail opens no popup.
                    infoWindow = null
                    setOnClickListener { _, _, _ -> false } // taps fall through to the map
                }
            }
            b.mapView.overlays.addAll(sessionTrailLines)
        }
        b.mapView.invalidate()
    }

    // Uploads on the app scope, so the upload outlives the fragment.
    private fun startPhotoUpload(uris: List<Uri>, activityId: Long? = null) {
        if (uris.isEmpty()) return
        // Requires the application object to be a DorvoroApplication, or the cast throws.
        val app = requireContext().applicationContext as DorvoroApplication
        app.appScope.launch {
            runPhotoUpload(app, uris, activityId)
        }
    }

    private fun onSessionPhotosPicked(uris: List<Uri>) {
        pendingPhotos = uris
        // The picked photos are kept even when the sheet button is not present.
        val button = photoCountLabel ?: return
        // Relabel the sheet button to show how many photos are ready.
        button.text = if (uris.isEmpty()) getString(R.string.upload_add_photos)
        else resources.getQuantityString(R.plurals.upload_photos_selected, uris.size, uris.size)
    }

    private fun choosePhotoSource(onGallery: () -> Unit, onFiles: () -> Unit, onDevice: () -> Unit) {
        val labels = arrayOf(
            getString(R.string.photo_source_gallery),
            getString(R.string.photo_source_files),
            getString(R.string.photo_source_device)
        )
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.photo_source_title)
            .setItems(labels) { _, which ->
                when (which) {
                    0 -> onGallery()
                    1 -> onFiles()
                    else -> onDevice()
                }
            }
            .show()
    }

    private fun pickImagesFromGallery(launcher: ActivityResultLauncher<PickVisualMediaRequest>) {
        launcher.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun askForMediaLocation(thenPick: () -> Unit) {
        val granted = ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_MEDIA_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Already granted, so no prompt is needed and the pick starts straight away.
        if (granted) {
            thenPick()
            return
        }
        // Stored before launching, so the launcher's result callback can find it.
        afterMediaLocationAnswer = thenPick
        mediaLocationPermissionLauncher.launch(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }

    // Only the permissions not granted yet are requested, after the in-app explanation.
    private fun askForPhotoAccess(thenShow: () -> Unit) {
        val missing = DevicePhotos.requiredPermissions(Build.VERSION.SDK_INT).filter {
            ContextCompat.checkSelfPermission(requireContext(), it) != PackageManager.PERMISSION_GRANTED
        }
        // Nothing is missing, so the explanation dialog is skipped.
        if (missing.isEmpty()) {
            thenShow()
            return
        }
        // The system prompt is only launched if the user agrees. On "not now", thenShow never
        // runs.
        confirmPhotoAccess {
            afterPhotoAccessAnswer = thenShow
            photoAccessPermissionLauncher.launch(missing.toTypedArray())
        }
    }

    private fun confirmPhotoAccess(onAgreed: () -> Unit) {
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.photo_access_title)
            .setMessage(R.string.photo_access_message)
            .setNegativeButton(R.string.photo_access_not_now, null)
            .setPositiveButton(R.string.photo_access_continue) { _, _ -> onAgreed() }
            .show()
    }

    private fun showPhotoGrid(target: String) =
        PhotoGridSheet.of(target).show(childFragmentManager, "PhotoGridSheet")

    // Photos picked in the grid: a "session" target relabels the sheet's
    // button, anything else is uploaded straight away.
    private fun listenForPhotoGridPicks() {
        // Tied to the view lifecycle, so the listener is dropped when the view is destroyed.
        childFragmentManager.setFragmentResultListener("photo_grid_pick", viewLifecycleOwner) { _, result ->
            @Suppress("DEPRECATION")
            val uris = result.getParcelableArrayList<Uri>("uris")
            // A null or empty result is ignored, so the session button keeps its current label.
            if (uris.isNullOrEmpty()) return@setFragmentResultListener
            when (result.getString("target")) {
                "session" -> onSessionPhotosPicked(uris)
                else -> startPhotoUpload(uris)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        _binding = FragmentMapBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // osmdroid reads its settings from the default shared preferences.
        Configuration.getInstance().load(requireContext(),
            PreferenceManager.getDefaultSharedPreferences(requireContext()))

        listenForPhotoGridPicks()
        listenForPhotoViewer()
        // The photo viewer's fit request retries any pending fit.
        childFragmentManager.setFragmentResultListener(
            "photo_viewer_fit", viewLifecycleOwner
        ) { _, _ -> maybeFitPending() }
        watchPhotoUploads()
        // Runs after the osmdroid configuration has been loaded above.
        setupMap()
        setupBaseLayerButton()
        setupRoutesOverlay()
        setupActivitiesOverlay()
        setupDrawModeButton()
        setupFriendsLayer()
        setupPoisOverlay()
        setupPhotosOverlay()
        setupMapListener()
        setupBrowse()
        setupTrackingBar()
        setupTrackingButton()
        setupFollowButton()
        setupMapTouchListener()
        setupMapSearch()
        observeViewModel()
        checkAndRequestPermissions()
        // Update the viewport once the map has been laid out.
        binding.mapView.post { updateViewport() }
    }

    /** Fill the navigation panel for the selected route (or the last navigated one):
     * a stat tile per known metric, then the elevation profile and nearby photos. */
    private fun fillNavDetails() {
        // Returns before touching the views when neither route can be found.
        val route = selectedRoute ?: viewModel.routes.value
            .find { it.id == lastNavRouteId } ?: return
        // Cleared first so repeated calls don't stack tiles.
        binding.navStats.removeAllViews()
        val facts = buildList {
            // One decimal place, e.g. 12.345 becomes "12.3 km".
            route.distanceKm?.let { add(getString(R.string.sheet_distance) to "%.1f km".format(it)) }
            route.activityType
                ?.let { add(getString(R.string.sheet_type) to it.replaceFirstChar(Char::uppercase)) }
        }
        for ((label, value) in facts) {
            val tile = layoutInflater.inflate(R.layout.item_stat_tile, binding.navStats, false)
            tile.findViewById<TextView>(R.id.stat_label).text = label
            tile.findViewById<TextView>(R.id.stat_value).text = value
            binding.navStats.addView(tile)
        }
        loadNavExtras(route.id)
    }

    private fun loadNavExtras(routeId: Long) {
        // Hide and clear the previous route's extras first, so they never show while this route
        // loads or after its load fails.
        binding.navElevation.isVisible = false
        binding.navPhotosScroll.isVisible = false
        binding.navPhotos.removeAllViews()
        // Tied to the view lifecycle, so the work is cancelled when the view is destroyed.
        viewLifecycleOwner.lifecycleScope.launch {
            // A failed or null fetch leaves the elevation and photos hidden.
            val detail = runCatching {
                withContext(Dispatchers.IO) { RouteDetailLoader(this@MapFragment, routeId).load() }
            }.getOrNull() ?: return@launch

            val elevations = detail.track.mapNotNull { it.ele }
            // The profile needs more than four points with elevation; points without one are
            // dropped first.
            if (elevations.size > 4) {
                binding.navElevation.setElevations(elevations)
                binding.navElevation.isVisible = true
            }

            val lats = detail.track.map { it.lat }
            val lngs = detail.track.map { it.lng }
            // Without track points there is no area to search for photos.
            if (lats.isEmpty()) return@launch
            val photos = runCatching {
                withContext(Dispatchers.IO) { PhotosInBoxLoader(this@MapFragment, lats, lngs).load() }
            }.getOrNull().orEmpty().take(12)
            if (photos.isEmpty()) return@launch
            for (photo in photos) {
                val tile = photoTileView(photo.caption)
                tile.setOnClickListener {
                    // Each tile opens the viewer over all shown photos, starting at the tapped
                    // photo's id.
                    openPhotoViewer(photos.map { PhotoViewer.of(it) }, photo.id)
                }
                binding.navPhotos.addView(tile)
                PhotoImages.tileInto(tile, photo.id, photo.thumbUrl, viewLifecycleOwner.lifecycleScope)
            }
            binding.navPhotosScroll.isVisible = true
        }
    }

    /** A fixed 120x81dp photo tile with an 8dp end margin. */
    private fun photoTileView(caption: String?): android.widget.ImageView {
        val dp = resources.displayMetrics.density
        return android.widget.ImageView(requireContext()).apply {
            // At density 2.0 this is 240x162 px with a 16 px margin.
            layoutParams = android.widget.LinearLayout.LayoutParams((PhotoTile.STRIP_WIDTH_DP * dp).toInt(), (PhotoTile.STRIP_HEIGHT_DP * dp).toInt())
                .apply { marginEnd = (8 * dp).toInt() }
            scaleType = android.widget.ImageView.ScaleType.CENTER_CROP
            contentDescription = caption ?: getString(R.string.photo_one)
        }
    }

    private fun expandSheet() {
        sheetBehavior?.state = BottomSheetBehavior.STATE_EXPANDED
    }

    fun updateSheetStats() {
        val host = binding.sheetStats
        val stats = listOf(
            getString(R.string.sheet_routes) to (routesController?.routeCount() ?: 0).toString(),
            getString(R.string.sheet_activities) to (activitiesController?.activityCount() ?: 0).toString(),
        )
        // Rebuild the tiles only when their count changes; otherwise update them in place.
        if (host.childCount != stats.size) {
            host.removeAllViews()
            for (s in stats) {
                host.addView(layoutInflater.inflate(R.layout.item_stat_tile, host, false))
            }
        }
        // Tiles at indices 0..size-1 exist here because the count matched or they were just
        // rebuilt.
        stats.forEachIndexed { i, (label, value) ->
            val tile = host.getChildAt(i)
            tile.findViewById<TextView>(R.id.stat_label).text = label
            tile.findViewById<TextView>(R.id.stat_value).text = value
        }
    }

    private fun setupMap() {
        val map = binding.mapView
        applyBaseLayer(PreferenceHelper.getMapBaseLayer(requireContext()))
        // Copyright attribution along the bottom, lifted 44dp.
        map.overlays.add(
            CopyrightOverlay(requireContext()).apply {
                setAlignBottom(true)
                // At density 3.0 the lift is 132 px.
                setOffset(0, (44 * map.resources.displayMetrics.density).toInt())
            }
        )
        map.setMultiTouchControls(true)
        map.zoomController.setVisibility(CustomZoomButtonsController.Visibility.NEVER)
        map.setLayerType(View.LAYER_TYPE_NONE, null)
        // Center GeoPoint, start zoom 16.0
        map.controller.setZoom(16.0)
        map.controller.setCenter(GeoPoint(52.3676, 4.9041))
    }

    /** Switch the base map to [layer], applying the tone filter when the layer is toned. */
    private fun applyBaseLayer(layer: MapBaseLayer) {
        binding.mapView.setTileSource(layer.tiles)
        binding.mapView.overlayManager.tilesOverlay.setColorFilter(
            if (layer.toned) MapTone.filter() else null
        )
        binding.mapView.invalidate()
    }

    private fun setupBaseLayerButton() {
        binding.fabBase.setOnClickListener {
            val current = PreferenceHelper.getMapBaseLayer(requireContext())
            val popup = PopupMenu(requireContext(), binding.fabBase)
            MapBaseLayer.entries.forEach { layer ->
                popup.menu.add(0, layer.ordinal, layer.ordinal, layer.label)
                    .apply { isCheckable = true; isChecked = layer == current }
            }
            // Exclusive checkable group, so only one layer shows as checked at a time.
            popup.menu.setGroupCheckable(0, true, true)
            popup.setOnMenuItemClickListener {
                // Item ids were added as ordinals, so indexing entries by itemId maps the tapped
                // item back to its layer; this holds only while ids and ordinals stay in step.
                val picked = MapBaseLayer.entries[it.itemId]
                PreferenceHelper.setMapBaseLayer(requireContext(), picked)
                applyBaseLayer(picked)
                true
            }
            popup.show()
        }
    }

    private fun setupMapListener() {
        // The controllers hear each zoom right away through the direct listener below; the
        // viewport-driven layers refresh 300 ms after the last pan or zoom through this delayed
        // wrapper.
        delayedMapListener = DelayedMapListener(mapListener, 300)
        binding.mapView.addMapListener(delayedMapListener)
        zoomListener = object : MapListener {
            override fun onScroll(event: ScrollEvent): Boolean = false

            override fun onZoom(event: ZoomEvent): Boolean {
                activitiesController?.onZoomChanged()
                routesController?.onZoomChanged()
                photosController?.onZoomChanged()
                friendsController?.onZoomChanged()
                return false
            }
        }
        binding.mapView.addMapListener(zoomListener)
    }

    /** The FAB drives master tracking: shown off = off, shown on = on. */
    private fun setupTrackingButton() {
        binding.fabTracking.setOnClickListener {
            if (PreferenceHelper.isTrackingEnabled(requireContext())) stopTracking() else startTracking()
        }
        binding.fabPause.setOnClickListener { togglePause() }
        updateTrackingFab()
    }

    /** Pause/resume without turning master tracking off. */
    private fun togglePause() {
        val ctx = context ?: return
        if (!PreferenceHelper.isTrackingEnabled(ctx)) return
        // startForegroundService only queues the intent, and its onStartCommand runs later on the
        // main thread, so the read below still sees the state that picked this action.
        val action = if (PreferenceHelper.isTrackingPaused(ctx)) {
            "com.dorvoro.app.ACTION_RESUME_TRACKING"
        } else {
            "com.dorvoro.app.ACTION_PAUSE_TRACKING"
        }
        val intent = Intent(ctx, LocationTrackingService::class.java).apply { this.action = action }
        // On API 26+ this uses startForegroundService, so the service must call startForeground
        // soon after it starts.
        ContextCompat.startForegroundService(ctx, intent)
        // The stored flag is flipped after the intent is sent, with the same state that chose
        // RESUME or PAUSE.
        if (PreferenceHelper.isTrackingPaused(ctx)) PreferenceHelper.resumeTracking(ctx)
        else PreferenceHelper.pauseTracking(ctx)
        updateTrackingFab()
        renderTrackingBar()
    }

    private fun observeViewModel() {
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts on return, so the
            // latest state is rendered again after a stop/start.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ViewModelObserver(this@MapFragment).observe(this)
            }
        }
    }

    private fun setupRoutesOverlay() {
        val controller = RoutesOverlayController(
            mapView = binding.mapView,
            focus = RouteFocus(PreferenceHelper.followStore(requireContext()))
                .also { routeFocus = it },
            onChooseRoute = RouteChooser(this),
            onSelectionChanged = RouteSelectionHandler(this),
        )
        // Seed visibility from the persisted layer toggle.
        controller.visible = PreferenceHelper.isShowRoutesEnabled(requireContext())
        routesController = controller
        sheetBehavior = BottomSheetBehavior.from(binding.bottomSheet)
        binding.buttonNavAction.setOnClickListener { onNavAction() }
        binding.buttonNavExport.setOnClickListener { openDetail() }
        binding.buttonNavNavigate.setOnClickListener { openDetail() }
        binding.buttonNavShare.setOnClickListener { openDetail() }
        binding.cardNavigation.setOnClickListener { openDetail() }
        updateNavCard()
        binding.fabRoutes.setOnClickListener { showLayerOptions() }
        binding.fabPhoto.setOnClickListener { pickLoosePhotos() }
        updateRoutesFab()
    }

    /**
     * Prompts the user to pick one of several [routes]. [onChosen] receives
     * the selection; cancelling does nothing.
     */
    fun chooseRoute(routes: List<CachedRoute>, onChosen: (CachedRoute) -> Unit) {
        // Labels map 1:1 to routes, so `which` indexes routes directly. A route of 12.34 km gives
        // "Title · 12.3 km", with the locale's decimal separator. A null distance gives just the
        // title. An empty list shows only the cancel button.
        val labels = routes.map { route ->
            val km = route.distanceKm?.let { " · %.1f km".format(Locale.getDefault(), it) } ?: ""
            "${route.title}$km"
        }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.route_chooser_title)
            .setItems(labels) { _, which -> onChosen(routes[which]) }
            .setNegativeButton(R.string.import_cancel, null)
            .show()
    }

    private fun setupActivitiesOverlay() {
        val controller = ActivitiesOverlayController(
            mapView = binding.mapView,
            onChooseActivity = ChooseActivityReference(this),
            loadTrack = LoadActivityTrackReference(this),
            onSelectionChanged = OnActivitySelectedReference(this),
        )
        // Seed visibility from the persisted layer toggle.
        controller.visible = PreferenceHelper.isShowActivitiesEnabled(requireContext())
        // The activities layer loads the tracks of the visible viewport from the server.
        controller.loadViewport = LoadViewportTracksReference(this)
        activitiesController = controller
    }

    /**
     * Loads the tracks inside [box] at [zoom] from the server and hands them to
     * [onLoaded]; passes null when the server isn't configured or the request
     * fails. Nothing is delivered once the fragment is detached.
     */
    fun loadViewportTracks(
        box: BoundingBox,
        zoom: Int,
        onLoaded: (List<ViewportTrackDto>?) -> Unit,
    ) {
        // requireContext() throws if this is called while detached. An unconfigured server is
        // reported as null, the same as a failed request.
        if (!ServerConfig.isConfigured(requireContext())) {
            onLoaded(null)
            return
        }
        viewLifecycleOwner.lifecycleScope.launch {
            // Any failure of fetchTracks becomes null rather than propagating.
            val tracks = runCatching {
                withContext(Dispatchers.IO) { FetchViewportTracks(this@MapFragment, box, zoom).invoke() }
            }.getOrNull()
            // The callback is dropped if the fragment was detached while the request ran.
            if (isAdded) onLoaded(tracks)
        }
    }

    /** The map draw-style button: toggles between pins and lines. */
    private fun setupDrawModeButton() {
        binding.fabLines.setOnClickListener {
            val next = if (PreferenceHelper.getDrawMode(requireContext()) == DrawMode.LINES) {
                DrawMode.PINS
            } else {
                DrawMode.LINES
            }
            // The new mode is persisted before it is applied, so the applyDrawMode call below
            // starts from the same value.
            PreferenceHelper.setDrawMode(requireContext(), next)
            applyDrawMode(next)
        }
        // On setup, the controllers and the button start from the persisted mode.
        applyDrawMode(PreferenceHelper.getDrawMode(requireContext()))
    }

    private fun applyDrawMode(mode: DrawMode) {
        routesController?.setDrawMode(mode)
        activitiesController?.setDrawMode(mode)
        friendsController?.setDrawMode(mode)
        // The button is lit while lines are drawn.
        val showingLines = mode == DrawMode.LINES
        tintFab(binding.fabLines, showingLines)
        // The description names the mode a tap switches to: map_draw_pins while lines are shown,
        // map_draw_lines otherwise.
        binding.fabLines.contentDescription = getString(
            if (showingLines) R.string.map_draw_pins else R.string.map_draw_lines,
        )
    }

    /**
     * Prompts the user to pick one of several [activities] (the same chooser
     * pattern as routes). [onChosen] receives the selection; cancelling does
     * nothing.
     */
    fun chooseActivity(activities: List<CachedActivity>, onChosen: (CachedActivity) -> Unit) {
        // As with routes, `which` indexes activities because the labels keep their order.
        val labels = activities.map { activityLabel(it) }.toTypedArray<CharSequence>()
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.activity_chooser_title)
            .setItems(labels) { _, which -> onChosen(activities[which]) }
            .setNegativeButton(R.string.import_cancel, null)
            .show()
    }

    /** Loads the full track of [activity] and hands its points to [onLoaded], or null when the server
     *  isn't configured or the track can't be loaded. */
    internal fun loadActivityTrack(activity: CachedActivity, onLoaded: (List<GeoPoint>?) -> Unit) {
        val configured = ServerConfig.isConfigured(requireContext())
        // With no server configured, the caller gets null at once and no toast is shown.
        if (!configured) { onLoaded(null); return }
        viewLifecycleOwner.lifecycleScope.launch {
            // Any fetch failure is treated like a missing track, so the toast below reports it.
            val detail = try {
                withContext(Dispatchers.IO) { ActivityTrackLoader(this@MapFragment, activity).load() }
            } catch (_: Throwable) {
                null
            }
            // The fetch can outlive the view, so stop once the fragment is detached, before
            // requireContext() can throw.
            if (!isAdded) return@launch
            // Coordinates with fewer than two values are dropped; a line needs at least two
            // points, e.g. a single fix shows the toast.
            val points = detail?.track
                ?.filter { it.size >= 2 }
                ?.map { GeoPoint(it[0], it[1]) }
                .orEmpty()
            if (points.size < 2) {
                Toast.makeText(requireContext(), R.string.activity_track_failed, Toast.LENGTH_SHORT).show()
                onLoaded(null)
            } else onLoaded(points)
        }
    }

    internal fun onActivitySelected(activity: CachedActivity?) {
        // The back callback follows the selection even when the view is already gone.
        selectedActivity = activity
        updateBackExit()
        val binding = _binding ?: return
        // A null activity hides the card and lets the sheet fall back to its other content.
        if (activity == null) {
            binding.cardActivity.visibility = View.GONE
            updateSheetContent()
            return
        }
        renderActivityCard(activity)
    }

    /** Fills and reveals the activity tap-card — title, subtitle, stats, photos — and half-expands the sheet. */
    private fun renderActivityCard(activity: CachedActivity) {
        // The card holds at most one selection (selecting clears the other controller).
        routesController?.clearSelection()
        val binding = binding
        binding.cardActivity.visibility = View.VISIBLE
        // The listener is replaced on each render so it opens the activity currently shown.
        binding.buttonActivityDetails.setOnClickListener {
            startActivity(
                Intent(requireContext(), ActivityDetailActivity::class.java)
                    .putExtra("activity_id", activity.id),
            )
        }
        binding.textActivityTitle.text = activity.title
        val subtitle = activity.date?.let { formatDate(it) }
        binding.textActivitySubtitle.text = subtitle.orEmpty()
        // An activity without a date shows no subtitle line at all.
        binding.textActivitySubtitle.isGone = subtitle == null
        // Tiles are rebuilt on each render; without clearing, stats from earlier selections would
        // pile up.
        binding.activityStats.removeAllViews()
        val stats = buildList {
            // Formatted with the default locale, e.g. 12.345 gives "12.3 km".
            activity.distanceKm?.let { add(getString(R.string.sheet_distance) to "%.1f km".format(it)) }
            // Only the first character is capitalized, e.g. "run" becomes "Run".
            activity.activityType?.let { add(getString(R.string.sheet_type) to it.replaceFirstChar { c -> c.uppercase() }) }
        }
        for ((label, value) in stats) {
            val tile = layoutInflater.inflate(R.layout.item_stat_tile, binding.activityStats, false)
            tile.findViewById<TextView>(R.id.stat_label).text = label
            tile.findViewById<TextView>(R.id.stat_value).text = value
            binding.activityStats.addView(tile)
        }
        // Splits and profile come from the fetched detail; start them hidden so a previous card's don't flash in.
        binding.textActivitySplitsTitle.isGone = true
        binding.activitySplits.removeAllViews()
        binding.textActivityElevationTitle.isGone = true
        binding.activityElevation.isGone = true
        // Photos filed to this activity, hidden when there are none.
        renderActivityPhotos(activity.id)
        loadActivityExtras(activity.id)
        updateSheetContent()
        sheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
    }

    /** Fetches the detail for the selected activity and renders its splits and elevation profile into the card,
     *  unless the selection has changed meanwhile. */
    private fun loadActivityExtras(activityId: Long) {
        viewLifecycleOwner.lifecycleScope.launch {
            // A null detail leaves splits and profile hidden, as set when the card was rendered.
            val detail = withContext(Dispatchers.IO) { ActivityDetailLoader(this@MapFragment, activityId).load() } ?: return@launch
            // The view may have been destroyed while the fetch ran off the main thread.
            val binding = _binding ?: return@launch
            // A slower fetch for an earlier selection must not paint its splits into the card of a
            // newer one.
            if (selectedActivity?.id != activityId) return@launch
            val splits = ActivityDetail.splits(detail.segments)
            binding.textActivitySplitsTitle.isGone = splits.isEmpty()
            renderSplits(binding.activitySplits, null, splits, R.string.activity_split_partial)
            val hasProfile = ActivityDetail.hasProfile(detail.elevation)
            binding.textActivityElevationTitle.isGone = !hasProfile
            if (hasProfile) binding.activityElevation.setElevations(detail.elevation)
            binding.activityElevation.isGone = !hasProfile
        }
    }

    private fun renderActivityPhotos(activityId: Long) {
        val binding = binding
        val photos = ActivityDetail.photosOf(
            viewModel.photos.value, activityId,
            { it.activityId }, { it.poiId }, { it.takenAt }, { it.id },
        )
        binding.activityPhotos.removeAllViews()
        binding.activityPhotosScroll.isVisible = photos.isNotEmpty()
        for (photo in photos) {
            val view = photoTileView(photo.caption)
            // Tapping a photo opens the viewer over the activity's whole gallery, starting at that photo.
            view.setOnClickListener { openPhotoViewer(viewerPhotos(photos), photo.id) }
            binding.activityPhotos.addView(view)
            PhotoImages.tileInto(view, photo.id, photo.thumbPath, viewLifecycleOwner.lifecycleScope)
        }
    }

    /**
     * Null parts are skipped, e.g. a title and 5.2 km with no date give "title · 5.2 km".
     */
    private fun activityLabel(activity: CachedActivity): String =
        listOfNotNull(
            activity.title,
            activity.distanceKm?.let { String.format(Locale.getDefault(), "%.1f km", it) },
            activity.date?.let { formatDate(it) },
        )
            .joinToString(" · ")

    private fun formatDate(iso: String) = DateLabels.localDate(iso)

    private fun clearSelections() {
        routesController?.clearSelection()
        activitiesController?.clearSelection()
    }

    private fun updateBackExit() {
        // Back clears a selection only while one exists; otherwise it falls through to the default
        // back handling.
        backClearsSelection.isEnabled = selectedRoute != null || selectedActivity != null
    }

    /** Wires the browse list, its search field and the back callback that clears a selection. */
    private fun setupBrowse() {
        val adapter = BrowseAdapter(
            onRoute = OpenRouteFromListReference(this),
            onActivity = OpenActivityFromListReference(this),
            onFriendRoute = OpenFriendTrackReference(this),
        )
        browseAdapter = adapter
        val list = binding.browseRoot.browseList
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        list.itemAnimator = null   // no item animation between list states
        binding.browseRoot.browseSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onQueryChanged(s?.toString().orEmpty())
            }
        })
        // The keyboard would bury the half-open sheet, so search expands it on focus.
        binding.browseRoot.browseSearch.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) expandSheet() }
        binding.browseRoot.browseSearch.setOnEditorActionListener { v, _, _ ->
            hideKeyboard(v); true
        }
        // Tied to the view lifecycle, so the callback is removed when the view is destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, backClearsSelection)
        buildBrowseChips()
        observeBrowse()
        updateSheetContent()
    }

    /** Search searches the whole catalogue — typing hops to the ALL scope; clearing returns the user's chosen scope. */
    private fun onQueryChanged(text: String) {
        // Read the previous query before it is overwritten below, or the blank-to-typed transition
        // can't be detected.
        val was = !viewModel.browseQuery.value.isNullOrBlank()
        val now = text.isNotBlank()
        viewModel.browseQuery.value = text
        // Only the switches between blank and non-blank move the scope, so further typing keeps
        // ALL and preserves the saved scope.
        when {
            now && !was -> {
                // Saved only on the first non-blank text, so it is the user's own scope and not
                // ALL.
                scopeBeforeSearch = viewModel.browseFilters.value.scope
                setScope(BrowseScope.ALL)
            }
            !now && was -> {
                // With no saved scope, the current scope stays as it is.
                scopeBeforeSearch?.let { setScope(it) }
                scopeBeforeSearch = null
            }
        }
    }

    /** Applies [scope] to the browse filters and syncs the scope chip
     *  without firing its listener. */
    private fun setScope(scope: BrowseScope) {
        viewModel.browseFilters.value = viewModel.browseFilters.value.copy(scope = scope)
        scopeChip?.apply {
            // Detaching scopeToggle first keeps the programmatic check below from calling it again
            // and re-entering the filter update.
            setOnCheckedChangeListener(null)
            isChecked = scope == BrowseScope.IN_VIEW
            setOnCheckedChangeListener(scopeToggle)
        }
    }

    /** Rebuilds the browse filter chips from the current filters. */
    internal fun buildBrowseChips() {
        // This can run from a posted rebuild after the view is gone.
        if (_binding == null) return
        val group = binding.browseRoot.browseChips
        group.removeAllViews()
        val f = viewModel.browseFilters.value
        addBrowseChip(group, getString(R.string.sheet_routes), f.showRoutes) {
            viewModel.browseFilters.value = viewModel.browseFilters.value.copy(showRoutes = it)
        }
        addBrowseChip(group, getString(R.string.sheet_activities), f.showActivities) {
            viewModel.browseFilters.value = viewModel.browseFilters.value.copy(showActivities = it)
        }
        // This chip uses the shared scopeToggle rather than an onToggle lambda. It is kept in
        // scopeChip so setScope can re-check it silently.
        val scope = addBrowseChip(group, getString(R.string.browse_scope_in_view), f.scope == BrowseScope.IN_VIEW)
        scope.setOnCheckedChangeListener(scopeToggle)
        scopeChip = scope
        // Near me is offered only when the map frame has the user's latitude.
        if (viewModel.mapFrame.value.myLat != null) {
            addBrowseChip(group, getString(R.string.browse_origin_near_me), f.origin == BrowseOrigin.ME) {
                viewModel.browseFilters.value =
                    viewModel.browseFilters.value.copy(origin = if (it) BrowseOrigin.ME else BrowseOrigin.MAP_CENTRE)
            }
        }
        for ((type, labelRes) in BROWSE_TYPES) {
            addBrowseChip(group, getString(labelRes), f.types.contains(type)) {
                val cur = viewModel.browseFilters.value
                viewModel.browseFilters.value = cur.copy(
                    types = if (it) cur.types + type else cur.types - type,
                )
            }
        }
        // With only one folder, a folder filter would change nothing, so no folder chips are
        // shown.
        if (knownFolders.size > 1) {
            for (folder in knownFolders) {
                addBrowseChip(group, folder, f.folder == folder) {
                    viewModel.browseFilters.value = viewModel.browseFilters.value.copy(folder = if (it) folder else null)
                    // Folder chips act as single-select: choosing one replaces any other folder.
                    // The rebuild unchecks the rest. It is posted because it removes this chip
                    // while its own listener is still running.
                    group.post { buildBrowseChips() }
                }
            }
        }
        for (status in knownWalkFilters) {
            addBrowseChip(group, getString(walkFilterLabel(status)), f.walk == status) {
                viewModel.browseFilters.value = viewModel.browseFilters.value.copy(walk = if (it) status else null)
                // The same single-select rebuild as for folders, posted for the same reason.
                group.post { buildBrowseChips() }
            }
        }
    }

    @androidx.annotation.StringRes
    private fun walkFilterLabel(status: WalkStatus): Int = when (status) {
        WalkStatus.WALKED -> R.string.walk_filter_walked
        WalkStatus.PARTLY_WALKED -> R.string.walk_filter_partly
        WalkStatus.NOT_WALKED -> R.string.walk_filter_not_walked
    }

    /** Inflates a filter chip into [group] and wires [onToggle] to its
     *  checked changes. */
    private fun addBrowseChip(
        group: ChipGroup,
        label: String,
        checked: Boolean,
        onToggle: ((Boolean) -> Unit)? = null,
    ): Chip {
        val chip = layoutInflater.inflate(R.layout.item_filter_chip, group, false) as Chip
        chip.text = label
        chip.isChecked = checked
        // The listener is attached after isChecked is set, so the initial state never calls
        // onToggle.
        onToggle?.let { cb -> chip.setOnCheckedChangeListener { _, isChecked -> cb(isChecked) } }
        group.addView(chip)
        return chip
    }

    private fun observeBrowse() {
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ObserveBrowse(this@MapFragment).invoke(this)
            }
        }
    }

    internal fun renderBrowse(result: BrowseResult) {
        if (_binding == null) return
        val list = binding.browseRoot.browseList
        // Return to the top after the update is applied only if the list was
        // already at the top; otherwise keep the scroll position.
        val lm = list.layoutManager as? LinearLayoutManager
        // Elvis binds tighter than <=, so this reads (position ?: 0) <= 0. With no
        // LinearLayoutManager it counts as at the top, and an empty list gives -1 (no position),
        // which also counts as at the top.
        val wasAtTop = lm?.findFirstCompletelyVisibleItemPosition() ?: 0 <= 0
        browseAdapter?.origin = result.origin
        browseAdapter?.submitList(result.items) {
            // This runs only after the diff is applied, possibly after the view is destroyed, so
            // the binding is checked again here.
            if (wasAtTop && _binding != null) list.scrollToPosition(0)
        }
        val countRes =
            if (result.scope == BrowseScope.IN_VIEW) R.string.browse_count_in_view
            else R.string.browse_count_all
        binding.browseRoot.browseCount.text = getString(
            countRes,
            resources.getQuantityString(R.plurals.browse_count_routes, result.routeCount, result.routeCount),
            resources.getQuantityString(R.plurals.browse_count_activities, result.activityCount, result.activityCount),
        )
        // Empty-state message: a search, nothing saved at all, the in-view
        // scope, or the filters.
        val query = viewModel.browseQuery.value.trim()
        val empty = result.items.isEmpty()
        binding.browseRoot.browseEmpty.visibility = if (empty) View.VISIBLE else View.GONE
        if (empty) {
            binding.browseRoot.browseEmpty.text = when {
                // The query is trimmed, so a whitespace-only search falls through to the other
                // messages.
                query.isNotEmpty() -> getString(R.string.browse_empty_search, query)
                // This check comes before the scope check, so an empty store never shows the
                // in-view hint.
                viewModel.routes.value.isEmpty() && viewModel.activities.value.isEmpty() ->
                    getString(R.string.browse_empty_nothing)
                result.scope == BrowseScope.IN_VIEW -> getString(R.string.browse_empty_in_view)
                else -> getString(R.string.browse_empty_filters)
            }
        }
    }

    /** Opens a route picked from the list, showing the route layer first
     *  if it is hidden. */
    internal fun openRouteFromList(route: CachedRoute) {
        hideKeyboard()
        claimCamera()
        val context = requireContext()
        // Turning the layer on is saved to preferences, so a picked route stays visible beyond
        // this selection.
        if (!PreferenceHelper.isShowRoutesEnabled(context)) {
            PreferenceHelper.setShowRoutesEnabled(context, true)
            routesController?.visible = true
            updateRoutesFab()
        }
        // showStart runs only when the controller finds the id.
        routesController?.selectById(route.id)?.let { showStart(it) }
    }

    /** Same as [openRouteFromList], for activities. */
    internal fun openActivityFromList(activity: CachedActivity) {
        hideKeyboard()
        claimCamera()
        val context = requireContext()
        if (!PreferenceHelper.isShowActivitiesEnabled(context)) {
            PreferenceHelper.setShowActivitiesEnabled(context, true)
            activitiesController?.visible = true
        }
        activitiesController?.selectById(activity.id)?.let { showStart(it) }
    }

    /** Decides which [SheetOccupant] owns the sheet and shows its content
     *  and label. */
    private fun updateSheetContent() {
        val context = context ?: return
        if (_binding == null) return
        val tracking = PreferenceHelper.isTrackingEnabled(context)
        // The occupant is read from card visibility, so cards must be shown or hidden before this
        // is called.
        val routeFocused = binding.cardNavigation.visibility == View.VISIBLE
        val activityFocused = binding.cardActivity.visibility == View.VISIBLE
        val occupant = SheetOccupant.of(tracking, routeFocused, activityFocused)

        // A focused route or activity card replaces the browse list.
        val focused = occupant.replacesTheList
        binding.sheetScroll.visibility = if (focused) View.VISIBLE else View.GONE
        binding.browseRoot.root.visibility = if (focused) View.GONE else View.VISIBLE

        binding.textSheetLabel.setText(
            when (occupant) {
                SheetOccupant.SESSION -> R.string.sheet_activity
                SheetOccupant.ACTIVITY -> R.string.sheet_walk
                else -> R.string.sheet_route
            }
        )
        // The browse list is gone, so its keyboard goes too.
        if (focused) hideKeyboard()
        // The list may have swapped in or out; re-decide the in-view photos.
        refreshInViewPhotos()
    }

    /** Hides the keyboard and clears focus from [view], or from the browse
     *  search field when none is given. */
    private fun hideKeyboard(view: View? = null) {
        // With no view given and no binding, there is nothing to hide.
        val field = view ?: _binding?.browseRoot?.browseSearch ?: return
        val imm = requireContext().getSystemService(InputMethodManager::class.java)
        imm?.hideSoftInputFromWindow(field.windowToken, 0)
        field.clearFocus()
    }

    private fun setupPoisOverlay() {
        poisController = PoisOverlayController(binding.mapView, PoiDetailHandler(this))
            // Seed visibility from the persisted layer toggle.
            .also { it.visible = PreferenceHelper.isShowPoisEnabled(requireContext()) }
        val receiver = object : MapEventsReceiver {
            override fun singleTapConfirmedHelper(p: GeoPoint?): Boolean {
                // Returning false leaves a null point for other receivers.
                if (p == null) return false
                
                // While a pick is pending, every tap goes only to it, and selections are neither
                // cleared nor offered to Maps.
                if (awaitingMapPick != null) {
                    awaitingMapPick?.invoke(p)
                    return true
                }

                when {
                    // A tap with nothing selected offers Google Maps. A tap with a selection only
                    // clears it, so the first tap never opens the dialog.
                    selectedRoute == null && selectedActivity == null -> showOpenInMapsDialog(p)
                    else -> clearSelections()
                }
                return true
            }
            override fun longPressHelper(p: GeoPoint?): Boolean {
                if (awaitingMapPick != null) {
                    p?.let { awaitingMapPick?.invoke(it) }
                    return true
                }
                p?.let { showAddPoiDialog(it) }
                return true
            }
        }
        // At index 0 this receiver sits beneath every other overlay. osmdroid hands taps to
        // overlays from the top down, so markers get the first chance to take a tap.
        binding.mapView.overlays.add(0, MapEventsOverlay(receiver))
    }

    /** Offers to open the tapped point in Google Maps; its coordinates are
     *  the title. */
    private fun showOpenInMapsDialog(point: GeoPoint) {
        val context = context ?: return
        
        MaterialAlertDialogBuilder(context)
            .setTitle(GoogleMapsLink.coordinates(point.latitude, point.longitude))
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(R.string.map_open_in_google_maps) { _, _ ->
                val url = GoogleMapsLink.url(point.latitude, point.longitude)
                try {
                    // With no app to handle ACTION_VIEW, a toast is shown instead of a crash.
                    startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(context, R.string.map_open_in_google_maps_failed, Toast.LENGTH_LONG).show()
                }
            }
            .show()
    }

    /**
     * Lets the user point at a place on the map and calls back with that
     * [GeoPoint], or with null if they abandon the pick (the cancel action of
     * the hint banner, or the back button).
     *
     * The bottom sheet is collapsed first so it doesn't cover the map.
     */
    internal fun pickPointOnMap(onPicked: (GeoPoint?) -> Unit) {
        // The map tap, the back press and the banner's cancel action all answer through this one
        // wrapper.
        val answer = once(onPicked)
        sheetBehavior?.state = BottomSheetBehavior.STATE_COLLAPSED

        // The pick state is cleared before answering, so a callback that starts a new pick right
        // away keeps that new state instead of having it wiped afterwards.
        awaitingMapPick = { point ->
            endMapPick()
            answer(point)
        }
        // The callback is enabled from the start. It is tied to the view's lifecycle, so it is
        // also removed when the view is destroyed mid-pick.
        mapPickBack = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                endMapPick()
                answer(null)
            }
        }.also { requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, it) }
        // The banner is indefinite and stays up until endMapPick dismisses it.
        mapPickPrompt = Snackbar.make(
            binding.root, R.string.photo_place_pick_hint, Snackbar.LENGTH_INDEFINITE
        ).setAction(R.string.import_cancel) { endMapPick(); answer(null) }
            .also { it.show() }
    }

    /**
     * Every field is nulled after it is released, so calling this again once the pick has ended
     * does nothing.
     */
    private fun endMapPick() {
        awaitingMapPick = null
        mapPickBack?.remove()
        mapPickBack = null
        mapPickPrompt?.dismiss()
        mapPickPrompt = null
    }

    /**
     * Wires up the layer of friends' shared content and the overlay that
     * draws it on the map.
     */
    private fun setupFriendsLayer() {
        // The fetch lambda and the switches store hold the application context, not the
        // fragment's.
        val ctx = requireContext().applicationContext
        val layer = FriendsLayer(
            { q -> ApiClient.social(ctx).friendsLayer(q.bbox, q.zoom, q.types) },
            viewLifecycleOwner.lifecycleScope,
        )
        friendsLayer = layer
        val controller = FriendsOverlayController(
            binding.mapView,
            viewLifecycleOwner.lifecycleScope,
            ::showFriendPhoto,
            ::openFriendTrack,
            ::showFriendPoi,
            ::chooseFriendTrack,
        )
        friendsController = controller
        controller.setDrawMode(PreferenceHelper.getDrawMode(requireContext()))
        // Feeds the layer's content to the overlay while the view is started.
        viewLifecycleOwner.lifecycleScope.launch {
            // Collecting stops when the view is stopped and starts again when it is started, so
            // the overlay isn't fed while off screen.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                FriendsLayerObserver(layer, controller, this@MapFragment).observe(this)
            }
        }
        // Loads the saved layer switches and applies them on each sign-in, and drops them on
        // sign-out.
        viewLifecycleOwner.lifecycleScope.launch {
            SetupFriendsLayerJob(ctx, this@MapFragment, layer)(this)
        }
    }

    /** Applies the friend-layer switches to the view model and the layer. */
    internal fun applyFriendSwitches(switches: LayerSwitches) {
        friendLayersOn = switches
        viewModel.friendRoutesOn.value = switches.routes
        friendsLayer?.setSwitches(switches)
    }

    /**
     * Flips one shared layer on or off, and saves the choice.
     */
    private fun setFriendLayer(kind: FriendLayer, on: Boolean) {
        // Until the saved switches have loaded, flipping a layer does nothing.
        val switches = friendSwitches ?: return
        // The new switches are applied at once so the map follows the flip, and the save runs
        // afterwards in the background.
        applyFriendSwitches(friendLayersOn.with(kind, on))
        viewLifecycleOwner.lifecycleScope.launch {
            switches.set(kind, on)
        }
    }

    /** Shows a friend's shared photo in the viewer. */
    internal fun showFriendPhoto(photo: FriendPhotoDto) {
        // Never stack a second viewer on one still open.
        if (childFragmentManager.findFragmentByTag("PhotoViewer") != null) return

        val viewed = PhotoViewer.Photo(
            photo.id,
            photo.caption,
            photo.takenAt,
            photo.thumbUrl,
            photo.url,
            photo.lat,
            photo.lng,
            getString(R.string.shared_owner, photo.owner.shownName),
            readOnly = true,
            ownerUsername = photo.owner.username,
            ownerName = photo.owner.shownName,
        )
        PhotoViewer.of(listOf(viewed), photo.id).show(childFragmentManager, "PhotoViewer")
    }

    /** Lets the user choose which of several friend tracks to open. */
    internal fun chooseFriendTrack(tracks: List<FriendTrackDto>) {
        // Both the labels and the tap lookup use this sorted list, so item i opens sorted[i], not
        // tracks[i].
        val sorted = tracks.sortedWith(FriendTitleComparator())
        val labels = sorted.map {
            // The distance suffix is left out when distanceKm is null. For example, 12.345 gives
            // "<title> · <owner> · 12.3 km", with the decimal mark of the default locale.
            val km = it.distanceKm?.let { " · %.1f km".format(Locale.getDefault(), it) } ?: ""
            "${it.title} · ${it.owner.shownName}$km"
        }.toTypedArray()

        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.route_chooser_title)
            .setItems(labels) { _, i -> openFriendTrack(sorted[i]) }
            .setNegativeButton(R.string.import_cancel, null)
            .show()
    }

    /** Opens a friend's shared track, as a route or an activity. */
    internal fun openFriendTrack(track: FriendTrackDto) {
        val ctx = requireContext()
        // isRoute picks between the route page and the activity page for the same id.
        startActivity(if (track.isRoute) {
            SharedItemActivity.route(
                ctx, track.owner.username, track.owner.shownName, track.id
            )
        } else {
            SharedItemActivity.activity(
                ctx, track.owner.username, track.owner.shownName, track.id
            )
        })
    }

    /** Opens a friend's shared place on its page. */
    internal fun showFriendPoi(poi: FriendPoiDto) {
        startActivity(
            PoiPageActivity.intent(requireContext(), ItemRouting.friendMapPlace(poi)),
        )
    }

    /**
     * Wires up the map's photo markers.
     */
    private fun setupPhotosOverlay() {
        photosController = PhotosOverlayController(
            mapView = binding.mapView,
            scope = viewLifecycleOwner.lifecycleScope,
            onPhotosTap = { this.showPhotos(it) },
        ).also { it.visible = PreferenceHelper.isShowPhotosEnabled(requireContext()) }
    }

    /**
     * A tapped photo, or the photos behind a tapped pile of them, shown in
     * the viewer starting at the first.
     */
    internal fun showPhotos(photos: List<CachedPhoto>) {
        // An empty pile opens nothing, which also keeps first() from throwing.
        if (photos.isEmpty()) return

        openPhotoViewer(viewerPhotos(photos), photos.first().id)
    }

    private fun viewerPhotos(photos: List<CachedPhoto>): List<PhotoViewer.Photo> =
            photos.map { PhotoViewer.of(it, photoBelongsTo(it)) }

    /** Refreshes the thumbnail strip for whatever the map currently shows. */
    internal fun refreshInViewPhotos() {
        // This can be called after the view is gone or the fragment is detached, and then it
        // returns without touching anything.
        if (_binding == null) return
        val ctx = context ?: return
        val band = binding.inviewPhotos
        if (binding.browseRoot.root.visibility != View.VISIBLE ||
            !PreferenceHelper.isShowPhotosEnabled(ctx)
        ) {
            band.visibility = View.GONE
            binding.inviewStrip.removeAllViews()
            // The list is reset along with the cleared strip, so the id check below can't skip
            // redrawing when the strip shows again.
            inViewPhotos = emptyList()
            return
        }

        val inView = PhotoSet.inView(
            viewModel.photos.value, viewModel.mapFrame.value.box,
            latOf = { it.lat }, lngOf = { it.lng },
            takenAtOf = { it.takenAt }, idOf = { it.id },
        )
        if (inView.shown.isEmpty()) {
            band.visibility = View.GONE
            binding.inviewStrip.removeAllViews()
            inViewPhotos = emptyList()
            return
        }
        band.visibility = View.VISIBLE

        // Nothing to redraw if the strip already shows these photos.
        if (inView.shown.map { it.id } == inViewPhotos.map { it.id }) return
        inViewPhotos = inView.shown
        // The title says when the strip shows only part of the photos in view.
        binding.textInviewTitle.text = if (inView.total > inView.shown.size) {
            getString(R.string.photos_in_view_capped, inView.shown.size, inView.total)
        } else {
            getString(R.string.photos_in_view)
        }

        binding.inviewStrip.removeAllViews()
        for (photo in inView.shown) {
            val thumb = photoTileView(photo.caption)
            // Reads the live strip, not one captured when it drew.
            thumb.setOnClickListener {
                openPhotoViewer(viewerPhotos(inViewPhotos), photo.id)
            }
            binding.inviewStrip.addView(thumb)
            // Thumbnails load in the view's lifecycle scope, so loading stops when the view is
            // destroyed.
            PhotoImages.tileInto(thumb, photo.id, photo.thumbPath, viewLifecycleOwner.lifecycleScope)
        }
    }

    /** Opens the photo viewer on the given photos, starting at [startId]. */
    private fun openPhotoViewer(photos: List<PhotoViewer.Photo>, startId: Long) {
        if (photos.isEmpty()) return
        // This uses the same tag that showFriendPhoto looks for.
        PhotoViewer.of(photos, startId).show(childFragmentManager, "PhotoViewer")
    }

    /** Reads the viewer's hand-off back: reveal the photos and show the spot. */
    private fun listenForPhotoViewer() {
        childFragmentManager.setFragmentResultListener(
            "photo_viewer", viewLifecycleOwner,
        ) { _, bundle ->
            val ctx = context ?: return@setFragmentResultListener
            // A viewer hand-off turns the photo layer on and saves that choice, so the marked spot
            // shows on the map.
            if (!PreferenceHelper.isShowPhotosEnabled(ctx)) {
                PreferenceHelper.setShowPhotosEnabled(ctx, true)
                photosController?.visible = true
            }
            // The zoom is at least 17, and a closer zoom is kept. The move animates over 800 ms.
            binding.mapView.controller.animateTo(
                GeoPoint(
                    bundle.getDouble("show_lat"),
                    bundle.getDouble("show_lng"),
                ),
                binding.mapView.zoomLevelDouble.coerceAtLeast(17.0), 800L,
            )
        }
    }

    /**
     * Names what a photo belongs to: its place, its activity, or neither.
     */
    private fun photoBelongsTo(photo: CachedPhoto): String = when {
        // The place is checked first, so a photo with both a place and an activity is named by its
        // place. If that place isn't among the loaded places, the photo is called loose and its
        // activity is not tried.
        photo.poiId != null ->
            viewModel.pois.value.firstOrNull { it.id == photo.poiId }
                ?.let { getString(R.string.photo_at_place, it.title) }
        photo.activityId != null ->
            viewModel.activities.value.firstOrNull { it.id == photo.activityId }
                ?.let { getString(R.string.photo_on_activity, it.title) }
        else -> null
    } ?: getString(R.string.photo_loose)

    /**
     * Opens one of the user's own places as a full page in its own activity.
     */
    internal fun showPoiDetail(poi: CachedPoi) {
        startActivity(
            PoiPageActivity.ownIntent(requireContext(), poi.id)
        )
    }

    /**
     * Add a place at [point].
     *
     * [onDone], when supplied, receives the created place (or null if cancelled or it failed).
     */
    internal fun showAddPoiDialog(point: GeoPoint, onDone: ((PoiDto?) -> Unit)? = null) {
        val ctx = requireContext()
        // Wrapped so the save callback and the dismiss listener cannot both deliver an answer.
        val answer = onDone?.let { once(it) }
        if (!ServerConfig.isConfigured(ctx)) {
            // No server is configured, so the place could not be saved.
            Toast.makeText(ctx, R.string.poi_not_configured, Toast.LENGTH_LONG).show()
            answer?.invoke(null)
            return
        }
        val dialogView = layoutInflater.inflate(R.layout.dialog_add_poi, null)
        val title = dialogView.findViewById<EditText>(R.id.edit_poi_title)
        val category = setupChoice(dialogView, R.id.spinner_poi_category, R.array.poi_category_labels)

        // The dialog can be dismissed by a tap outside it, which would otherwise leave the
        // caller waiting forever — so whatever happens, the answer gets delivered exactly once.
        var saving = false
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.poi_dialog_title)
            .setView(dialogView)
            .setNegativeButton(R.string.import_cancel, null)
            .setPositiveButton(R.string.poi_save) { _, _ ->
                val label = title.text.toString().trim()
                if (label.isEmpty()) return@setPositiveButton
                // The values array must match the labels array index for index.
                val categoryValue = resources.getStringArray(R.array.poi_category_values)[category()]
                // Set before saving because the click also dismisses the dialog. An empty title
                // returns before this, so that dismissal answers null as a cancel.
                saving = true
                viewModel.addPoi(label, categoryValue, point.latitude, point.longitude) { result ->
                    if (isAdded) {
                        val message = result.fold(
                            onSuccess = { getString(R.string.poi_saved) },
                            onFailure = { getString(R.string.poi_save_failed, it.message ?: "?") },
                        )
                        Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show()
                    }
                    answer?.invoke(result.getOrNull())
                }
            }
            .setOnDismissListener { if (!saving) answer?.invoke(null) }
            .show()
    }

    /** Wire up a dropdown ("choice" widget); returns a function giving the chosen index. */
    private fun setupChoice(root: View, viewId: Int, labelsRes: Int): () -> Int {
        val field = root.findViewById<MaterialAutoCompleteTextView>(viewId)
        val labels = resources.getStringArray(labelsRes)
        field.setSimpleItems(labels)
        field.setText(labels.first(), false)
        // Text that matches no label gives -1, which is coerced to 0, the first entry.
        return { labels.indexOf(field.text.toString()).coerceAtLeast(0) }
    }

    /** Wrap [block] so that it runs at most once. */
    private fun <T> once(block: (T) -> Unit): (T) -> Unit {
        var spent = false
        return { value -> if (!spent) { spent = true; block(value) } }
    }

    // --- Loose photo upload ---------------------------------------------------

    private fun pickLoosePhotos() {
        if (!ServerConfig.isConfigured(requireContext())) {
            Toast.makeText(requireContext(), R.string.poi_not_configured, Toast.LENGTH_LONG).show()
            return
        }

        choosePhotoSource(
            onGallery = { pickImagesFromGallery(loosePhotoPickerLauncher) },
            onFiles = { askForMediaLocation { looseFilePickerLauncher.launch(imageMimeTypes) } },
            onDevice = { askForPhotoAccess { showPhotoGrid("loose") } },
        )
    }

    // --- Batch upload ---------------------------------------------------------

    /**
     * Follow [PhotoUploads] while the map's view is at least started.
     */
    private fun watchPhotoUploads() {
        // PhotoUploads asks here where a photo without a place was taken.
        PhotoUploads.askForPlace = { askWhereThisWasTaken() }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Collection stops when the view drops below STARTED and restarts when it returns.
                // A newer state cancels handling of an older one.
                PhotoUploads.state.collectLatest { showUploadStatus(it) }
            }
        }
    }

    /**
     * Show the upload state in an indefinite snackbar anchored above the map buttons.
     */
    internal fun showUploadStatus(state: PhotoUploads.State) {
        // The view may already be gone.
        if (_binding == null) return

        // Drop any pending fade of an earlier summary.
        uploadStatusFade?.let { binding.root.removeCallbacks(it) }
        uploadStatusFade = null

        val text = when (state) {
            is PhotoUploads.State.Idle -> null
            is PhotoUploads.State.Working -> if (state.waitingForPlace) {
                getString(R.string.photo_upload_waiting, state.current, state.total)
            } else {
                getString(R.string.photo_upload_progress, state.current, state.total)
            }
            is PhotoUploads.State.Done -> uploadSummaryText(state.summary)
        }

        if (text == null) {
            uploadStatus?.dismiss()
            uploadStatus = null
            return
        }

        // A bar the user swiped away is replaced with a fresh one. A live bar is updated in place.
        val bar = uploadStatus?.takeIf { it.isShownOrQueued }
            ?: Snackbar.make(binding.root, text, Snackbar.LENGTH_INDEFINITE)
                .setAnchorView(binding.mapFabs)
                .also { uploadStatus = it; it.show() }

        bar.setText(text)
        if (state is PhotoUploads.State.Done) {
            if (state.summary.mayFade) {
                // A summary that may fade is cleared after six seconds.
                uploadStatusFade = Runnable { PhotoUploads.clear() }
                // 6_000 ms is six seconds. Clearing leads to Idle, which dismisses the bar.
                binding.root.postDelayed(uploadStatusFade!!, UPLOAD_STATUS_FADE_MS)
            } else {
                // Otherwise it stays until dismissed.
                bar.setAction(R.string.photo_upload_dismiss) { PhotoUploads.clear() }
            }
        }
    }

    private fun uploadSummaryText(summary: PhotoUploads.Summary): String? {
        val parts = buildList {
            if (summary.placed > 0) add(resources.getQuantityString(R.plurals.photo_placed, summary.placed, summary.placed))
            if (summary.skipped > 0) add(getString(R.string.photo_skipped, summary.skipped))
            if (summary.failed > 0) {
                val count = resources.getQuantityString(R.plurals.upload_photos_failed, summary.failed, summary.failed)
                val why = summary.distinctReasons.joinToString(" · ") { reasonText(it) }
                // With no reason text only the count is shown, otherwise count and reasons are
                // joined by a dash.
                add(if (why.isBlank()) count else "$count — $why")
            }
        }
        // All counts zero gives null, and the bar is then dismissed as for Idle.
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    private fun reasonText(reason: UploadFailure): String = when (reason) {
        is UploadFailure.NoConnection -> getString(R.string.photo_fail_no_connection)
        is UploadFailure.TooLarge -> getString(R.string.photo_fail_too_large)
        is UploadFailure.SignedOut -> getString(R.string.photo_fail_signed_out)
        is UploadFailure.Unreadable -> getString(R.string.photo_fail_unreadable)
        is UploadFailure.Refused ->
            if (reason.detail.isNullOrBlank()) getString(R.string.photo_fail_refused_plain, reason.status)
            else getString(R.string.photo_fail_refused_detail, reason.status, reason.detail)
        is UploadFailure.Unknown ->
            if (reason.label.isNullOrBlank()) getString(R.string.photo_fail_unknown_plain)
            else getString(R.string.photo_fail_unknown_labelled, reason.label)
    }

    // --- Where was this taken? ------------------------------------------------

    /**
     * Ask where a photo was taken: one of the six places nearest the map centre, a spot on the
     * map, or a new place. Resolves exactly once, however the dialog is left.
     */
    private suspend fun askWhereThisWasTaken(): Long? = suspendCancellableCoroutine { cont ->
        val ctx = requireContext()

        // Captured once: the same centre ranks the places, starts the spot picker and is the
        // fallback position.
        val centre = binding.mapView.mapCenter
        // Distances are measured from the current map centre, and at most six places are offered.
        val places = viewModel.pois.value
            .sortedBy { metresFromCentre(it.lat, it.lng) }
            .take(6)

        // The nearest places first, then a spot on the map, then a new place.
        val labels = places
            .map { "${it.title} ·${formatMetres(metresFromCentre(it.lat, it.lng))}" }
            .plus(getString(R.string.photo_place_on_map))
            .plus(getString(R.string.photo_place_new))

        // The first answer resumes the coroutine and later ones are dropped, since a second resume
        // would throw. The isActive check skips a continuation that was already cancelled.
        val answer = once<Long?> { if (cont.isActive) cont.resume(it) }

        // Set when an item was chosen, so the dismissal that follows does not answer null.
        val handingOver = Ref.BooleanRef()

        val dialog = MaterialAlertDialogBuilder(ctx)
            .setTitle(placeDialogTitle())
            // Items are the nearest places, then "on map", then "new". With six places, 0–5 pick a
            // place, 6 picks a spot and 7 makes a new place. With fewer places the last two
            // indices shift down.
            .setItems(labels.toTypedArray(), WhereTakenClickListener(places, answer, handingOver, this, centre))
            .setNegativeButton(R.string.photo_place_skip) { _, _ -> answer(null) }
            .setOnDismissListener {
                if (!handingOver.element) answer(null)
            }
        dialog.show()
    }

    private fun placeDialogTitle(): String {
        // Any state other than Working, or a Working state without a position, gives the plain
        // title.
        val state = PhotoUploads.state.value as? PhotoUploads.State.Working
        return if (state != null && state.showsPosition) {
            getString(R.string.photo_place_title_numbered, state.current, state.total)
        } else {
            getString(R.string.photo_place_title)
        }
    }

    private fun metresFromCentre(lat: Double, lng: Double): Float {
        val c = binding.mapView.mapCenter
        val out = FloatArray(1)
        // distanceBetween writes the distance in metres to out[0]. A one-element array gets no
        // bearings.
        android.location.Location.distanceBetween(c.latitude, c.longitude, lat, lng, out)
        return out[0]
    }

    private fun formatMetres(m: Float): String =
        if (m < 1000f) "${m.toInt()} m" else String.format(Locale.getDefault(), "%.1f km", m / 1000f)

    /**
     * Selects the route stored as pending selection, if it is among the loaded routes.
     * Otherwise the request is kept for the next emission, and a route search that
     * excludes the route is cleared.
     */
    internal fun maybeSelectPendingRoute(routes: List<CachedRoute>) {
        val ctx = context ?: return
        // Consuming clears the stored id, so it has to be stored again to survive. Zero means
        // nothing is pending.
        val id = PreferenceHelper.consumePendingSelectRoute(ctx)
        if (id != 0L && routes.any { it.id == id }) {
            claimCamera()
            routesController?.selectById(id)?.let { showStart(it) }
            return
        }
        // Not among the loaded routes: keep it for the next emission instead of dropping it.
        if (id != 0L) PreferenceHelper.setPendingSelectRoute(ctx, id)
        // Only clear the search that is actually hiding it.
        if (id != 0L && !mapSearch.routeMatches.value.keeps(id)) {
            mapSearch.routeQuery.value = RouteQuery()
        }
    }

    /*
     * Opens the activity stored as pending selection from the loaded list. If it is
     * not loaded, the request is kept and an activity search that excludes it is cleared.
     */
    internal fun maybeSelectPendingActivity(activities: List<CachedActivity>) {
        val ctx = context ?: return
        val id = PreferenceHelper.consumePendingSelectActivity(ctx)
        if (id == 0L) return
        val activity = activities.firstOrNull { it.id == id }
        if (activity != null) {
            openActivityFromList(activity)
            return
        }
        // Not loaded: keep it for the next emission and clear the search hiding it.
        if (!mapSearch.activityMatches.value.keeps(id)) {
            PreferenceHelper.setPendingSelectActivity(ctx, id)
            mapSearch.activityQuery.value = ActivityQuery()
        } else if (activities.isEmpty()) {
            // Nothing loaded yet: keep the id for when the list arrives.
            PreferenceHelper.setPendingSelectActivity(ctx, id)
        }
    }

    /**
     * Applies a pending fit: turns on the photo and place layers it asks for, then
     * fits the camera to its box.
     */
    internal fun maybeFitPending() {
        val ctx = context ?: return
        // The fit is consumed, so it is applied at most once. A null result means no fit is
        // pending.
        val fit = PreferenceHelper.consumePendingFit(ctx) ?: return
        // Reveal the layers the fit targets if they are switched off.
        if (fit.photos && !PreferenceHelper.isShowPhotosEnabled(ctx)) {
            PreferenceHelper.setShowPhotosEnabled(ctx, true)
            photosController?.visible = true
            // Turning on photos also refreshes the in-view photos so the new layer is filled.
            refreshInViewPhotos()
        }
        if (fit.places && !PreferenceHelper.isShowPoisEnabled(ctx)) {
            PreferenceHelper.setShowPoisEnabled(ctx, true)
            poisController?.visible = true
        }
        claimCamera()
        // osmdroid's BoundingBox takes north, east, south, west, so max latitude and longitude
        // come first.
        fitCameraTo(BoundingBox(fit.box.maxLat, fit.box.maxLng, fit.box.minLat, fit.box.minLng))
        binding.mapView.invalidate()
    }

    /**
     * Frames [box] in the *visible* map area, using [visibleInsets] and a 48dp pad.
     * Deferred to first layout when the view has not been laid out yet.
     */
    private fun fitCameraTo(box: BoundingBox) {
        val mv = binding.mapView
        fun doFit() {
            val fit = VisibleMapFit.fit(
                box.latNorth, box.latSouth, box.lonEast, box.lonWest,
                mv.width, mv.height, visibleInsets(),
                (FIT_PADDING_DP * resources.displayMetrics.density).toInt(), FIT_MAX_ZOOM, TileSystem.getTileSize(),
            )
            mv.controller.animateTo(GeoPoint(fit.latitude, fit.longitude), fit.zoom, 800L)
        }
        // Width and height are zero before the first layout, so fitting then would frame nothing.
        if (mv.isLayoutOccurred) doFit() else mv.addOnFirstLayoutListener { _, _, _, _, _ -> doFit() }
    }

    internal fun onRouteSelectionChanged(route: CachedRoute?) {
        selectedRoute = route
        updateBackExit()
        updateNavCard()
    }

    /**
     * Start / Stop on the navigation card: follows the selected route (starting
     * tracking if it is off), or stops following the current one.
     */
    private fun onNavAction() {
        val ctx = requireContext()
        val focus = routeFocus ?: return
        // Selecting the route that is already followed counts as no selection, so the action then
        // stops following. With no selection and nothing followed, the action does nothing.
        val selected = selectedRoute?.takeIf { it.id != focus.followedId }
        when {
            selected == null && focus.followedId != null -> focus.stopFollowing()
            selected != null -> {
                focus.follow(selected.id)
                // startTracking may only request permissions and return, so following can begin
                // while tracking is still off.
                if (!PreferenceHelper.isTrackingEnabled(ctx)) startTracking()
            }
        }
        updateNavCard()
    }

    /**
     * Shows the navigation card for the followed route, or for a selected route that
     * is not the followed one; hides it otherwise.
     */
    private fun updateNavCard() {
        val ctx = context ?: return
        val followed = PreferenceHelper.getNavigatingRouteId(ctx)
        // Holds the followed id as of this update, and 0 when no route is followed.
        lastNavRouteId = followed
        routesController?.showFollowed(viewModel.routes.value)
        val pending = selectedRoute?.takeIf { it.id != followed }
        // Another selected route takes precedence over the followed one, and the card then offers
        // Start for it.
        val navigating = followed != 0L && pending == null
        if (navigating) {
            val route = viewModel.routes.value.firstOrNull { it.id == followed }
            binding.cardNavigation.visibility = View.VISIBLE
            binding.textNavTitle.text = route?.title ?: getString(R.string.app_name)
            binding.textNavStatus.text = getString(R.string.nav_following)
            binding.buttonNavAction.text = getString(R.string.nav_stop)
        } else if (pending != null) {
            binding.cardNavigation.visibility = View.VISIBLE
            binding.textNavTitle.text = pending.title
            binding.textNavStatus.text = getString(
                R.string.nav_selected_info,
                pending.distanceKm?.let { String.format(Locale.getDefault(), "%.1f", it) } ?: "?"
            )
            binding.buttonNavAction.text = getString(R.string.nav_start)
        } else {
            binding.cardNavigation.visibility = View.GONE
        }
        // While the card shows, any activity selection is cleared.
        if (binding.cardNavigation.visibility == View.VISIBLE) activitiesController?.clearSelection()
        // Keep the sheet content in step with the card.
        updateSheetContent()
        // While the navigation card shows, fill in its details and half-expand the sheet.
        if (binding.cardNavigation.visibility == View.VISIBLE) {
            fillNavDetails()
            // The sheet is set to half-expanded on every update while the card is visible.
            sheetBehavior?.state = BottomSheetBehavior.STATE_HALF_EXPANDED
        }
    }

    private fun showLayerOptions() {
        val ctx = requireContext()
        // Friend rows are listed only when friendSwitches exists. Otherwise the dialog has exactly
        // four items and the else branch is never reached.
        val friends = if (friendSwitches != null) FRIEND_LAYER_ROWS else emptyList()
        val labels = arrayOf(
            getString(R.string.layer_routes),
            getString(R.string.layer_pois),
            getString(R.string.layer_activities),
            getString(R.string.layer_photos)
        ) + friends.map { getString(it.second) }
        val checked = booleanArrayOf(
            PreferenceHelper.isShowRoutesEnabled(ctx),
            PreferenceHelper.isShowPoisEnabled(ctx),
            PreferenceHelper.isShowActivitiesEnabled(ctx),
            PreferenceHelper.isShowPhotosEnabled(ctx)
        ) + friends.map { friendLayersOn.get(it.first) }.toBooleanArray()

        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.map_options)
            .setMultiChoiceItems(labels, checked) { _, which, isChecked ->
                when (which) {
                    // Indices 0 to 3 are the fixed layers in the order of labels and checked. Any
                    // higher index maps to friends[which - 4], so all three lists must keep the
                    // same order.
                    0 -> { PreferenceHelper.setShowRoutesEnabled(ctx, isChecked); routesController?.visible = isChecked }
                    1 -> { PreferenceHelper.setShowPoisEnabled(ctx, isChecked); poisController?.visible = isChecked }
                    2 -> { PreferenceHelper.setShowActivitiesEnabled(ctx, isChecked); activitiesController?.visible = isChecked }
                    3 -> { PreferenceHelper.setShowPhotosEnabled(ctx, isChecked); photosController?.visible = isChecked; refreshInViewPhotos() }
                    else -> setFriendLayer(friends[which - 4].first, isChecked)
                }
                binding.mapView.invalidate()
                updateRoutesFab()
            }
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    /**
     * Opens the detail screen for "this route" -- the open (tapped) route when there
     * is one, else the followed route.
     */
    private fun openDetail() {
        // The tapped route wins over the followed route. A followed id of 0 means none, and with
        // neither there is nothing to open.
        val target = selectedRoute?.id
            ?: PreferenceHelper.getNavigatingRouteId(requireContext()).takeIf { it != 0L }
            ?: return
        startActivity(
            Intent(requireContext(), RouteDetailActivity::class.java)
                .putExtra("route_id", target)
        )
    }

    private fun tintFab(fab: FloatingActionButton, active: Boolean) {
        val ctx = requireContext()
        fab.backgroundTintList = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, if (active) R.color.accent else R.color.fab_inactive)
        )
        fab.imageTintList = ColorStateList.valueOf(
            ContextCompat.getColor(ctx, if (active) R.color.white else R.color.brand_navy)
        )
    }

    private fun updateRoutesFab() {
        val enabled = PreferenceHelper.isShowRoutesEnabled(requireContext())
        tintFab(binding.fabRoutes, enabled)
        binding.fabRoutes.contentDescription =
            getString(if (enabled) R.string.routes_overlay_on else R.string.routes_overlay_off)
    }

    private fun startTracking() {
        // Without location permission, only the request is made and tracking is not started in
        // this call.
        if (!hasLocationPermission()) {
            checkAndRequestPermissions()
            return
        }
        // On Android 13+, ask for the notification permission before starting the
        // foreground service.
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(
                requireContext(), Manifest.permission.POST_NOTIFICATIONS
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            return
        }
        doStartTracking()
    }

    private fun doStartTracking() {
        val ctx = requireContext()
        PreferenceHelper.startNewSession(ctx)
        // The new session and the enabled flag are written before the service is started.
        PreferenceHelper.setTrackingEnabled(requireContext(), true)
        val intent = Intent(requireContext(), LocationTrackingService::class.java).apply {
            action = "com.dorvoro.app.ACTION_START_TRACKING"
        }
        // The service is started as a foreground service, which obliges it to call startForeground
        // promptly. Stopping uses plain startService because the service is already running.
        ContextCompat.startForegroundService(requireContext(), intent)
        updateTrackingFab()
        updateTrackingStatsUi()
    }

    private fun stopTracking() {
        // Leave any paused state before tracking is switched off.
        PreferenceHelper.resumeTracking(requireContext())
        PreferenceHelper.setTrackingEnabled(requireContext(), false)
        val intent = Intent(requireContext(), LocationTrackingService::class.java).apply {
            action = "com.dorvoro.app.ACTION_STOP_TRACKING"
        }
        requireContext().startService(intent)
        updateTrackingFab()
        updateTrackingStatsUi()
        // Offer to upload photos now that tracking has stopped.
        maybeOfferUpload()
    }

    private fun maybeOfferUpload() {
        val context = requireContext()
        if (!ServerConfig.isConfigured(context)) return

        val app = context.applicationContext as DorvoroApplication
        val sessionId = PreferenceHelper.getSessionId(context)
        viewLifecycleOwner.lifecycleScope.launch {
            // The track-point read runs on the IO dispatcher, off the main thread.
            val points = withContext(Dispatchers.IO) {
                app.database.trackPointDao().getSession(sessionId)
            }
            // With fewer than two points there is no track, so no upload is offered.
            if (points.size < 2) return@launch

            // Null when no stationary tail is detected; the tail option then stays hidden.
            val tail = StationaryTail.detect(points)?.let { StationaryTail.seconds(points, it) }
            showUploadDialog(sessionId, tail)
        }
    }

    private fun showUploadDialog(sessionId: Long, tailSeconds: Long?) {
        val context = requireContext()
        val dialogView = layoutInflater.inflate(R.layout.dialog_upload_activity, null)

        val titleField = dialogView.findViewById<EditText>(R.id.edit_activity_title)
        val typeSpinner = setupChoice(
            dialogView, R.id.spinner_activity_type, R.array.activity_type_labels
        )
        val photoButton = dialogView.findViewById<Button>(R.id.button_add_photos)
        val chosenVisibility = UploadAudience.setup(
            dialogView.findViewById<MaterialAutoCompleteTextView>(R.id.spinner_activity_visibility),
            ContentKind.ACTIVITY
        )

        val trimTail = dialogView.findViewById<RadioButton>(R.id.radio_trim_tail)
        if (tailSeconds != null) {
            // Rounds the tail to the nearest minute, so 89 s gives (89 + 30) / 60 = 1 and 90 s
            // gives 2.
            val minutes = ((tailSeconds + 30) / 60).toInt()
            dialogView.findViewById<TextView>(R.id.text_stationary_tail).text =
                resources.getQuantityString(R.plurals.upload_stationary_tail, minutes, minutes)
            dialogView.findViewById<View>(R.id.group_stationary_tail).visibility = View.VISIBLE
        }

        titleField.setText(
            getString(R.string.upload_default_title, DateFormat.getDateInstance().format(Date()))
        )
        // Start each dialog with no photos so picks from an earlier dialog are not uploaded again.
        pendingPhotos = emptyList()
        photoCountLabel = photoButton
        photoButton.setOnClickListener {
            choosePhotoSource(
                onGallery = { pickImagesFromGallery(photoPickerLauncher) },
                onFiles = {
                    askForMediaLocation {
                        sessionFilePickerLauncher.launch(imageMimeTypes)
                    }
                },
                onDevice = {
                    askForPhotoAccess { showPhotoGrid("session") }
                }
            )
        }

        MaterialAlertDialogBuilder(context)
            .setTitle(R.string.upload_dialog_title)
            .setMessage(R.string.upload_dialog_message)
            .setView(dialogView)
            .setNegativeButton(R.string.upload_dialog_skip) { _, _ ->
                pendingPhotos = emptyList()
                photoCountLabel = null
            }
            .setPositiveButton(R.string.upload_dialog_confirm) { _, _ ->
                val title = titleField.text.toString().ifBlank { getString(R.string.app_name) }
                // The index of the chosen label selects the stored value, so both arrays must list
                // the types in the same order.
                val type = resources.getStringArray(R.array.activity_type_values)[typeSpinner()]
                // Capture the photos before dropping the label. With the label null, later picks
                // no longer update this dismissed dialog's button.
                val photos = pendingPhotos
                photoCountLabel = null
                uploadSession(
                    sessionId,
                    title,
                    type,
                    photos,
                    chosenVisibility(),
                    trimStationaryTail = trimTail.isChecked && tailSeconds != null
                )
            }
            .show()
    }

    private fun uploadSession(
        sessionId: Long,
        title: String,
        type: String,
        photos: List<Uri> = emptyList(),
        visibility: Visibility? = null,
        trimStationaryTail: Boolean = false,
    ) {
        val context = requireContext().applicationContext
        val app = context as DorvoroApplication

        Toast.makeText(context, R.string.upload_started, Toast.LENGTH_SHORT).show()
        // Runs in appScope, not the view lifecycle scope, using the application context rather
        // than the fragment.
        app.appScope.launch {
            uploadSessionAndPhotos(context, photos, app, sessionId, trimStationaryTail, title, type, visibility)
        }
    }

    private fun updateTrackingFab() {
        val context = requireContext()
        val tracking = PreferenceHelper.isTrackingEnabled(context)
        binding.fabTracking.setImageResource(
            if (tracking) R.drawable.ic_tracking_stop else R.drawable.ic_tracking_start
        )
        binding.fabTracking.contentDescription = getString(
            if (tracking) R.string.stop_tracking else R.string.start_tracking
        )

        // Paused only counts while tracking; otherwise the pause button is hidden.
        val paused = tracking && PreferenceHelper.isTrackingPaused(context)
        binding.fabPause.visibility = if (tracking) View.VISIBLE else View.GONE
        binding.fabPause.setImageResource(
            if (paused) R.drawable.ic_tracking_resume else R.drawable.ic_tracking_pause
        )
        binding.fabPause.contentDescription = getString(
            if (paused) R.string.tracking_resume else R.string.tracking_pause
        )
        tintFab(binding.fabPause, paused)
    }

    // --- Follow position ----------------------------------------------------
    //
    // The button reads its state from FollowState rather than from the overlay.

    private fun setupFollowButton() {
        binding.fabFollow.setOnClickListener { toggleFollow() }
        updateFollowFab()
    }

    /**
     * A touch on the map while following hands the camera back to the user
     * the moment the finger goes down.
     */
    private fun setupMapTouchListener() {
        binding.mapView.setOnTouchListener { view, event ->
            if (event.action == android.view.MotionEvent.ACTION_DOWN && follow.following) {
                follow.onUserPan()
                applyFollow()
            }
            // The touch is passed on to the map, so the pan itself still happens.
            view.onTouchEvent(event)
        }
    }

    private fun toggleFollow() {
        follow.onToggle()
        applyFollow()
    }

    /**
     * How much of the map the bottom sheet, the FAB column and the bars
     * along the top cover, as insets.
     */
    private fun visibleInsets(): MapInsets {
        val view = binding.mapView
        // Before layout the map has no size, so no insets can be measured.
        if (view.width == 0 || view.height == 0) {
            return MapInsets()
        }

        val sheet = binding.bottomSheet
        val behavior = sheetBehavior
        val coveredBottom = if (behavior != null) {
            val position = when (behavior.state) {
                BottomSheetBehavior.STATE_COLLAPSED -> SheetPosition.COLLAPSED
                BottomSheetBehavior.STATE_HALF_EXPANDED -> SheetPosition.HALF_EXPANDED
                BottomSheetBehavior.STATE_EXPANDED -> SheetPosition.EXPANDED
                else -> null
            }
            if (position != null) {
                VisibleMapFit.sheetTop(
                    view.height, position, behavior.peekHeight,
                    behavior.halfExpandedRatio, behavior.expandedOffset
                )
            } else {
                // While the sheet is dragging or settling there is no resting position to compute
                // from, so its current top is used, clamped to the map.
                sheet.top.coerceIn(0, view.height)
            }
        } else {
            sheet.top.coerceIn(0, view.height)
        }

        // The FAB column only narrows the view when its top sits above the sheet's top edge; below
        // that it is already inside the covered bottom.
        val coveredRight = binding.mapFabs.let { column ->
            if (column.visibility == View.VISIBLE && column.top < coveredBottom) {
                view.width - column.left
            } else {
                0
            }
        }

        // The lowest edge of whichever bars along the top are showing.
        val coveredTop = listOf(binding.cardTrackingBar, binding.mapSearchBar)
            .filter { it.visibility == View.VISIBLE }
            .maxOfOrNull { it.bottom } ?: 0

        // Bottom inset is the map height minus the sheet's top: height 2000 with the sheet top at
        // 1400 gives 600.
        return MapInsets(
            top = coveredTop.coerceAtLeast(0),
            right = coveredRight.coerceAtLeast(0),
            bottom = (view.height - coveredBottom).coerceAtLeast(0)
        )
    }

    private fun showStart(start: GeoPoint) {
        val map = binding.mapView
        // Shifts the centre so the start lands in the uncovered part of the map. The zoom must
        // match the one passed to animateTo below.
        val (latitude, longitude) = VisibleMapFit.centreOn(
            start.latitude, start.longitude, zoom = HANDOFF_ZOOM,
            insets = visibleInsets(), tileSize = TileSystem.getTileSize()
        )
        map.controller.animateTo(GeoPoint(latitude, longitude), HANDOFF_ZOOM, 800L)
    }

    private fun claimCamera() {
        follow.onShowOnMap()
        applyFollow()
    }

    private fun applyFollow() {
        if (follow.following) {
            myLocationOverlay?.enableFollowLocation()
            // myLocation is null until a fix arrives; in that case the camera does not move.
            myLocationOverlay?.myLocation?.let { binding.mapView.controller.animateTo(it) }
        } else {
            myLocationOverlay?.disableFollowLocation()
        }
        updateFollowFab()
    }

    private fun updateFollowFab() {
        tintFab(binding.fabFollow, follow.following)
        binding.fabFollow.contentDescription = getString(
            if (follow.following) R.string.follow_location_on else R.string.follow_location_off
        )
    }

    // --- Map search ---------------------------------------------------------

    override fun routeFilters() =
        CatalogFilterSheet.RouteFilters(mapSearch.routeQuery, mapSearch.folders)

    override fun activityFilters() =
        CatalogFilterSheet.ActivityFilters(mapSearch.activityQuery)

    private fun setupMapSearch() {
        searchChips = CatalogChips(binding.mapSearchChips)
        binding.fabFilter.setOnClickListener { chooseFilterLayer() }
        renderMapSearch()
    }

    /**
     * Both layers own the map at once, so a single filter button has to ask
     * which it means.
     */
    private fun chooseFilterLayer() {
        val menu = PopupMenu(requireContext(), binding.fabFilter)
        menu.menu.add(0, MapLayer.ROUTES.ordinal, 0, R.string.filter_sheet_routes)
        menu.menu.add(0, MapLayer.ACTIVITIES.ordinal, 1, R.string.filter_sheet_activities)
        menu.setOnMenuItemClickListener {
            // Item ids are MapLayer ordinals, so entries[itemId] maps back to the layer.
            // Reordering the enum keeps this consistent.
            openMapFilters(MapLayer.entries[it.itemId])
            true
        }
        menu.show()
    }

    private fun openMapFilters(layer: MapLayer) {
        // A sheet with this tag is already open, so a second tap does not stack another.
        if (childFragmentManager.findFragmentByTag("catalog_filters") != null) return

        val sheet = when (layer) {
            MapLayer.ROUTES -> CatalogFilterSheet.forRoutes(withName = true)
            MapLayer.ACTIVITIES -> CatalogFilterSheet.forActivities(withName = true)
        }
        sheet.show(childFragmentManager, "catalog_filters")
    }

    /**
     * Shows the layer whose search has just changed to a searching query,
     * then redraws the search bar.
     */
    internal fun onMapSearchChanged(routes: RouteQuery, activities: ActivityQuery) {
        // A null seen query means this is the first report, which only records the baseline.
        // Later, a layer is shown only when its query changed and is now searching.
        if (seenRouteQuery != null && routes != seenRouteQuery && routes.isSearching) {
            showLayer(MapLayer.ROUTES)
        }
        if (seenActivityQuery != null && activities != seenActivityQuery && activities.isSearching) {
            showLayer(MapLayer.ACTIVITIES)
        }
        seenRouteQuery = routes
        seenActivityQuery = activities

        renderMapSearch()
    }

    /** Turns a layer's "show on map" switch back on. No-op when the layer is already shown. */
    private fun showLayer(layer: MapLayer) {
        // With no context, for example when detached, nothing changes.
        val ctx = context ?: return
        when (layer) {
            // The preference is written before the controller is shown, so layerShown reads true
            // straight away.
            MapLayer.ROUTES -> if (!PreferenceHelper.isShowRoutesEnabled(ctx)) {
                PreferenceHelper.setShowRoutesEnabled(ctx, true)
                routesController?.visible = true
                updateRoutesFab()
            }

            MapLayer.ACTIVITIES -> if (!PreferenceHelper.isShowActivitiesEnabled(ctx)) {
                PreferenceHelper.setShowActivitiesEnabled(ctx, true)
                activitiesController?.visible = true
            }
        }
    }

    /** Whether a layer is currently drawn on the map. */
    private fun layerShown(layer: MapLayer): Boolean = when (layer) {
        MapLayer.ROUTES -> PreferenceHelper.isShowRoutesEnabled(requireContext())
        MapLayer.ACTIVITIES -> PreferenceHelper.isShowActivitiesEnabled(requireContext())
    }

    /** Whether a layer's query currently searches or filters. */
    private fun layerSearched(layer: MapLayer): Boolean = when (layer) {
        MapLayer.ROUTES -> mapSearch.routeQuery.value.isSearching
        MapLayer.ACTIVITIES -> mapSearch.activityQuery.value.isSearching
    }

    /**
     * Shows or hides the search bar above the map and fills its chip row: a fit chip, each
     * layer's filter chips and a reset chip, plus a note when a layer's matches are empty.
     */
    internal fun renderMapSearch() {
        val ctx = context ?: return
        val chips = searchChips ?: return
        val routeQ = mapSearch.routeQuery.value
        val activityQ = mapSearch.activityQuery.value
        val any = routeQ.isSearching || activityQ.isSearching
        // When no layer searches, the bar is hidden and the chip row is emptied.
        binding.mapSearchBar.visibility = if (any) View.VISIBLE else View.GONE
        tintFab(binding.fabFilter, any)
        binding.fabFilter.contentDescription = getString(
            if (any) R.string.map_search_filter_on else R.string.map_search_filter
        )
        if (!any) {
            chips.render(emptyList())
            return
        }
        // Chip order: fit chip, route chips, activity chips, then the reset chip last.
        val specs = buildList<CatalogChips.Spec> {
            add(CatalogChips.Spec.Action(getString(R.string.map_search_fit)) { fitToSearch(null) })
            addAll(
                CatalogFilterChips.route(
                    ctx, routeQ, { openMapFilters(MapLayer.ROUTES) },
                    { change -> mapSearch.routeQuery.value = change(mapSearch.routeQuery.value) },
                    true
                )
            )
            addAll(
                CatalogFilterChips.activity(
                    ctx, activityQ, { openMapFilters(MapLayer.ACTIVITIES) },
                    { change -> mapSearch.activityQuery.value = change(mapSearch.activityQuery.value) },
                    true
                )
            )
            add(CatalogChips.Spec.Reset(getString(R.string.list_reset)) { mapSearch.reset() })
        }
        chips.render(specs)

        // An empty match set shows a note beneath the chips.
        val matches = mapSearch.routeMatches.value
        val activityMatches = mapSearch.activityMatches.value
        val note = when {
            // Null ids give no note. When both layers have empty matches, only the routes note is
            // shown.
            matches.ids?.isEmpty() == true ->
                getString(R.string.map_search_none_routes)

            activityMatches.ids?.isEmpty() == true ->
                getString(R.string.map_search_none_activities)

            else -> null
        }
        binding.mapSearchNote.text = note
        binding.mapSearchNote.visibility =
            if (note != null) View.VISIBLE else View.GONE
    }

    /** Handles a pending fit request once the layer's matches belong to its current query. */
    internal fun maybeFitRequested() {
        val layer = mapSearch.fitRequest.value ?: return
        val matches = if (layer == MapLayer.ROUTES) mapSearch.routeMatches.value else mapSearch.activityMatches.value
        val query = if (layer == MapLayer.ROUTES) mapSearch.routeQuery.value else mapSearch.activityQuery.value
        // The matches still belong to an earlier query: do not act yet.
        if (matches.query != query) return
        // The request is cleared before fitting so it is handled only once.
        mapSearch.fitRequest.value = null
        // A hidden layer is shown again so the fit lands on drawn markers.
        showLayer(layer)
        fitToSearch(layer)
    }

    /**
     * Fits the camera to the matching geometry of the searched layers, or of every shown layer
     * when none is searched. [only] restricts the fit to one layer.
     */
    private fun fitToSearch(only: MapLayer?) {
        val ctx = context ?: return
        val layers = (only?.let { listOf(it) } ?: MapLayer.entries).filter(::layerShown)
        // Prefer the searched layers; fall back to all shown ones.
        val searched = layers.filter(::layerSearched).ifEmpty { layers }
        val pts = buildList<GeoPoint> {
            if (MapLayer.ROUTES in searched) {
                // Every track point of each route the matches keep.
                viewModel.routes.value
                    .filter { mapSearch.routeMatches.value.keeps(it.id) }
                    .forEach { route ->
                        BrowseFilter.trackPoints(route.trackJson).forEach { (lat, lng) -> add(GeoPoint(lat, lng)) }
                    }
            }
            if (MapLayer.ACTIVITIES in searched) {
                viewModel.activities.value.filter { mapSearch.activityMatches.value.keeps(it.id) }
                    .forEach { add(GeoPoint(it.lat, it.lng)) }
            }
        }
        // With nothing to fit, the camera is not claimed or moved.
        if (pts.isEmpty()) {
            Toast.makeText(ctx, R.string.map_search_nothing_to_fit, Toast.LENGTH_SHORT).show()
            return
        }
        claimCamera()
        fitCameraTo(BoundingBox.fromGeoPointsSafe(pts))
    }

    /** Creates the MyLocationNewOverlay with the location marker icon,
     * enables it, wires the first GPS fix to the follow state,
     * and adds it to the map overlays list */
    private fun initLocationOverlay() {
        val markerBitmap = buildMarkerBitmap()

        val locationProvider = GpsMyLocationProvider(requireContext())
        val overlay = MyLocationNewOverlay(locationProvider, binding.mapView)
        overlay.enableMyLocation()
        // Same icon for both: the person icon is shown when no GPS heading
        // is available, the direction icon otherwise
        overlay.setPersonIcon(markerBitmap)
        overlay.setDirectionIcon(markerBitmap)
        // A 0.5/0.5 anchor centres the icon on the position rather than hanging it from a corner.
        overlay.setPersonAnchor(0.5f, 0.5f)
        overlay.setDirectionAnchor(0.5f, 0.5f)

        overlay.runOnFirstFix {
            activity?.runOnUiThread {
                // The fix callback arrives off the main thread and may land after the view is
                // destroyed or after a newer overlay has replaced this one. Both cases drop it, so
                // a stale overlay never moves the camera.
                if (_binding == null || myLocationOverlay !== overlay) return@runOnUiThread
                if (follow.onFirstFix()) applyFollow()
            }
        }

        binding.mapView.overlays.add(overlay)
        myLocationOverlay = overlay
    }

    /** Renders [R.drawable.ic_location_marker] into a 28dp square bitmap for the location overlay. */
    private fun buildMarkerBitmap(): Bitmap {
        // Throws if the drawable cannot be loaded.
        val d = ContextCompat.getDrawable(requireContext(), R.drawable.ic_location_marker)!!
        // 28dp at density 2.75 gives 77 px; toInt truncates any fraction.
        val size = (28 * resources.displayMetrics.density).toInt()
        val bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        d.setBounds(0, 0, size, size)
        d.draw(c)
        return bmp
    }

    /** Sets up the location overlay when location permission is held,
     * otherwise requests fine and coarse location. */
    private fun checkAndRequestPermissions() {
        // Only fine location passes this check, so a coarse-only grant asks again.
        if (hasLocationPermission()) {
            initLocationOverlay()
            maybeRequestBackgroundPermission()
        } else {
            permissionLauncher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                )
            )
        }
    }

    /** Requests [Manifest.permission.ACCESS_BACKGROUND_LOCATION] when it isn't granted yet. */
    private fun maybeRequestBackgroundPermission() {
        if (ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.ACCESS_BACKGROUND_LOCATION
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            backgroundPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        }
    }

    /** True if the app currently holds the fine-location permission. */
    private fun hasLocationPermission(): Boolean =
        ContextCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    /** Forwards onResume, refreshes the map and its controls, restarts the
     * tracking service when tracking is on, and resumes the live preview. */
    override fun onResume() {
        super.onResume()
        binding.mapView.onResume()
        updateViewport()
        binding.mapView.invalidate()
        updateTrackingFab()
        updateRoutesFab()
        updateNavCard()
        updateTrackingStatsUi()
        // A route being navigated needs tracking running.
        if (
            PreferenceHelper.getNavigatingRouteId(requireContext()) != 0L
            && !PreferenceHelper.isTrackingEnabled(requireContext())
        ) {
            startTracking()
        }
        // Refresh backend routes.
        if (ServerConfig.isConfigured(requireContext())) viewModel.refreshRoutes()
        // consumeUploadOffer is evaluated first, so the offer is consumed even when tracking is on
        // and no upload is offered.
        if (ServerConfig.consumeUploadOffer(requireContext())
            && !PreferenceHelper.isTrackingEnabled(requireContext())
        ) {
            maybeOfferUpload()
        }

        if (hasLocationPermission()) {
            // Restart the tracking service when tracking is on.
            if (PreferenceHelper.isTrackingEnabled(requireContext())) {
                // Sends the start action so tracking resumes after the screen returns.
                val intent = Intent(requireContext(), LocationTrackingService::class.java)
                    .setAction("com.dorvoro.app.ACTION_START_TRACKING")
                ContextCompat.startForegroundService(requireContext(), intent)
            }
            // Updates are requested only while the GPS provider is on. They arrive at most every
            // 2000 ms with no minimum distance, on the main looper, so the listener touches views
            // on the main thread.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationManager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER, 2000L, 0f,
                    livePreviewListener, Looper.getMainLooper()
                )
            }
        }
    }

    /** Forwards onPause and stops the live-location listener and the stats ticker. */
    override fun onPause() {
        super.onPause()
        binding.mapView.onPause()
        // Balances the registration in onResume so fixes stop while the screen is paused.
        locationManager.removeUpdates(livePreviewListener)
        statsHandler.removeCallbacks(statsTicker)
    }

    /**
     * Removes the map listeners and clears overlay and view references so
     * nothing touches the destroyed map view.
     */
    override fun onDestroyView() {
        // Drop any pending photo-place prompt owned by this screen
        PhotoUploads.askForPlace = null
        uploadStatus?.dismiss()
        uploadStatus = null
        // Stops the overlay's own provider updates before the reference is dropped.
        myLocationOverlay?.disableMyLocation()
        myLocationOverlay = null
        // Listener removal goes through binding, so it must run before _binding is cleared below.
        delayedMapListener?.let { binding.mapView.removeMapListener(it) }
        delayedMapListener = null
        zoomListener?.let { binding.mapView.removeMapListener(it) }
        zoomListener = null
        searchChips = null
        // Drop the drawn friends overlay and the friend routes.
        friendsLayer?.clear()
        // Friend routes are reset so a recreated view starts without them.
        viewModel.friendRoutes.value = emptyList()
        friendsLayer = null
        friendsController = null
        friendSwitches = null
        // Cleared before super.onDestroyView; from here the map view must not be touched.
        _binding = null
        super.onDestroyView()
    }
}
