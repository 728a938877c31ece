/*
 * The Routes tab, twin of ActivitiesFragment over RoutesViewModel: the search box, sort dialog,
 * chips and filter sheet each write a new RouteQuery into viewModel.query, and a collector redraws
 * the list, labels, chips, summary and the map strip whenever the result or the query changes.
 */
package com.dorvoro.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.fragment.app.viewModels
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.data.VisibilityDefaults
import com.dorvoro.app.databinding.FragmentCatalogBinding
import com.dorvoro.app.databinding.ViewRouteMapStripBinding
import com.dorvoro.app.overlay.RouteLine
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.TypeColors
import java.util.Locale
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

/**
 * Your routes and the routes friends share with you, with text search, filter chips, a filter
 * sheet (including "near a place"), sorting, a map strip of what the list shows and a jump to the
 * map tab with the current query.
 */
class RoutesFragment : Fragment(), CatalogFilterSheet.Host {

    private var _binding: FragmentCatalogBinding? = null
    /** Only while the view exists; the collectors below stop with the view lifecycle. */
    private val binding get() = _binding!!
    private val viewModel: RoutesViewModel by viewModels()
    /** Scoped to the activity, so the map tab reads what this fragment hands it. */
    private val mapSearch: MapSearchViewModel by activityViewModels()
    private lateinit var adapter: RouteListAdapter
    private lateinit var chips: CatalogChips

    /** The map strip, once its stub has been inflated. */
    private var strip: ViewRouteMapStripBinding? = null
    private var lastResult: RouteCatalogResult? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentCatalogBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.catalogTitle.setText(R.string.nav_routes)
        binding.catalogSearchLayout.setHint(R.string.routes_search_hint)

        adapter = RouteListAdapter(
            onRoute = { route ->
                startActivity(
                    Intent(requireContext(), RouteDetailActivity::class.java)
                        .putExtra(RouteDetailActivity.EXTRA_ROUTE_ID, route.id),
                )
            },
            onFriendRoute = { route ->
                startActivity(SharedItemActivity.route(requireContext(), route.owner.username, route.owner.shownName, route.id))
            },
        )
        binding.catalogList.layoutManager = LinearLayoutManager(requireContext())
        binding.catalogList.itemAnimator = null
        binding.catalogList.adapter = adapter

        chips = CatalogChips(binding.catalogChips)

        // Seeded before the listener is attached, so restoring the text writes nothing back.
        binding.catalogSearch.setText(viewModel.query.value.text)
        binding.catalogSearch.doAfterTextChanged { text ->
            viewModel.query.value = viewModel.query.value.copy(text = text?.toString().orEmpty())
        }
        binding.catalogFilters.setOnClickListener { openFilters() }
        binding.catalogSort.setOnClickListener { chooseSort() }
        binding.catalogShowOnMap.setOnClickListener { showOnMap() }

        binding.catalogMapToggle.isVisible = true
        binding.catalogMapToggle.setOnClickListener {
            PreferenceHelper.setRoutesMapStripShown(requireContext(), !PreferenceHelper.isRoutesMapStripShown(requireContext()))
            paintStrip()
        }
        paintStrip()

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                VisibilityDefaults.observe(requireContext()).collect { adapter.expected = it.route }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A null result (nothing built yet) is skipped; a query change relabels the
                // controls as soon as its result arrives.
                viewModel.result.combine(viewModel.query) { result, query -> result to query }
                    .collect { (result, query) -> if (result != null) render(result, query) }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        updatePosition()
        strip?.stripMap?.onResume()
        viewModel.refresh()
    }

    override fun onPause() {
        strip?.stripMap?.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        strip?.stripMap?.onDetach()
        strip = null
        lastResult = null
        super.onDestroyView()
        _binding = null
    }

    override fun routeFilters(): CatalogFilterSheet.RouteFilters =
        CatalogFilterSheet.RouteFilters(viewModel.query, viewModel.folders, viewModel::preview, viewModel::searchPlace)

    private fun openFilters() {
        // The tag lookup keeps a second tap from stacking a second sheet.
        if (childFragmentManager.findFragmentByTag(CatalogFilterSheet.TAG) == null) {
            CatalogFilterSheet.forRoutes().show(childFragmentManager, CatalogFilterSheet.TAG)
        }
    }

    private fun showOnMap() {
        mapSearch.showRoutes(viewModel.query.value)
        (activity as? MainActivity)?.showMapTab()
    }

    /** The phone's last known position, for distances and the Nearest sort; only with a location permission granted. */
    private fun updatePosition() {
        val ctx = requireContext()
        val granted = listOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
            .any { ContextCompat.checkSelfPermission(ctx, it) == PackageManager.PERMISSION_GRANTED }
        if (!granted) return
        val locations = ctx.getSystemService(LocationManager::class.java) ?: return
        val fix = locations.getProviders(true)
            .mapNotNull { runCatching { locations.getLastKnownLocation(it) }.getOrNull() }
            .maxByOrNull { it.time } ?: return
        viewModel.position.value = fix.latitude to fix.longitude
    }

    private fun render(result: RouteCatalogResult, query: RouteQuery) {
        adapter.submitList(result.items)
        // The folder shows on each row unless the rows stand under their folder's header or one
        // folder is picked.
        adapter.showFolder = query.folder == null && (query.sort != RouteSort.FOLDER || query.place != null)
        adapter.showDistance = result.nearestApplied
        adapter.placeLabel = query.place?.label

        binding.catalogSort.text = getString(sortLabel(query.sort))
        binding.catalogFilters.text =
            if (query.activeFilters > 0) getString(R.string.list_filters_count, query.activeFilters)
            else getString(R.string.list_filters)
        chips.render(chipSpecs(query))

        val total = resources.getQuantityString(R.plurals.routes_count, result.total, result.total)
        val distance = String.format(
            Locale.getDefault(), "%,.1f", RouteStrip.routes(result).sumOf { it.distanceKm ?: 0.0 },
        )
        binding.catalogCount.text =
            if (result.shown == result.total) getString(R.string.routes_summary, total, distance)
            else getString(R.string.routes_summary_of, result.shown, total, distance)

        // Nearest needs a position; without one the list falls back to names and says why.
        binding.catalogNote.isVisible = query.sort == RouteSort.NEAREST && !result.nearestApplied
        binding.catalogNote.setText(R.string.routes_nearest_unavailable)

        val none = result.shown == 0 && result.friendShown == 0
        binding.catalogEmpty.isVisible = none
        binding.catalogEmpty.setText(
            if (result.total == 0 && result.friendTotal == 0) R.string.routes_empty_none else R.string.list_empty_filters,
        )
        lastResult = result
        drawStrip()
    }

    private fun chipSpecs(query: RouteQuery): List<CatalogChips.Spec> = buildList {
        // A chip changes the latest query, not the one this render was built from.
        val update: ((RouteQuery) -> RouteQuery) -> Unit =
            { change -> viewModel.query.value = change(viewModel.query.value) }
        addAll(CatalogFilterChips.route(requireContext(), query, ::openFilters, update))
        if (query.activeFilters > 0) {
            add(CatalogChips.Spec.Reset(getString(R.string.list_clear)) { update { it.cleared() } })
        }
    }

    private fun chooseSort() {
        val sorts = RouteSort.entries
        val checked = sorts.indexOf(viewModel.query.value.sort)
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.list_sort_title)
            .setSingleChoiceItems(Array(sorts.size) { getString(sortLabel(sorts[it])) }, checked) { dialog, which ->
                viewModel.query.value = viewModel.query.value.copy(sort = sorts[which])
                binding.catalogList.scrollToPosition(0)
                dialog.dismiss()
            }
            .show()
    }

    private fun sortLabel(sort: RouteSort): Int = when (sort) {
        RouteSort.FOLDER -> R.string.sort_folder
        RouteSort.NAME -> R.string.sort_name
        RouteSort.SHORTEST -> R.string.sort_shortest
        RouteSort.LONGEST -> R.string.sort_longest
        RouteSort.CLIMB -> R.string.sort_climb
        RouteSort.RECENTLY_WALKED -> R.string.sort_recently_walked
        RouteSort.NEAREST -> R.string.sort_nearest
    }

    /** Shows or hides the map strip as the setting says, inflating it the first time it shows. */
    private fun paintStrip() {
        val shown = PreferenceHelper.isRoutesMapStripShown(requireContext())
        binding.catalogMapToggle.setIconResource(if (shown) R.drawable.ic_map_strip_off else R.drawable.ic_map_strip)
        binding.catalogMapToggle.contentDescription = getString(if (shown) R.string.routes_map_hide else R.string.routes_map_show)
        if (shown && strip == null) {
            val inflated = ViewRouteMapStripBinding.bind(binding.catalogMapStub.inflate())
            inflated.stripMap.setTileSource(TileSourceFactory.MAPNIK)
            // The strip only shows; taps go to the cover above it and open the map tab.
            inflated.stripMap.setMultiTouchControls(false)
            inflated.stripMap.isClickable = false
            inflated.stripTap.setOnClickListener { showOnMap() }
            inflated.stripOpen.setOnClickListener { showOnMap() }
            strip = inflated
            drawStrip()
        }
        strip?.root?.isVisible = shown
    }

    /** Draws the listed routes, own solid and friends' dashed, fitted to their extent. */
    private fun drawStrip() {
        val map = strip?.stripMap ?: return
        val result = lastResult ?: return
        val own = RouteStrip.routes(result)
        val shared = RouteStrip.friendRoutes(result)
        val lines = own.map { r -> r.activityType to BrowseFilter.trackPoints(r.trackJson).map { listOf(it.first, it.second) } } +
            shared.map { r -> r.type to r.track }
        map.overlays.clear()
        lines.forEachIndexed { i, (type, track) ->
            val points = track.filter { it.size >= 2 }.map { GeoPoint(it[0], it[1]) }
            if (points.size < 2) return@forEachIndexed
            val line = if (i >= own.size) RouteLine.dashed(map, points, floatArrayOf(18f, 12f))
            else Polyline(map).apply { setPoints(points) }
            line.setInfoWindow(null)
            line.outlinePaint.color = ContextCompat.getColor(requireContext(), TypeColors.of(type))
            line.outlinePaint.strokeWidth = 5f
            map.overlays.add(line)
        }
        val count = own.size + shared.size
        strip?.stripCount?.text = resources.getQuantityString(R.plurals.routes_map_count, count, count)
        RouteStrip.bounds(lines.map { it.second })?.let { (north, east, south, west) ->
            // Posted so the fit runs once the strip has a size.
            map.post { map.zoomToBoundingBox(BoundingBox(north, east, south, west).increaseByScale(1.2f), false) }
        }
        map.invalidate()
    }
}
