package com.dorvoro.app.ui

import android.content.Intent
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.dorvoro.app.R
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.util.ActivityDetail
import com.dorvoro.app.util.DateLabels
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.util.GeoPoint
import java.util.Locale

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private var _binding: FragmentMapBinding? = null
    private var sheetBehavior: BottomSheetBehavior<View>? = null
    private var selectedRoute: CachedRoute? = null
    private var selectedActivity: CachedActivity? = null
    internal var routesController: RoutesOverlayController? = null
    internal var activitiesController: ActivitiesOverlayController? = null
    private var browseAdapter: BrowseAdapter? = null
    private var scopeBeforeSearch: BrowseScope? = null
    // Enabled while a route or activity is selected; back then clears the selection.
    private val backClearsSelection = object : OnBackPressedCallback(false) {
        override fun handleOnBackPressed() {
            clearSelections()
        }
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
                withContext(Dispatchers.IO) { fetchActivityDetail(activity) }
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
        val binding = getBinding()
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
            val detail = withContext(Dispatchers.IO) { fetchActivityDetailById(activityId) } ?: return@launch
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
            else binding.activityElevation.isGone = true
        }
    }

    private fun renderActivityPhotos(activityId: Long) {
        val binding = getBinding()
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
            onRouteClick = { showRoute(it) },
            onActivityClick = { showActivity(it) },
            onLocationClick = { flyTo(it) },
        )
        browseAdapter = adapter
        val list = getBinding().browseRoot.browseList
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        list.itemAnimator = null   // no item animation between list states
        getBinding().browseRoot.browseSearch.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {}
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                onQueryChanged(s?.toString().orEmpty())
            }
        })
        // The keyboard would bury the half-open sheet, so search expands it on focus.
        getBinding().browseRoot.browseSearch.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) expandSheet() }
        getBinding().browseRoot.browseSearch.setOnEditorActionListener { v, _, _ ->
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

}
