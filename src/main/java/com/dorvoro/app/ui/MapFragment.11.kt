package com.dorvoro.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.R
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.FriendsLayer
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.FriendsOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.service.LocationTrackingService
import com.dorvoro.app.util.PreferenceHelper
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.mylocation.GpsMyLocationProvider
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

public class MapFragment : Fragment(), CatalogFilterSheet.Host {

    internal var _binding: FragmentMapBinding? = null

    /** Chip row of the map search bar; null once the view is destroyed. */
    private var searchChips: CatalogChips? = null

    /** Draws backend routes on the map. */
    internal var routesController: RoutesOverlayController? = null

    /** Friends layer drawn on the map. */
    private var friendsLayer: FriendsLayer? = null

    /** Camera follow state. */
    private val follow = FollowState()

    /** Overlay showing the user's position; null until location permission is held. */
    private var myLocationOverlay: MyLocationNewOverlay? = null

    /**
     * Live-location listener for the location marker. Registered in onResume and removed in
     * onPause.
     */
    private val livePreviewListener = LocationListener { location: Location ->
        // Only update the marker; nothing is stored while tracking is off
        if (PreferenceHelper.isTrackingEnabled(requireContext())) return@LocationListener
        // Reached only while tracking is off.
        val gp = GeoPoint(location.latitude, location.longitude)
        // The fix is pushed straight into the overlay, with no provider passed.
        myLocationOverlay?.onLocationChanged(location, null)
        if (follow.isIdle) {
            // Not following: let the first fix snap the camera once
            if (follow.onFirstFix()) activity?.runOnUiThread { applyFollow() }
        } else {
            // Following: keep the map centred on the live position
            binding.mapView.controller.setCenter(gp)
        }
        binding.mapView.invalidate()
    }

    /** Refreshes the tracking stats. */
    private val statsTicker = object : Runnable {
        // Runs a single refresh; it does not post itself again.
        override fun run() {
            updateTrackingStatsUi()
        }
    }

    /** Main-thread handler that runs [statsTicker]. */
    private val statsHandler = Handler(Looper.getMainLooper())

    /** Debounced pan/zoom listener on the map; removed in [onDestroyView]. */
    private var delayedMapListener: DelayedMapListener? = null

    /** Zoom listener on the map; removed in [onDestroyView]. */
    private var zoomListener: MapListener? = null

    /** Snackbar showing the upload status, if one is shown. */
    private var uploadStatus: Snackbar? = null

    /** Draws the friends layer. */
    private var friendsController: FriendsOverlayController? = null

    /** Visibility switches for the friends layer. */
    internal var friendSwitches: FriendLayerSwitches? = null

    /** Draws the user's activities on the map. */
    internal var activitiesController: ActivitiesOverlayController? = null

    /** Asks for fine and coarse location in one dialog. */
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { permissions ->
        val granted = permissions[Manifest.permission.ACCESS_FINE_LOCATION] == true
            || permissions[Manifest.permission.ACCESS_COARSE_LOCATION] == true
        // Coarse alone counts as granted here, while hasLocationPermission checks only fine
        // location.
        if (granted) {
            initLocationOverlay()
            // Background location is asked for only after foreground location is granted, as the
            // platform requires.
            maybeRequestBackgroundPermission()
        } else {
            Toast.makeText(requireContext(), R.string.location_permission_denied, Toast.LENGTH_LONG).show()
        }
    }

    /** Asks for [Manifest.permission.ACCESS_BACKGROUND_LOCATION]. */
    private val backgroundPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (!granted) {
            Toast.makeText(requireContext(), R.string.location_permission_denied, Toast.LENGTH_LONG).show()
        }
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
                routesController?.setVisible(true)
                updateRoutesFab()
            }

            MapLayer.ACTIVITIES -> if (!PreferenceHelper.isShowActivitiesEnabled(ctx)) {
                PreferenceHelper.setShowActivitiesEnabled(ctx, true)
                activitiesController?.setVisible(true)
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
        PhotoUploads.setAskForPlace(null)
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
