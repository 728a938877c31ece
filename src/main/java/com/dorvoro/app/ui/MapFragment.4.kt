package com.dorvoro.app.ui

import android.content.Intent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.ViewportTrackDto
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.FriendsOverlayController
import com.dorvoro.app.overlay.PhotosOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.service.LocationTrackingService
import com.dorvoro.app.util.DrawMode
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.RouteFocus
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.events.DelayedMapListener
import org.osmdroid.events.MapListener
import org.osmdroid.events.ScrollEvent
import org.osmdroid.events.ZoomEvent
import org.osmdroid.util.BoundingBox
import java.util.Locale

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    var activitiesController: ActivitiesOverlayController? = null
    private var delayedMapListener: DelayedMapListener? = null
    private var friendsController: FriendsOverlayController? = null
    var photosController: PhotosOverlayController? = null
    private var routeFocus: RouteFocus? = null
    var routesController: RoutesOverlayController? = null
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    private var zoomListener: MapListener? = null

    private val mapListener = object : MapListener {
        override fun onScroll(event: ScrollEvent): Boolean = false

        override fun onZoom(event: ZoomEvent): Boolean {
            activitiesController?.onZoomChanged()
            routesController?.onZoomChanged()
            photosController?.onZoomChanged()
            friendsController?.onZoomChanged()
            return false
        }
    }

    private fun setupMapListener() {
        // The controllers hear each zoom twice: once right away through the direct listener below,
        // and once more after 300 ms without new map events through this delayed wrapper.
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
                viewModel.uiState.collect { state ->
                    activitiesController?.render(state.activities)
                    renderFilterChips(state.filters.types)
                    renderTrackingBar()
                    // Draw the current route, or clear it.
                    routesController?.renderRoute(state.currentRoute?.route)
                    renderGhost(state.followGhost)
                    renderMoveCancelChip(state.moveDirection)
                    renderPostNavStrip(state.postNavSummary)
                    randomDialog.render(state.randomCandidates)
                    importDialog.render(state.importSession)
                    // Keep the detail panel live by re-rendering it from the new state.
                    detailController?.update(detailController?.routeId ?: return@collect, state)
                }
            }
        }
    }

    private fun setupRoutesOverlay() {
        val controller = RoutesOverlayController(
            mapView = binding.mapView,
            focus = RouteFocus(PreferenceHelper.followStore(requireContext()))
                .also { routeFocus = it },
            onRouteSelected = this::onSelectRoute,
            onAnchorTapped = this::onAnchorTapped,
        )
        // Seed visibility from the persisted layer toggle.
        controller.setVisible(PreferenceHelper.isShowRoutesEnabled(requireContext()))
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
            onActivityCountChanged = { active, total -> updateActivityCount(active, total) },
            onLoadStateChanged = { loading, failed -> updateActivityLoadState(loading, failed) },
            onOpenActivity = { openActivityDetail(it) },
        )
        // Seed visibility from the persisted layer toggle.
        controller.setVisible(PreferenceHelper.isShowActivitiesEnabled(requireContext()))
        // The activities layer loads the tracks of the visible viewport from the server.
        controller.setLoadViewport { box, zoom, loaded ->
            loadViewportTracks(box, zoom, loaded)
        }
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
                withContext(Dispatchers.IO) { fetchTracks(box, zoom) }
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
        val admin = mode == DrawMode.LINES
        tintFab(binding.fabLines, admin)
        // The description names the mode a tap switches to: map_draw_pins while lines are shown,
        // map_draw_lines otherwise.
        binding.fabLines.contentDescription = getString(
            if (admin) R.string.map_draw_pins else R.string.map_draw_lines,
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

}
