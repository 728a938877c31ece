package com.dorvoro.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.CompoundButton
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.overlay.ActivitiesOverlayController
import com.dorvoro.app.overlay.PoisOverlayController
import com.dorvoro.app.overlay.RoutesOverlayController
import com.dorvoro.app.util.GoogleMapsLink
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.SheetOccupant
import kotlinx.coroutines.launch
import org.osmdroid.events.MapEventsReceiver
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.MapEventsOverlay

class MapFragment : Fragment(), CatalogFilterSheet.Host {

    private val BROWSE_TYPES: List<Pair<String, Int>>
    private var browseAdapter: BrowseAdapter? = null
    private var scopeChip: Chip? = null
    private var activitiesController: ActivitiesOverlayController? = null
    private var poisController: PoisOverlayController? = null
    private var routesController: RoutesOverlayController? = null
    private var awaitingMapPick: ((GeoPoint) -> Unit)? = null
    private var selectedActivity: CachedActivity? = null
    private var selectedRoute: CachedRoute? = null
    private var knownFolders: List<String> = emptyList()
    private val scopeToggle: CompoundButton.OnCheckedChangeListener
    private var knownWalkFilters: List<WalkStatus> = emptyList()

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

    private var _binding: FragmentMapBinding? = null

    /** Rebuilds the browse filter chips from the current filters. */
    private fun buildBrowseChips() {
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
                viewModel.browse.collect { renderBrowse(it) }
            }
        }
    }

    private fun renderBrowse(result: BrowseResult) {
        if (_binding == null) return
        val list = binding.browseRoot.browseList
        // Return to the top after the update is applied only if the list was
        // already at the top; otherwise keep the scroll position.
        val lm = list.layoutManager as? LinearLayoutManager
        // Elvis binds tighter than <=, so this reads (position ?: 0) <= 0. With no
        // LinearLayoutManager it counts as at the top, and an empty list gives -1 (no position),
        // which also counts as at the top.
        val wasAtTop = lm?.findFirstCompletelyVisibleItemPosition() ?: 0 <= 0
        browseAdapter?.setOrigin(result.origin)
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
    private fun openRouteFromList(route: CachedRoute) {
        hideKeyboard()
        claimCamera()
        val context = requireContext()
        // Turning the layer on is saved to preferences, so a picked route stays visible beyond
        // this selection.
        if (!PreferenceHelper.isShowRoutesEnabled(context)) {
            PreferenceHelper.setShowRoutesEnabled(context, true)
            routesController?.setVisible(true)
            updateRoutesFab()
        }
        // showStart runs only when the controller finds the id.
        routesController?.selectById(route.id)?.let { showStart(it) }
    }

    /** Same as [openRouteFromList], for activities. */
    private fun openActivityFromList(activity: CachedActivity) {
        hideKeyboard()
        claimCamera()
        val context = requireContext()
        if (!PreferenceHelper.isShowActivitiesEnabled(context)) {
            PreferenceHelper.setShowActivitiesEnabled(context, true)
            activitiesController?.setVisible(true)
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
        poisController = PoisOverlayController(binding.mapView, poiTapAction(this))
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

}
