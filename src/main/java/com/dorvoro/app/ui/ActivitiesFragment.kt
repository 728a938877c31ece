/*
 * Shows the recorded activities and keeps their screen in step with ActivitiesViewModel. The
 * search box, sort dialog, chips and filter sheet each write a new ActivityQuery into
 * viewModel.query. A collector started in onViewCreated redraws the list, button labels, chips and
 * summary whenever the result or the query changes. The filter sheet reaches the same query
 * through activityFilters. "Show on map" hands the current query to the activity-scoped
 * MapSearchViewModel before switching tabs.
 */
package com.dorvoro.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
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
import java.util.Locale
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch

/**
 * The list of recorded activities, with text search, filter chips, a filter sheet, sorting and a
 * jump to the map tab showing the current query.
 */
class ActivitiesFragment : Fragment(), CatalogFilterSheet.Host {

  private var _binding: FragmentCatalogBinding? = null
  /**
   * Throws once onDestroyView has cleared _binding, so only use it while the view exists; the
   * collectors below stop with the view lifecycle.
   */
  private val binding get() = _binding!!
  private val viewModel: ActivitiesViewModel by viewModels()
  /**
   * Scoped to the hosting activity, so the map tab reads the same instance this fragment writes
   * to.
   */
  private val mapSearch: MapSearchViewModel by activityViewModels()
  private lateinit var adapter: ActivityListAdapter
  private lateinit var chips: CatalogChips

  override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?,
  ): View {
    _binding = FragmentCatalogBinding.inflate(inflater, container, false)
    return binding.root
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)
    binding.catalogTitle.setText(R.string.nav_activities)
    binding.catalogSearchLayout.setHint(R.string.activities_search_hint)

    adapter = ActivityListAdapter { activity ->
      startActivity(
          Intent(requireContext(), ActivityDetailActivity::class.java)
              .putExtra("activity_id", activity.id))
    }
    binding.catalogList.layoutManager = LinearLayoutManager(requireContext())
    // No item animations on list updates.
    binding.catalogList.itemAnimator = null
    binding.catalogList.adapter = adapter

    chips = CatalogChips(binding.catalogChips)

    // The text is seeded before the listener is attached, so restoring it does not write a copy
    // back into the query.
    binding.catalogSearch.setText(viewModel.query.value.text)
    // Each edit copies the whole query and changes only its text, keeping sort and filters; null
    // text becomes the empty string.
    binding.catalogSearch.doAfterTextChanged { text ->
      viewModel.query.value = viewModel.query.value.copy(text = text?.toString().orEmpty())
    }
    binding.catalogFilters.setOnClickListener { openFilters() }
    binding.catalogSort.setOnClickListener { chooseSort() }
    binding.catalogShowOnMap.setOnClickListener {
      mapSearch.showActivities(viewModel.query.value)
      (activity as? MainActivity)?.showMapTab()
    }

    // Keep the adapter's expected visibility in sync with the visibility defaults.
    viewLifecycleOwner.lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        VisibilityDefaults.observe(requireContext()).collect { adapter.expected = it.activity }
      }
    }
    viewLifecycleOwner.lifecycleScope.launch {
      viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
        // combine emits once both flows have a value, then again when either changes, so a sort or
        // filter change relabels the controls even before a new result arrives; a null result
        // (nothing loaded yet) is skipped.
        viewModel.result.combine(viewModel.query) { result, query -> result to query }
            .collect { (result, query) -> if (result != null) render(result, query) }
      }
    }
  }

  override fun onResume() {
    super.onResume()
    // Reloads on every resume, including on return from the detail screen.
    viewModel.refresh()
  }

  override fun onDestroyView() {
    super.onDestroyView()
    _binding = null
  }

  override fun activityFilters(): CatalogFilterSheet.ActivityFilters =
      CatalogFilterSheet.ActivityFilters(viewModel.query, viewModel::preview)

  private fun openFilters() {
    // The tag lookup keeps a repeated tap from stacking a second sheet while one is already shown.
    if (childFragmentManager.findFragmentByTag(FILTER_SHEET) == null) {
      CatalogFilterSheet.forActivities().show(childFragmentManager, FILTER_SHEET)
    }
  }

  private fun render(result: ActivityCatalogResult, query: ActivityQuery) {
    adapter.submitList(result.items)

    binding.catalogSort.text = getString(sortLabel(query.sort))
    binding.catalogFilters.text =
        if (query.activeFilters > 0) {
          getString(R.string.list_filters_count, query.activeFilters)
        } else {
          getString(R.string.list_filters)
        }

    chips.render(chipSpecs(query))

    val total =
        resources.getQuantityString(R.plurals.activities_count, result.total, result.total)
    // Grouped, one decimal: 1234.56 km gives "1,234.6" in an English locale.
    val distance = String.format(Locale.getDefault(), "%,.1f", result.distanceKm)
    binding.catalogCount.text =
        if (result.shown == result.total) {
          getString(R.string.activities_summary, total, distance)
        } else {
          getString(R.string.activities_summary_of, result.shown, total, distance)
        }

    val none = result.shown == 0
    binding.catalogEmpty.visibility = if (none) View.VISIBLE else View.GONE
    binding.catalogEmpty.setText(
        if (result.total == 0) R.string.activities_empty_none else R.string.list_empty_filters)
  }

  private fun chipSpecs(query: ActivityQuery): List<CatalogChips.Spec> = buildList {
    // Applies a change to the latest query rather than the one captured for this render, so a chip
    // tap does not undo newer edits.
    val update: ((ActivityQuery) -> ActivityQuery) -> Unit =
        { change -> viewModel.query.value = change(viewModel.query.value) }
    addAll(
        CatalogFilterChips.activity(requireContext(), query, ::openFilters, update))
    // The reset chip appears only while at least one filter is active.
    if (query.activeFilters > 0) {
      add(
          CatalogChips.Spec.Reset(getString(R.string.list_clear)) { update { it.cleared() } })
    }
  }

  private fun chooseSort() {
    val sorts = ActivitySort.entries
    // If the current sort is not in the list, indexOf gives -1 and the dialog opens with nothing
    // checked.
    val checked = sorts.indexOf(viewModel.query.value.sort)
    MaterialAlertDialogBuilder(requireContext())
        .setTitle(R.string.list_sort_title)
        .setSingleChoiceItems(Array(sorts.size) { getString(sortLabel(sorts[it])) }, checked) {
            dialog,
            which ->
          viewModel.query.value = viewModel.query.value.copy(sort = sorts[which])
          // Jumps to the top because the new order makes the old scroll position meaningless.
          binding.catalogList.scrollToPosition(0)
          dialog.dismiss()
        }
        .show()
  }

  private fun sortLabel(sort: ActivitySort): Int =
      when (sort) {
        ActivitySort.NEWEST -> R.string.sort_newest
        ActivitySort.OLDEST -> R.string.sort_oldest
        ActivitySort.LONGEST -> R.string.sort_longest
        ActivitySort.SHORTEST -> R.string.sort_shortest
        ActivitySort.LONGEST_TIME -> R.string.sort_longest_time
        ActivitySort.CLIMB -> R.string.sort_climb
        ActivitySort.FASTEST -> R.string.sort_fastest
      }

  companion object {
    /**
     * The same tag is used to show the sheet and to find an open one.
     */
    private const val FILTER_SHEET = "catalog_filters"
  }
}
