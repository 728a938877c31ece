/*
 * A bottom sheet that edits either a route query or an activity query, chosen by the kind argument
 * that forRoutes or forActivities stores. It gets the query flows and preview callbacks from the
 * parent fragment through Host. onViewCreated fills the chips and range fields from the current
 * query, marks the sheet bound and calls refresh. After that, each chip, date or text edit calls
 * refresh, which rebuilds a draft query, asks the host's preview for counts and writes them onto
 * the chips and the Apply button. Apply writes a valid draft into the host's MutableStateFlow, and
 * Clear writes the cleared query. The chosen date range lives in the dates field rather than in a
 * view, so the picker, the presets and the clear button all go through setDates.
 */
package com.dorvoro.app.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.datepicker.MaterialDatePicker
import com.dorvoro.app.R
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.ItemRangeFieldsBinding
import com.dorvoro.app.databinding.SheetFiltersBinding
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * The filter sheet shared by the route and activity catalogs. Apply writes the draft query back
 * into the host's flow; while editing, the Apply button shows the preview count.
 */
class CatalogFilterSheet : BottomSheetDialogFragment() {

    /** The flow this sheet writes and the counts it previews, handed in by the catalog that opened it. */
    class RouteFilters(
        val query: MutableStateFlow<RouteQuery>,
        val folders: StateFlow<List<String>>,
        val preview: ((RouteQuery) -> RouteCatalogResult)? = null,
        val searchPlace: (suspend (String) -> PlaceOutcome)? = null,
    )

    /**
     * The activity counterpart of RouteFilters; it has no folders or place search, and
     * bindActivities hides those rows.
     */
    class ActivityFilters(
        val query: MutableStateFlow<ActivityQuery>,
        val preview: ((ActivityQuery) -> ActivityCatalogResult)? = null,
    )

    /** Implemented by the parent fragment that opens the sheet. */
    interface Host {
        /**
         * Both default to null; if the host returns null for the kind the sheet was opened with,
         * the checkNotNull getters below throw.
         */
        fun routeFilters(): RouteFilters? = null
        fun activityFilters(): ActivityFilters? = null
    }

    /**
     * Re-evaluated on every access; it throws unless the sheet is a child fragment whose parent
     * implements Host.
     */
    private val host get() = requireParentFragment() as Host
    private val routeFilters get() = checkNotNull(host.routeFilters())
    private val activityFilters get() = checkNotNull(host.activityFilters())

    /** Day presets offered as chips for both catalogs, ending with the latest 30 days. */
    private fun fillDatePresets() {
        binding.filterDatePresets.removeAllViews()
        val today = LocalDate.now()
        val labels = listOf(
            getString(R.string.filter_all_time), "${today.year}", "${today.year - 1}",
            getString(R.string.filter_last_30_days),
        )
        for ((range, label) in datePresets(today).zip(labels)) {
            addChip(binding.filterDatePresets, label, range, false).setOnClickListener {
                setDates(range)
            }
        }
        showDates()
    }

    private fun checkWhere(group: ChipGroup, on: (Any?) -> Boolean) {
        for (i in 0 until group.childCount) {
            (group.getChildAt(i) as? Chip)?.let { it.isChecked = on(it.tag) }
        }
    }

    /**
     * A missing or unknown kind reads as false, so the sheet then behaves as the activity sheet.
     */
    private val forRoutes get() = arguments?.getString(ARG_KIND) == KIND_ROUTES
    private val withName get() = arguments?.getBoolean(ARG_NAME) == true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        // Cleared again in onDestroyView; binding throws outside that window.
        _binding = SheetFiltersBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        binding.filterNameLayout.isVisible = withName
        // Binding runs first, so dates is set before fillDatePresets checks the matching preset,
        // and the activity layout has its date section moved before presets are added.
        if (forRoutes) bindRoutes(routeFilters.query.value) else bindActivities(activityFilters.query.value)
        binding.filterDates.setOnClickListener { pickDates() }
        // Resets to an empty DayRange, the same value as the all-time preset, so that chip becomes
        // checked.
        binding.filterDatesClear.setOnClickListener { setDates(DayRange()) }
        fillDatePresets()
        fillDistancePresets()

        // Every edit re-counts the preview.
        binding.filterName.onChange { refresh() }
        listOf(binding.filterDistance, binding.filterDuration, binding.filterElevation).forEach { range ->
            range.rangeMin.onChange { refresh() }
            range.rangeMax.onChange { refresh() }
        }
        // refresh returns early until this is set, so chip group listeners cannot count a
        // half-filled panel.
        bound = true
        // Initial count for the Apply label and the chips.
        refresh()
    }

    override fun onStart() {
        super.onStart()
        // Open fully expanded and skip the collapsed state.
        (dialog as? BottomSheetDialog)?.behavior?.run {
            skipCollapsed = true
            state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // A null binding tells refresh and the pending place search that the view is gone.
        _binding = null
    }

    private fun bindRoutes(query: RouteQuery) {
        binding.filterTitle.setText(R.string.filter_sheet_routes)
        // Hides the duration, source and show sections, which only apply to activities.
        show(
            false, binding.labelDuration, binding.filterDuration.root, binding.labelSource,
            binding.filterSource, binding.labelShow, binding.filterShow,
        )
        binding.labelDates.setText(R.string.filter_created)
        binding.filterName.setText(query.text)
        bindPlace(query.place)

        val folders = routeFilters.folders.value
        // With zero or one folder the row is hidden but still filled; if query.folder matches no
        // chip, nothing is checked and the draft's folder becomes null.
        binding.labelFolder.isVisible = folders.size > 1
        binding.filterFolder.isVisible = folders.size > 1
        // Folder names serve as both the chip value and its label.
        fillChoices(binding.filterFolder, getString(R.string.filter_any_folder), folders.map { it to it }, query.folder)

        fillToggles(
            binding.filterWalk,
            WalkStatus.entries.map { it to getString(CatalogFilterChips.walkLabel(it)) },
            query.walkStatuses,
        )
        fillTypes(query.types)
        fillRange(binding.filterDistance, query.distanceKm)
        fillRange(binding.filterElevation, query.elevationM)
        fillVisibility(query.visibility)
        // Set before showDates, which reads it to label the date button and check presets.
        dates = query.created
        showDates()

        // Clear starts from the query captured at bind time, not the live flow value, and
        // dismisses without validating the ranges.
        binding.filterClear.setOnClickListener {
            // The search text is only cleared when this sheet shows the name box.
            routeFilters.query.value = query.cleared().copy(text = if (withName) "" else query.text)
            dismiss()
        }
        binding.filterApply.setOnClickListener {
            // With report set, an invalid range marks its field and the sheet stays open.
            routeFilters.query.value = routeDraft(report = true) ?: return@setOnClickListener
            dismiss()
        }
    }

    /** Shows the place search row only when the host offers a place search. */
    private fun bindPlace(current: NearPlace?) {
        val search = routeFilters.searchPlace
        binding.labelPlace.isVisible = search != null
        binding.filterPlaceRow.isVisible = search != null
        // Without a search callback the row stays hidden and no listeners are attached.
        search ?: return
        binding.filterPlace.setText(current?.label.orEmpty())

        // Submits on the keyboard's search action as well as the button.
        val submit = {
            val typed = binding.filterPlace.text?.toString().orEmpty().trim()
            if (typed.isNotEmpty()) searchPlace(search, typed)
        }
        binding.filterPlaceSearch.setOnClickListener { submit() }
        // Returns true only for the search action, so other editor actions keep their default
        // handling.
        binding.filterPlace.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) submit()
            action == EditorInfo.IME_ACTION_SEARCH
        }
    }

    private fun searchPlace(search: suspend (String) -> PlaceOutcome, typed: String) {
        // Disabled until the answer arrives, so one search runs at a time.
        binding.filterPlaceSearch.isEnabled = false
        // Clears any error left by a previous search.
        binding.filterPlaceLayout.error = null

        // Runs in the view's lifecycle scope, so it does not outlive the view.
        viewLifecycleOwner.lifecycleScope.launch {
            val outcome = search(typed)
            // The view may be gone by the time the search answers.
            val b = _binding ?: return@launch
            b.filterPlaceSearch.isEnabled = true
            // Found commits and closes; each other outcome maps to a message shown as the place
            // field's error.
            val message = when (outcome) {
                is PlaceOutcome.Found -> {
                    // Commits the current chips together with the place, falling back to the
                    // applied query while a range is invalid.
                    val applied = routeFilters.query.value
                    // report=false avoids marking range fields during a place commit.
                    routeFilters.query.value =
                        (routeDraft(report = false) ?: applied).copy(place = outcome.place)
                    dismiss()
                    // Skips the error assignment below, since the sheet is closing.
                    return@launch
                }
                PlaceOutcome.NotFound -> R.string.place_not_found
                PlaceOutcome.GeocoderDown -> R.string.place_geocoder_down
                PlaceOutcome.Offline -> R.string.place_offline
                PlaceOutcome.Failed -> R.string.place_failed
            }
            b.filterPlaceLayout.error = getString(message)
        }
    }

    private fun bindActivities(query: ActivityQuery) {
        binding.filterTitle.setText(R.string.filter_sheet_activities)
        // Hides the folder, walk and place rows, which only apply to routes.
        show(
            false, binding.labelFolder, binding.filterFolder, binding.labelWalk,
            binding.filterWalk, binding.labelPlace, binding.filterPlaceRow,
        )
        // The date section moves directly under the type chips here.
        binding.filterSections.removeView(binding.sectionDates)
        // The index is read after removal, so it points just after filterType wherever the date
        // section was before.
        binding.filterSections.addView(binding.sectionDates, binding.filterSections.indexOfChild(binding.filterType) + 1)

        binding.filterName.setText(query.text)
        fillTypes(query.types)
        fillRange(binding.filterDistance, query.distanceKm)
        fillRange(binding.filterDuration, query.durationMin)
        fillRange(binding.filterElevation, query.elevationM)
        dates = query.dates
        showDates()
        fillToggles(
            binding.filterSource,
            ActivitySource.entries.map { it to getString(CatalogFilterChips.sourceLabel(it)) },
            query.source,
        )
        fillVisibility(query.visibility)
        // The only chip has tag true, so it is checked only when favoritesOnly is true.
        fillToggles(binding.filterShow, listOf(true to getString(R.string.filter_favorites_only)), setOf(query.favoritesOnly))

        binding.filterClear.setOnClickListener {
            // The search text is only cleared when this sheet shows the name box.
            activityFilters.query.value =
                query.cleared().copy(text = if (withName) "" else query.text)
            dismiss()
        }
        binding.filterApply.setOnClickListener {
            // Null leaves the sheet open with the range error shown.
            activityFilters.query.value = activityDraft(report = true) ?: return@setOnClickListener
            dismiss()
        }
    }

    /** The query the panel currently describes, or null while a range is invalid. */
    fun routeDraft(report: Boolean): RouteQuery? {
        // Ranges are read in order; once one is invalid the later ones are not read, so their
        // error state is not updated.
        val distance = readRange(binding.filterDistance, report) ?: return null
        val elevation = readRange(binding.filterElevation, report) ?: return null
        val previous = routeFilters.query.value
        return previous.copy(
            // The text is only edited here when the sheet shows the name box.
            text = if (withName) nameText() else previous.text,
            walkStatuses = toggled(binding.filterWalk),
            folder = chosen(binding.filterFolder),
            types = toggled(binding.filterType),
            distanceKm = distance,
            elevationM = elevation,
            created = dates,
            visibility = toggled(binding.filterVisibility),
        )
    }

    /**
     * Same pattern as routeDraft, plus the duration range, source chips and favorites flag.
     */
    private fun activityDraft(report: Boolean): ActivityQuery? {
        val distance = readRange(binding.filterDistance, report) ?: return null
        val duration = readRange(binding.filterDuration, report) ?: return null
        val elevation = readRange(binding.filterElevation, report) ?: return null
        val previous = activityFilters.query.value
        return previous.copy(
            text = if (withName) nameText() else previous.text,
            types = toggled(binding.filterType),
            distanceKm = distance,
            durationMin = duration,
            elevationM = elevation,
            dates = dates,
            source = toggled(binding.filterSource),
            visibility = toggled(binding.filterVisibility),
            favoritesOnly = toggled<Boolean>(binding.filterShow).isNotEmpty(),
        )
    }

    /** Recount the facet chips and the footer from what the panel currently holds. */
    private fun refresh() {
        // Guards against calls before binding finishes and after the view is destroyed.
        if (!bound || _binding == null) return
        // Keeps the distance preset chips in step with the typed minimum and maximum.
        syncDistancePresets()
        if (forRoutes) {
            // An invalid range leaves the previous counts and Apply label unchanged.
            val draft = routeDraft(report = false) ?: return
            // Without a preview callback the result is null, so chips show plain names and Apply
            // shows its plain label.
            val result = routeFilters.preview?.invoke(draft)
            countChips(binding.filterWalk, result?.facets?.walk)
            countChips(binding.filterType, result?.facets?.types?.toMap())
            // With shown = 3, the plural resource receives 3 both to pick the form and as the
            // number.
            binding.filterApply.text = result?.shown?.let {
                resources.getQuantityString(R.plurals.filter_show_routes, it, it)
            } ?: getString(R.string.filter_apply)
        } else {
            val draft = activityDraft(report = false) ?: return
            val result = activityFilters.preview?.invoke(draft)
            countChips(binding.filterType, result?.types?.toMap())
            binding.filterApply.text = result?.shown?.let {
                resources.getQuantityString(R.plurals.filter_show_activities, it, it)
            } ?: getString(R.string.filter_apply)
        }
    }

    @Suppress("UNCHECKED_CAST")
    private fun <K> countChips(group: ChipGroup, counts: Map<K, Int>?) {
        // Each chip's label is rebuilt from its stored plain name; a chip with a null tag, such as
        // an any chip, keeps the plain name.
        for (i in 0 until group.childCount) {
            val chip = group.getChildAt(i) as? Chip ?: continue
            // Chips without a stored name are left untouched.
            val name = chip.getTag(R.id.filter_chip_name) as? String ?: continue
            // A key missing from the counts shows as 0. For example, name Hike with counts
            // {hike=4} gives chip_with_count filled with Hike and 4.
            chip.text = counts?.let { map ->
                chip.tag?.let { getString(R.string.chip_with_count, name, map[it as K] ?: 0) }
            } ?: name
        }
    }

    /**
     * doAfterTextChanged also fires on programmatic setText, so preset chips that type into a
     * field trigger a refresh.
     */
    private fun TextView.onChange(each: () -> Unit) {
        doAfterTextChanged { each() }
    }

    /**
     * Trimmed, so a name of only spaces becomes empty.
     */
    private fun nameText() = binding.filterName.text?.toString().orEmpty().trim()

    /**
     * Single-choice facet. A null value is the "any" chip; the group is selection-required so one
     * chip always stays checked.
     */
    private fun <T> fillChoices(group: ChipGroup, anyLabel: String, choices: List<Pair<T, String>>, current: T?) {
        group.removeAllViews()
        // The user cannot uncheck the last checked chip.
        group.isSelectionRequired = true
        // The any chip carries a null tag, which chosen returns as no folder.
        addChip(group, anyLabel, null, current == null)
        for ((value, label) in choices) {
            addChip(group, label, value, value == current)
        }
        // Attached after the initial checks, so filling the group does not refresh.
        group.setOnCheckedStateChangeListener { _, _ -> refresh() }
    }

    private fun <T> fillToggles(group: ChipGroup, choices: List<Pair<T, String>>, current: Set<T>) {
        group.removeAllViews()
        // Any number of chips may be checked; none checked gives an empty set.
        group.isSingleSelection = false
        for ((value, label) in choices) {
            addChip(group, label, value, value in current)
        }
        group.setOnCheckedStateChangeListener { _, _ -> refresh() }
    }

    private fun fillTypes(current: Set<String>) =
        fillToggles(binding.filterType, TYPES.map { it.first to getString(it.second) }, current)

    private fun fillVisibility(current: Set<Visibility>) =
        fillToggles(
            binding.filterVisibility,
            Visibility.choices.map { it to getString(CatalogFilterChips.visibilityLabel(it)) },
            current,
        )

    /**
     * A generated id lets group.check and checkedChipIds find the chip. The plain tag holds the
     * value and the second tag holds the label that countChips restores.
     */
    private fun addChip(group: ChipGroup, label: String, value: Any?, checked: Boolean): Chip {
        val chip = layoutInflater.inflate(R.layout.item_filter_chip, group, false) as Chip
        chip.id = View.generateViewId()
        chip.text = label
        chip.tag = value
        chip.setTag(R.id.filter_chip_name, label)
        group.addView(chip)
        // Checked only after addView, since the group can only check a chip it contains.
        if (checked) group.check(chip.id)
        return chip
    }

    @Suppress("UNCHECKED_CAST")
    private fun <T> chosen(group: ChipGroup): T? =
        group.findViewById<Chip>(group.checkedChipId)?.tag as? T

    @Suppress("UNCHECKED_CAST")
    private fun <T> toggled(group: ChipGroup): Set<T> =
        group.checkedChipIds.mapNotNull { group.findViewById<Chip>(it)?.tag as? T }.toSet()

    private fun fillDistancePresets() {
        binding.filterDistancePresets.removeAllViews()
        // The first preset, null, is the any chip; the rest are minimum distances.
        for (min in listOf<Double?>(null) + DISTANCE_PRESETS) {
            val label = min?.let { getString(R.string.filter_at_least, Figures.number(it)) }
                ?: getString(R.string.filter_any)
            addChip(binding.filterDistancePresets, label, min, false).setOnClickListener {
                // A preset sets the minimum and clears the maximum, so the range is open ended.
                binding.filterDistance.rangeMin.setText(min?.let { Figures.number(it) }.orEmpty())
                binding.filterDistance.rangeMax.setText("")
                syncDistancePresets()
            }
        }
        // Checks the preset matching the range that fillRange has already written.
        syncDistancePresets()
    }

    /** A preset is checked only when it equals the typed minimum and no maximum is set. */
    private fun syncDistancePresets() {
        val distance = binding.filterDistance
        val min = number(distance.rangeMin.text?.toString())
        val open = distance.rangeMax.text.isNullOrBlank()
        // For example, min 10 and an empty max checks the 10.0 chip; an empty min checks the any
        // chip, whose tag is null; a typed max unchecks all of them.
        checkWhere(binding.filterDistancePresets) { open && it == min }
    }

    private fun fillRange(range: ItemRangeFieldsBinding, bounds: Bounds) {
        range.rangeMin.setText(bounds.min?.let { Figures.number(it) }.orEmpty())
        range.rangeMax.setText(bounds.max?.let { Figures.number(it) }.orEmpty())
        // Drops any error left from an earlier invalid reading.
        range.rangeMaxLayout.error = null
    }

    /**
     * Null when the minimum exceeds the maximum; the error is shown on the field only when
     * [report] is set.
     */
    private fun readRange(range: ItemRangeFieldsBinding, report: Boolean): Bounds? {
        val min = number(range.rangeMin.text?.toString())
        val max = number(range.rangeMax.text?.toString())
        // Only two filled bounds with min above max are invalid; equal bounds or an empty side
        // pass.
        if (min != null && max != null && min > max) {
            if (report) range.rangeMaxLayout.error = getString(R.string.filter_range_invalid)
            return null
        }
        // Cleared even when report is false, so fixing a range removes its error on the next
        // refresh.
        range.rangeMaxLayout.error = null
        return Bounds(min, max)
    }

    /**
     * A comma becomes a point, so 7,5 reads as 7.5; blank or unparsable text gives null, an open
     * bound.
     */
    private fun number(text: String?): Double? =
        text?.trim()?.replace(',', '.')?.toDoubleOrNull()

    private fun pickDates() {
        val builder = MaterialDatePicker.Builder.dateRangePicker()
            .setTitleText(
                if (forRoutes) R.string.filter_created else R.string.filter_dates,
            )
        // The picker deals in UTC midnights, so that is what a pre-selection has to be given in.
        val from = dates.from
        val to = dates.to
        if (from != null && to != null) {
            // Pre-selection needs both ends; a half-open range opens the picker empty.
            builder.setSelection(androidx.core.util.Pair(utcMillis(from), utcMillis(to)))
        }
        val picker = builder.build()
        // Either end of the picker's pair may be null and maps to an open side of the DayRange.
        picker.addOnPositiveButtonClickListener { range ->
            setDates(
                DayRange(
                    range.first?.let { utcDay(it) },
                    range.second?.let { utcDay(it) },
                ),
            )
        }
        // Shown on the child manager, so it is tied to this sheet.
        picker.show(childFragmentManager, "dates")
    }

    /**
     * The single path for changing dates, so the label, the clear button, the presets and the
     * counts stay in step.
     */
    private fun setDates(range: DayRange) {
        dates = range
        showDates()
        refresh()
    }

    private fun showDates() {
        binding.filterDates.text = if (dates.isSet)
            DateLabels.range(dates.from, dates.to)
        else
            getString(R.string.filter_pick_dates)
        binding.filterDatesClear.isVisible = dates.isSet
        // A preset is checked when its DayRange equals dates; any other range leaves all presets
        // unchecked.
        checkWhere(binding.filterDatePresets) { it == dates }
    }

    /**
     * UTC midnight of the day, the form the picker uses for its selection.
     */
    private fun utcMillis(day: LocalDate): Long =
        day.atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli()

    /**
     * Read back in UTC, so the picked day is not shifted by the device's zone offset.
     */
    private fun utcDay(millis: Long): LocalDate =
        Instant.ofEpochMilli(millis).atZone(ZoneOffset.UTC).toLocalDate()

    private fun show(visible: Boolean, vararg views: View) {
        views.forEach { it.isVisible = visible }
    }

    /**
     * Set once at the end of onViewCreated.
     */
    private var bound = false

    /**
     * The sheet's own copy of the date range, written into drafts as created or dates.
     */
    private var dates: DayRange = DayRange()

    private var _binding: SheetFiltersBinding? = null
    private val binding get() = _binding!!

    companion object {
        private const val KIND_ROUTES = "routes"
        private const val KIND_ACTIVITIES = "activities"

        /**
         * The string keys are the values stored in a query's types; each label is resolved when
         * the chips are filled.
         */
        val TYPES = listOf(
            "walk" to R.string.browse_type_walk,
            "hike" to R.string.browse_type_hike,
            "run" to R.string.browse_type_run,
            "cycle" to R.string.browse_type_cycle,
            "other" to R.string.browse_type_other,
            // The empty key matches entries without a type.
            "" to R.string.filter_untagged,
        )

        private const val ARG_KIND = "kind"
        private const val ARG_NAME = "name"
        const val TAG = "catalog_filters"

        /**
         * Minimum distances offered as chips, in the units of the distance range.
         */
        private val DISTANCE_PRESETS = listOf(5.0, 10.0, 20.0)

        /** All time, this year, last year and the last 30 days, in the order of the preset labels. */
        fun datePresets(today: LocalDate): List<DayRange> =
            listOf(
                DayRange(),
                DayRange(today.withDayOfYear(1), today.withDayOfYear(1).plusYears(1).minusDays(1)),
                DayRange(today.withDayOfYear(1).minusYears(1), today.withDayOfYear(1).minusDays(1)),
                DayRange(today.minusDays(29), today),
            )

        /**
         * withName controls whether the name box is shown and whether Apply and Clear touch the
         * search text.
         */
        fun forRoutes(withName: Boolean = false) = CatalogFilterSheet().apply {
            arguments = bundleOf(ARG_KIND to KIND_ROUTES, ARG_NAME to withName)
        }

        /**
         * Same arguments as forRoutes with the activity kind.
         */
        fun forActivities(withName: Boolean = false) = CatalogFilterSheet().apply {
            arguments = bundleOf(ARG_KIND to KIND_ACTIVITIES, ARG_NAME to withName)
        }
    }
}
