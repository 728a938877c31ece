package com.dorvoro.app.ui

import android.view.View
import android.widget.PopupMenu
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.dorvoro.app.R
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.util.MapBaseLayer
import com.dorvoro.app.util.MapTone
import com.dorvoro.app.util.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.CustomZoomButtonsController
import org.osmdroid.views.overlay.CopyrightOverlay

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    var routesController: RoutesOverlayController? = null
    var activitiesController: ActivitiesOverlayController? = null

    private var sheetBehavior: BottomSheetBehavior<View>? = null

    /** The currently selected route, if any. */
    private var selectedRoute: CachedRoute? = null

    /** Id of the route to fall back on when no route is selected. */
    private var lastNavRouteId: Long = 0L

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
                withContext(Dispatchers.IO) { fetchRouteDetail(routeId) }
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
                withContext(Dispatchers.IO) { fetchPhotos(lats, lngs) }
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
            layoutParams = android.widget.LinearLayout.LayoutParams((120 * dp).toInt(), (81 * dp).toInt())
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

}
