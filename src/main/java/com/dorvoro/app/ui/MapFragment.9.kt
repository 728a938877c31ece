package com.dorvoro.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.dorvoro.app.R
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.LayerSwitches
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.PhotosOverlayController
import com.dorvoro.app.overlay.PoisOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.service.LocationTrackingService
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.RouteFocus
import com.dorvoro.app.util.VisibleMapFit
import java.util.Locale
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var routesController: RoutesOverlayController? = null
    private var poisController: PoisOverlayController? = null
    private var activitiesController: ActivitiesOverlayController? = null
    private var photosController: PhotosOverlayController? = null

    private lateinit var friendLayersOn: LayerSwitches
    private var friendSwitches: FriendLayerSwitches? = null
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { doStartTracking() }
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    private var routeFocus: RouteFocus? = null
    private var selectedRoute: CachedRoute? = null
    private var lastNavRouteId = 0L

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
            photosController?.setVisible(true)
            // Turning on photos also refreshes the in-view photos so the new layer is filled.
            refreshInViewPhotos()
        }
        if (fit.places && !PreferenceHelper.isShowPoisEnabled(ctx)) {
            PreferenceHelper.setShowPoisEnabled(ctx, true)
            poisController?.setVisible(true)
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
                (48 * resources.displayMetrics.density).toInt(), 16.0, TileSystem.getTileSize(),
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
                    0 -> { PreferenceHelper.setShowRoutesEnabled(ctx, isChecked); routesController?.setVisible(isChecked) }
                    1 -> { PreferenceHelper.setShowPoisEnabled(ctx, isChecked); poisController?.setVisible(isChecked) }
                    2 -> { PreferenceHelper.setShowActivitiesEnabled(ctx, isChecked); activitiesController?.setVisible(isChecked) }
                    3 -> { PreferenceHelper.setShowPhotosEnabled(ctx, isChecked); photosController?.setVisible(isChecked); refreshInViewPhotos() }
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
}
