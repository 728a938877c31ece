package com.dorvoro.app.ui

import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.util.MapInsets
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.SheetPosition
import com.dorvoro.app.util.StationaryTail
import com.dorvoro.app.util.VisibleMapFit
import java.text.DateFormat
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import org.osmdroid.util.TileSystem
import org.osmdroid.views.overlay.mylocation.MyLocationNewOverlay

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var myLocationOverlay: MyLocationNewOverlay? = null

    /** Chips in the map search bar. */
    private var searchChips: CatalogChips? = null

    /**
     * The last query each layer handed us. Comparing these is how a search
     * change is recognised.
     */
    private var seenRouteQuery: RouteQuery? = null
    private var seenActivityQuery: ActivityQuery? = null

    private var sheetBehavior: BottomSheetBehavior<View>? = null

    private lateinit var follow: FollowState

    private var photoCountLabel: Button? = null
    private var pendingPhotos: List<Uri> = emptyList()

    private fun maybeOfferUpload() {
        val context = requireContext()
        if (!ServerConfig.isConfigured(context)) return

        val app = context.applicationContext as DorvoroApplication
        val sessionId = PreferenceHelper.getSessionId(context)
        viewLifecycleOwner.lifecycleScope.launch {
            // The track-point read runs on the IO dispatcher, off the main thread.
            val points = withContext(Dispatchers.IO) {
                app.database.trackPointDao().getTrackPointsSnapshot(sessionId).map {
                    com.dorvoro.app.api.GeoPoint(it.latitude, it.longitude, it.elevation)
                }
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
                val photo = pendingPhotos
                photoCountLabel = null
                uploadSession(
                    sessionId,
                    title,
                    type,
                    photo,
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
            runUpload(context, app, sessionId, title, type, photos, visibility, trimStationaryTail)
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
            start.latitude, start.longitude, zoom = 14.0,
            insets = visibleInsets(), tileSize = TileSystem.getTileSize()
        )
        map.controller.animateTo(GeoPoint(latitude, longitude), 14.0, 800L)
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
            MapLayer.ROUTES -> CatalogFilterSheet.forRoutes(forMap = true)
            MapLayer.ACTIVITIES -> CatalogFilterSheet.forActivities(forMap = true)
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

}
