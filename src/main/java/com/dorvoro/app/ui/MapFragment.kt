package com.dorvoro.app.ui

import android.Manifest
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.chip.Chip
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.R
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.FriendsLayer
import com.dorvoro.app.data.LayerSwitches
import com.dorvoro.app.data.MapWindow
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedPhoto
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.FriendsOverlayController
import com.dorvoro.app.overlay.PhotosOverlayController
import com.dorvoro.app.overlay.PoisOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.util.GpsKalman
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.RouteFocus
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay
import kotlin.math.roundToInt

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var _binding: FragmentMapBinding? = null
    /**
     * This throws between onDestroyView and the next view. Callbacks that can outlive the view
     * check _binding instead.
     */
    private val binding get() = _binding!!

    private var activitiesController: ActivitiesOverlayController? = null
    private var afterMediaLocationAnswer: (() -> Unit)? = null
    private var afterPhotoAccessAnswer: (() -> Unit)? = null
    private var awaitingMapPick: ((GeoPoint) -> Unit)? = null
    private var browseAdapter: BrowseAdapter? = null
    private var delayedMapListener: DelayedMapListener? = null
    private var friendSwitches: FriendLayerSwitches? = null
    private var friendsController: FriendsOverlayController? = null
    private var friendsLayer: FriendsLayer? = null
    private var lastFixAt: Long = 0
    private var lastFixLat: Double? = null
    private var lastFixLng: Double? = null
    private var lastNavRouteId: Long = 0L
    private var mapPickBack: OnBackPressedCallback? = null
    private var mapPickPrompt: Snackbar? = null
    private var movingForFigure = false
    private var myLocationOverlay: MyLocationNewOverlay? = null
    private var photoCountLabel: Button? = null
    private var photosController: PhotosOverlayController? = null
    private var poisController: PoisOverlayController? = null
    private var routeFocus: RouteFocus? = null
    private var routesController: RoutesOverlayController? = null
    private var scopeBeforeSearch: BrowseScope? = null
    private var scopeChip: Chip? = null
    private var searchChips: CatalogChips? = null
    private var seenActivityQuery: ActivityQuery? = null
    private var seenRouteQuery: RouteQuery? = null
    private var selectedActivity: CachedActivity? = null
    private var selectedRoute: CachedRoute? = null
    private var sessionDistanceM = 0.0
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    private var uploadStatus: Snackbar? = null
    private var uploadStatusFade: Runnable? = null
    private var zoomListener: MapListener? = null

    private val viewModel: MapViewModel by viewModels()
    private val mapSearch: MapSearchViewModel by activityViewModels()

    private var friendLayersOn: LayerSwitches = LayerSwitches.FACTORY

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

    /** Smooths each fix, publishes it, and refreshes the tracking bar and the nav card. */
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
        lastFixLat = fix.lat; lastFixLng = fix.lng; lastFixAt = loc.time
        publishMyPosition(fix.lat, fix.lng)
        if (PreferenceHelper.isTrackingEnabled(requireContext())) renderTrackingBar()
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
    private var sessionPoints: List<TrackPoint> = emptyList()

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

    private var knownFolders: List<String> = emptyList()

    /**
     * Checked narrows browsing to the visible area; unchecked shows everything.
     */
    private val scopeToggle = CompoundButton.OnCheckedChangeListener { _, checked ->
        viewModel.browseFilters.value = viewModel.browseFilters.value.copy(
            scope = if (checked) BrowseScope.IN_VIEW else BrowseScope.ALL,
        )
    }

    private var knownWalkFilters: List<WalkStatus> = emptyList()
    private var inViewPhotos: List<CachedPhoto> = emptyList()

    private fun updateViewport() {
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
        host.getChildAt(2).setOnClickListener(switchUnit)
        host.getChildAt(3).setOnClickListener(switchUnit)
        renderTrackingBar()
    }

}
