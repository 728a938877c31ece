/*
 * Builds the stats screen from one report fetched off the main thread, then redraws every section
 * from it. The period toggle, the previous and next buttons and the saved instance state set
 * `period` and `offset`. `load` captures both values, cancels any earlier fetch and asks
 * `StatsRepository` on the IO dispatcher. It renders only if the view still exists and neither
 * value changed meanwhile. `render` then fills the hero, tiles, volume chart and table, calendar
 * strip, goal, records and routes from the same `StatsReportDto`. The binding lives only between
 * `onCreateView` and `onDestroyView`, so helpers that may run late read `_binding` and return when
 * it is null.
 */
package com.dorvoro.app.ui

import android.content.Intent
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.text.style.StyleSpan
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TableRow
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope

import com.google.android.material.chip.ChipGroup
import com.dorvoro.app.R
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.StatsBestEffortDto
import com.dorvoro.app.api.StatsChangeDto
import com.dorvoro.app.api.StatsGoalDto
import com.dorvoro.app.api.StatsRecordDto
import com.dorvoro.app.api.StatsRecordsDto
import com.dorvoro.app.api.StatsReportDto
import com.dorvoro.app.data.StatsPeriod
import com.dorvoro.app.data.StatsRepository
import com.dorvoro.app.data.StatsResult
import com.dorvoro.app.databinding.FragmentStatsBinding
import com.dorvoro.app.databinding.ItemStatsRecordBinding
import com.dorvoro.app.databinding.ItemStatsTileBinding
import com.dorvoro.app.util.SessionStats

import java.text.DateFormat
import java.time.LocalDate
import java.util.Date
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.abs
import kotlin.math.roundToLong

/**
 * The stats screen: a period picker (Week / Month / Year / All time) with a range stepper
 * over a report loaded through [StatsRepository], showing a hero figure, tiles, a per-sport
 * volume chart or table, a consistency calendar, the goal, records and routes.
 *
 * If the report comes from the cache, a note shows when it was fetched; if nothing could be
 * loaded, an offline note replaces the content.
 */
class StatsFragment : Fragment() {

    /**
     * Bundle keys for the view state. The period is stored by its ordinal, so reordering the
     * `StatsPeriod` entries would restore a different period from an already saved state.
     */
    private companion object {
        const val STATE_PERIOD = "stats_period"
        const val STATE_OFFSET = "stats_offset"
        const val STATE_TABLE = "stats_table"
    }

    /**
     * Null before `onCreateView` and after `onDestroyView`. `binding` throws if read then, so code
     * that can run after the view is gone must check `_binding` instead.
     */
    private var _binding: FragmentStatsBinding? = null
    private val binding get() = _binding!!

    /**
     * Screen state that survives recreation through `onSaveInstanceState`. `offset` counts ranges
     * back from the current one: 0 is the current range and 1 the range before it.
     */
    private var period = StatsPeriod.YEAR
    private var offset = 0
    private var showTable = false
    /**
     * The fetch in flight, kept so a newer `load` or `onDestroyView` can cancel it.
     */
    private var loading: Job? = null

    // StatsSport order = chart bar order = legend order = table column order.
    private val sports = StatsSport.entries
    /**
     * Indexed by `StatsSport.ordinal`, so its order and length must match `sports`: walk, cycle,
     * run, other.
     */
    private val sportColors = listOf(R.color.chart_walk, R.color.chart_cycle, R.color.chart_run, R.color.chart_other)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View {
        _binding = FragmentStatsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Restore the state saved at 124; the defaults repeat the fields' initial values.
        if (savedInstanceState != null) {
            period = StatsPeriod.entries[savedInstanceState.getInt(STATE_PERIOD, StatsPeriod.YEAR.ordinal)]
            offset = savedInstanceState.getInt(STATE_OFFSET, 0)
            showTable = savedInstanceState.getBoolean(STATE_TABLE, false)
        }
        // The initial button is checked before the listener is added, so restoring the period does
        // not trigger a second load on top of the one at 121.
        binding.statsPeriod.check(buttonOf(period))
        // The toggle group reports both the button being unchecked and the one being checked. Only
        // the newly checked button matters, and re-selecting the current period does nothing.
        binding.statsPeriod.addOnButtonCheckedListener { _, id, checked ->
            if (checked) {
                val next = periodOf(id)
                if (next != period) {
                    period = next
                    // An offset only means something within one period, so a new period starts
                    // again at its current range.
                    offset = 0
                    load()
                }
            }
        }
        // There is no upper bound here; `paintStepper` disables this button once the range reaches
        // the first activity.
        binding.statsPrevious.setOnClickListener {
            offset++
            load()
        }
        binding.statsNext.setOnClickListener {
            // `offset` never goes below 0, so the current range is the newest one reachable.
            if (offset > 0) {
                offset--
                load()
            }
        }
        // No reload needed, because `renderVolume` has already built both the chart and the table.
        binding.volumeTableToggle.setOnClickListener {
            showTable = !showTable
            paintTableToggle()
        }
        // Applies a restored `showTable` before any report arrives. The legends are built once
        // because they do not depend on the report.
        paintTableToggle()
        buildLegends()
        load()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(STATE_PERIOD, period.ordinal)
        outState.putInt(STATE_OFFSET, offset)
        outState.putBoolean(STATE_TABLE, showTable)
    }

    private fun load() {
        val ctx = requireContext()
        // Without a server configuration nothing is fetched; the note replaces the content and the
        // stepper is left as it is.
        if (!ServerConfig.isConfigured(ctx)) {
            showNote(getString(R.string.stats_not_configured))
            binding.statsContent.visibility = View.GONE
            return
        }
        // The state at request time, compared against the live fields when the result comes back.
        val wantedPeriod = period
        val wantedOffset = offset
        // Stepping back stays disabled until the new report tells how far back data goes.
        paintStepper(null)
        // A cancelled job never reaches the render step below, so only the newest request can
        // paint.
        loading?.cancel()
        loading = viewLifecycleOwner.lifecycleScope.launch {
            val result = try {
                withContext(Dispatchers.IO) { StatsRepository.load(ctx, wantedPeriod, wantedOffset) }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                StatsResult.Unavailable
            }
            // The user may have tapped again (or left the screen) while we were away.
            if (_binding == null || wantedPeriod != period || wantedOffset != offset) return@launch
            when (result) {
                is StatsResult.Report -> render(result.report, result.fetchedAt)
                // On this path `statsPrevious` stays disabled, as `paintStepper(null)` left it.
                StatsResult.Unavailable -> {
                    showNote(getString(R.string.stats_offline))
                    binding.statsContent.visibility = View.GONE
                }
            }
        }
    }

    /**
     * `fetchedAt` is non-null only for a cached report. It is formatted as a medium date plus a
     * short time in the default locale.
     */
    private fun render(report: StatsReportDto, fetchedAt: Long?) {
        binding.statsPeriod.visibility = View.VISIBLE
        paintStepper(report)
        if (fetchedAt != null) {
            showNote(
                getString(
                    R.string.stats_cached,
                    DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(fetchedAt)),
                ),
            )
        } else {
            binding.textStatsNote.visibility = View.GONE
        }
        binding.statsContent.visibility = View.VISIBLE
        // These three cards are always shown with a report. `renderGoal` and `renderRoutes` decide
        // the goal and routes cards themselves.
        for (card in listOf(binding.volumeCard, binding.calendarCard, binding.recordsCard)) card.visibility = View.VISIBLE

        renderHero(report)
        renderTiles(report)
        renderVolume(report)
        renderCalendar(report)
        renderGoal(report.goal)
        renderRecords(report)
        renderRoutes(report)
    }

    // --- The four sections ---------------------------------------------------------------

    private fun renderHero(report: StatsReportDto) {
        // The running label is used only for a range still in progress, and never for All time.
        binding.heroLabel.text =
            getString(
                if (report.range.running && period != StatsPeriod.ALL) R.string.stats_hero_label_running
                else R.string.stats_hero_label,
                getString(R.string.stats_distance),
                report.range.label,
            )
        // The distance in large type, followed by " km" at 40% size in the muted colour.
        binding.heroValue.text = figure(StatsFormat.amount(report.totals.distanceKm), " km")

        val comparison = report.comparison
        // Visible by default; only the no-comparison branch can hide it.
        binding.heroDelta.visibility = View.VISIBLE
        if (comparison == null) {
            // No comparison: say since when instead of showing a delta.
            val first = report.firstActivityDate?.let(LocalDate::parse)
            // With neither a comparison nor a first activity date, the delta line is hidden
            // altogether.
            binding.heroDelta.visibility = if (first != null) View.VISIBLE else View.GONE
            binding.heroDelta.setTextColor(color(R.color.text_muted))
            binding.heroDelta.text = first?.let { getString(R.string.stats_since_first, StatsFormat.monthYear(it)) }
            binding.heroCard.contentDescription =
                "${binding.heroLabel.text}: ${binding.heroValue.text}. ${binding.heroDelta.text ?: ""}"
        } else {
            // Unlike the label above, this wording checks only `running`, not the period.
            val versus = getString(
                if (report.range.running) R.string.stats_vs_same_point else R.string.stats_vs,
                comparison.label,
            )
            val pct = comparison.changePct.distanceKm
            // A comparison without a percentage shows a muted "no data" line; `spokenDelta(null)`
            // then gives "—" in the description.
            if (pct == null) {
                // No percentage for this comparison: say it had no data.
                binding.heroDelta.setTextColor(color(R.color.text_muted))
                binding.heroDelta.text = getString(R.string.stats_no_data_for, comparison.label)
            } else {
                binding.heroDelta.text = SpannableStringBuilder().apply {
                    append(StatsFormat.delta(pct), ForegroundColorSpan(trendColor(pct)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    // The bold span runs from 0 to the length so far, so it covers only the delta
                    // text; the muted "vs" text appended next is not bold.
                    setSpan(StyleSpan(Typeface.BOLD), 0, length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append(" ")
                    append(versus, ForegroundColorSpan(color(R.color.text_muted)), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            binding.heroCard.contentDescription =
                "${binding.heroLabel.text}: ${binding.heroValue.text}. ${spokenDelta(pct)} $versus"
        }
    }

    /**
     * The change and the "vs" text are shared by all four tiles; each tile picks its own measure
     * through the lambda.
     */
    private fun renderTiles(report: StatsReportDto) {
        val t = report.totals
        val change = report.comparison?.changePct
        val versus = report.comparison?.let {
            getString(if (report.range.running) R.string.stats_vs_same_point else R.string.stats_vs, it.label)
        }
        tile(binding.tileTime, getString(R.string.stats_moving_time), getString(R.string.stats_h, StatsFormat.amount(t.movingH)), change, versus) { it.movingH }
        tile(binding.tileClimb, getString(R.string.stats_climbing), getString(R.string.stats_m, StatsFormat.whole(t.climbM)), change, versus) { it.climbM }
        tile(binding.tileCount, getString(R.string.stats_activities), t.count.toString(), change, versus) { it.count }
        tile(binding.tileDays, getString(R.string.stats_active_days), t.activeDays.toString(), change, versus) { it.activeDays }
    }

    /** One tile; reads the given measure's signed change out of the comparison. */
    private fun tile(
        tile: ItemStatsTileBinding,
        label: String,
        value: String,
        change: StatsChangeDto?,
        versus: String?,
        pctOf: (StatsChangeDto) -> Int?,
    ) {
        tile.tileLabel.text = label
        tile.tileValue.text = value
        val pct = change?.let(pctOf)
        // Whether the delta is shown depends on the comparison existing, not on this tile's
        // percentage. A comparison without this measure shows a muted "—".
        tile.tileDelta.visibility = if (change != null) View.VISIBLE else View.GONE
        when {
            pct == null -> {
                tile.tileDelta.text = "—"
                tile.tileDelta.setTextColor(color(R.color.text_muted))
            }
            else -> {
                tile.tileDelta.text = StatsFormat.delta(pct)
                tile.tileDelta.setTextColor(trendColor(pct))
            }
        }
        // Gives "label: value. spoken delta vs text"; without a comparison only "label: value"
        // remains.
        tile.tileBody.contentDescription = listOfNotNull(
            "$label: $value",
            versus?.let { "${spokenDelta(pct)} $it" },
        ).joinToString(". ")
    }

    private fun renderVolume(report: StatsReportDto) {
        val series = report.series
        // Any unit other than "day" or "year" gets the month title.
        binding.volumeTitle.setText(
            when (series.unit) {
                "day" -> R.string.stats_volume_title_day
                "year" -> R.string.stats_volume_title_year
                else -> R.string.stats_volume_title_month
            },
        )
        // One column per bucket. The values are in `sports` order, and a sport missing from the
        // bucket counts as 0.0, so every column has exactly one value per sport, in the same order
        // as the legend and the table.
        val columns = series.buckets.map { b ->
            val start = LocalDate.parse(b.start)
            VolumeChartView.Column(
                short = StatsFormat.bucketShort(series.unit, b.key, start, period == StatsPeriod.WEEK),
                long = StatsFormat.bucketLong(series.unit, b.key, start),
                values = sports.map { b.bySport[it.wire]?.distanceKm ?: 0.0 },
            )
        }
        binding.volumeChart.setData(columns, sportNames(), ::km)
        // The table is rebuilt on every render even while the chart shows, so toggling never needs
        // the report again.
        renderTable(columns)
        paintTableToggle()
    }

    /** The exact-values table behind the chart/table toggle. */
    private fun renderTable(columns: List<VolumeChartView.Column>) {
        // Cleared first so repeated loads do not stack rows.
        binding.volumeTable.removeAllViews()
        // Six cells: an empty corner, the four sports in `StatsSport` order, then the total. Each
        // data row at 302 also has six cells: the long bucket name, four values and
        // `Column.total`.
        val head = listOf("", getString(R.string.stats_sport_walk_short), getString(R.string.stats_sport_cycle), getString(R.string.stats_sport_run), getString(R.string.stats_sport_other), getString(R.string.stats_total))
        binding.volumeTable.addView(row(head, header = true))
        for (c in columns) {
            val cells = listOf(c.long) + c.values.map(StatsFormat::amount) + StatsFormat.amount(c.total)
            binding.volumeTable.addView(row(cells, header = false))
        }
    }

    private fun row(cells: List<String>, header: Boolean): TableRow {
        val row = TableRow(requireContext())
        cells.forEachIndexed { i, text ->
            val cell = TextView(row.context)
            cell.text = text
            cell.textSize = 12f
            cell.setTextColor(color(if (header) R.color.text_muted else R.color.text))
            if (header) cell.setTypeface(cell.typeface, Typeface.BOLD)
            // The row label is start-aligned and numbers are end-aligned; every cell but the last
            // has 6dp of end padding as the column gap.
            cell.gravity = if (i == 0) Gravity.START else Gravity.END
            cell.setPadding(0, dp(4), if (i == cells.lastIndex) 0 else dp(6), dp(4))
            row.addView(cell)
        }
        return row
    }

    /** Chart and its kilometre table show the same numbers in two forms — swap them here. */
    private fun paintTableToggle() {
        // Also reached from the toggle's click listener, so it must not rely on `binding`.
        val b = _binding ?: return
        b.volumeChart.visibility = if (showTable) View.GONE else View.VISIBLE
        b.volumeLegend.visibility = if (showTable) View.GONE else View.VISIBLE
        b.volumeTable.visibility = if (showTable) View.VISIBLE else View.GONE
        b.volumeTableToggle.setText(if (showTable) R.string.stats_show_chart else R.string.stats_show_table)
    }

    private fun renderCalendar(report: StatsReportDto) {
        val until = LocalDate.parse(report.range.until)
        // "Today" comes from the report, not the device clock, so the strip matches the server's
        // idea of the current day.
        val today = LocalDate.parse(report.today)
        val start = StatsCharts.stripStart(until, CalendarStripView.WEEKS)

        // Sparse days off the wire → ramp levels for the strip.
        val byDate = report.calendar.days.associateBy { LocalDate.parse(it.date) }
        // Only active days feed the thresholds, so rest days do not pull the ramp down.
        val activeKm = byDate.values.filter { it.count > 0 }.map { it.distanceKm }
        val thresholds = StatsCharts.rampThresholds(activeKm)
        val levels = byDate.mapValues { (_, d) -> StatsCharts.rampLevel(d.distanceKm, d.count > 0, thresholds) }
        binding.calendarStrip.setDays(start, today, levels)

        val s = report.streaks
        // The count both picks the plural form and fills its placeholder.
        val weeksStreak = resources.getQuantityString(R.plurals.stats_week_streak, s.currentWeeks, s.currentWeeks)
        binding.calendarSub.text = getString(R.string.stats_calendar_sub, weeksStreak)
        binding.calendarStreaks.text = getString(
            R.string.stats_longest_streak,
            resources.getQuantityString(R.plurals.stats_weeks, s.longestWeeks, s.longestWeeks),
            resources.getQuantityString(R.plurals.stats_days_in_a_row, s.daysInARow, s.daysInARow),
        )

        // Accessible twin of the strip: name what the rhythm means once instead of
        // speaking every day's square.
        val activeInStrip = byDate.count { (d, day) -> day.count > 0 && !d.isBefore(start) && !d.isAfter(until) }
        binding.calendarCard.contentDescription = listOf<CharSequence>(
            getString(R.string.stats_consistency),
            getString(R.string.stats_calendar_sub, resources.getQuantityString(R.plurals.stats_active_days_in_strip, activeInStrip, activeInStrip)),
            weeksStreak,
            binding.calendarStreaks.text,
        ).joinToString(". ")
    }

    private fun renderGoal(goal: StatsGoalDto?) {
        // Without a goal the card is hidden and nothing else is touched.
        binding.goalCard.visibility = if (goal != null) View.VISIBLE else View.GONE
        goal ?: return
        // Each measure code picks its formatter; any other value is shown in kilometres.
        val unit: (Double) -> String = when (goal.measure) {
            "moving_h" -> { v -> getString(R.string.stats_h, StatsFormat.amount(v)) }
            "climb_m" -> { v -> getString(R.string.stats_m, StatsFormat.whole(v)) }
            "count" -> { v -> getString(R.string.stats_unit_activities, StatsFormat.whole(v)) }
            else -> ::km
        }
        val start = LocalDate.parse(goal.startsOn)
        val end = LocalDate.parse(goal.endsOn)
        binding.goalTitle.text = getString(R.string.stats_goal_title, start.year.toString())
        // A null sports list means the goal covers all sports; otherwise each wire type is named
        // through `StatsSport.ofType`.
        binding.goalSub.text = goal.sports?.joinToString(", ") { sportName(StatsSport.ofType(it)) }
            ?: getString(R.string.stats_goal_all_sports)
        binding.goalProgress.text = getString(R.string.stats_goal_progress, unit(goal.done), unit(goal.target))
        // The percentages become fractions. For example, progress 45 fills 0.45 of the bar and
        // elapsed 60 puts the marker at 0.6.
        binding.goalBar.setParts(
            trackColor = color(R.color.chart_grid),
            parts = listOf(goal.progressPct / 100.0 to color(R.color.accent)),
            marker = goal.elapsedPct / 100.0,
        )
        binding.goalBar.contentDescription =
            getString(R.string.stats_goal_done_of, StatsFormat.whole(goal.progressPct), StatsFormat.whole(goal.elapsedPct))

        val projection = goal.projection
        binding.goalNote.visibility = if (projection != null) View.VISIBLE else View.GONE
        if (projection != null) {
            // Being on track takes priority; when behind, the weekly amount still needed is shown
            // only if the report supplies it.
            binding.goalNote.text = when {
                goal.onTrack -> getString(R.string.stats_goal_on_track, unit(projection), StatsFormat.dayMonth(end))
                goal.neededPerWeek != null -> getString(R.string.stats_goal_behind_needed, unit(projection), unit(goal.neededPerWeek))
                else -> getString(R.string.stats_goal_behind, unit(projection))
            }
        }
    }

    private fun renderRecords(report: StatsReportDto) {
        // Keep the first child; rebuild the rows below it.
        binding.recordsList.let { list -> while (list.childCount > 1) list.removeViewAt(1) }
        binding.recordsTitle.text = getString(R.string.stats_records_title, report.range.label)

        val groups = report.recordsBySport
        // Grouped records get one headed block per sport, and the counts are summed; otherwise the
        // flat `report.records` is listed without headings.
        val shown = if (groups != null) groups.sumOf { addRecords(it, heading = true) } else addRecords(report.records, heading = false)

        // The placeholder appears only when no group added any row.
        if (shown == 0) {
            binding.recordsList.addView(TextView(requireContext()).apply {
                setText(R.string.stats_records_none)
                setTextColor(color(R.color.text_muted))
                textSize = 13f
                setPadding(0, dp(6), 0, 0)
            })
        }
    }

    /** Appends one group of records, under a sport heading when asked; returns how many rows it holds. */
    private fun addRecords(r: StatsRecordsDto, heading: Boolean): Int {
        val list = binding.recordsList
        // The six single records, in a fixed order, with absent ones dropped.
        val rows = listOf(
            R.string.stats_record_longest_distance to r.longestDistance,
            R.string.stats_record_most_climbing to r.mostClimbing,
            R.string.stats_record_longest_time to r.longestTime,
            R.string.stats_record_fastest_walk to r.fastestWalk,
            R.string.stats_record_best_run_pace to r.bestRunPace,
            R.string.stats_record_fastest_ride to r.fastestRide,
        ).mapNotNull { (label, rec) -> rec?.let { label to it } }
        // Counted before anything is added, so a sport with no rows gets no heading.
        val count = rows.size + (if (r.biggestWeek != null) 1 else 0) + r.bestEfforts.size
        if (heading && count > 0) list.addView(sportHeading(StatsSport.ofType(r.sport)))

        for ((label, rec) in rows) list.addView(recordRow(getString(label), rec))
        r.biggestWeek?.let { week ->
            val b = ItemStatsRecordBinding.inflate(layoutInflater, list, false)
            // `INVISIBLE` keeps the dot's space, so this row lines up with the rows that show a
            // dot.
            b.recordDot.visibility = View.INVISIBLE
            b.recordLabel.setText(R.string.stats_record_biggest_week)
            b.recordDetail.text = resources.getQuantityString(
                R.plurals.stats_biggest_week_detail,
                week.count,
                week.count,
                StatsFormat.dayMonth(LocalDate.parse(week.weekStart)),
            )
            b.recordValue.text = km(week.value)
            // This row has no background and no click listener; unlike the other rows it does not
            // open an activity.
            b.root.background = null
            list.addView(b.root)
        }
        r.bestEfforts.forEach { list.addView(effortRow(it)) }
        return count
    }

    private fun sportHeading(sport: StatsSport): View {
        return TextView(requireContext()).apply {
            text = sportName(sport)
            setTextColor(color(R.color.text))
            textSize = 14f
            setTypeface(typeface, Typeface.BOLD)
            isAccessibilityHeading = true
            val size = dp(10)
            // The bounds are set by hand because `setCompoundDrawablesRelative` uses the
            // drawable's own bounds, and a `GradientDrawable` starts with none.
            val icon = dot(color(sportColors[sport.ordinal]), oval = true).apply { setBounds(0, 0, size, size) }
            setCompoundDrawablesRelative(icon, null, null, null)
            compoundDrawablePadding = dp(8)
            // Measured before the heading is added. It gets a larger gap only when rows already
            // sit below the first child, so the first heading stays close to the title.
            setPadding(0, dp(if (binding.recordsList.childCount > 1) 14 else 4), 0, dp(2))
        }
    }

    private fun recordRow(label: String, rec: StatsRecordDto): View {
        // The dot's colour follows the activity's own type.
        val sport = StatsSport.ofType(rec.activity.type)
        return activityRow(
            sport,
            label,
            getString(
                R.string.stats_record_detail,
                rec.activity.title,
                StatsFormat.dayMonth(LocalDate.parse(rec.activity.date)),
            ),
            StatsFormat.record(rec.value, rec.unit),
            rec.activity.id,
        )
    }

    private fun effortRow(effort: StatsBestEffortDto): View {
        val sport = StatsSport.ofType(effort.sport)
        val date = StatsFormat.dayMonth(LocalDate.parse(effort.activity.date))
        // Without a speed, the detail line shows just the date.
        val speed = StatsFormat.effortSpeed(sport, effort.distanceM, effort.value)
        return activityRow(
            sport,
            getString(R.string.stats_effort_label, effortDistance(effort), effortSport(sport)),
            if (speed != null) getString(R.string.stats_record_detail, date, speed) else date,
            SessionStats.formatDuration(effort.value.roundToLong()),
            effort.activity.id,
        )
    }

    /**
     * "half" and "marathon" get named labels; any other distance is shown as metres divided by
     * 1000.
     */
    private fun effortDistance(effort: StatsBestEffortDto) = when (effort.distance) {
        "half" -> getString(R.string.stats_effort_half)
        "marathon" -> getString(R.string.stats_effort_marathon)
        else -> getString(R.string.stats_effort_km, StatsFormat.amount(effort.distanceM / 1000))
    }

    /**
     * Every sport other than run or cycle, including other, gets the walk wording.
     */
    private fun effortSport(sport: StatsSport) = getString(
        when (sport) {
            StatsSport.RUN -> R.string.stats_effort_run
            StatsSport.CYCLE -> R.string.stats_effort_ride
            else -> R.string.stats_effort_walk
        },
    )

    private fun activityRow(sport: StatsSport, label: String, detail: String, value: String, activityId: Long): View {
        val b = ItemStatsRecordBinding.inflate(layoutInflater, binding.recordsList, false)
        b.recordDot.background = dot(color(sportColors[sport.ordinal]), oval = true)
        b.recordLabel.text = label
        b.recordDetail.text = detail
        b.recordValue.text = value
        // Each tappable row opens the activity's detail screen, passing its id under
        // "activity_id".
        b.root.setOnClickListener {
            startActivity(Intent(requireContext(), ActivityDetailActivity::class.java).putExtra("activity_id", activityId))
        }
        return b.root
    }

    private fun renderRoutes(report: StatsReportDto) {
        val r = report.routes
        // A zero total hides the card and returns before the divisions below.
        val total = r.walked + r.partlyWalked + r.notWalked
        binding.routesCard.visibility = if (total > 0) View.VISIBLE else View.GONE
        if (total == 0) return
        binding.routesSub.text = getString(R.string.stats_routes_sub, r.walked, r.partlyWalked, r.notWalked)
        // The walked and partly walked shares are drawn over the track, and the track colour shows
        // through for the not-walked rest. For example, 6, 3 and 1 routes give 0.6, 0.3 and a
        // remaining 0.1.
        binding.routesBar.setParts(
            trackColor = color(R.color.chart_h1),
            parts = listOf(
                r.walked.toDouble() / total to color(R.color.chart_h4),
                r.partlyWalked.toDouble() / total to color(R.color.chart_h2),
            ),
        )
        binding.routesBar.contentDescription = binding.routesSub.text
    }

    // --- Chrome --------------------------------------------------------------------------

    /** The range stepper: hidden for "All time". */
    private fun paintStepper(report: StatsReportDto?) {
        // Also called before the fetch, where the view could already be gone.
        val b = _binding ?: return
        b.statsStepper.visibility = if (period == StatsPeriod.ALL) View.GONE else View.VISIBLE
        b.statsNext.isEnabled = offset > 0
        // Before a report arrives, how far back data goes is unknown.
        if (report == null) {
            b.statsPrevious.isEnabled = false
            return
        }
        b.statsRange.text = report.range.label
        val first = report.firstActivityDate?.let { LocalDate.parse(it) }
        // Stepping back is allowed only while this range starts strictly after the first activity.
        // A range starting on or before that date, or no first date at all, disables it.
        b.statsPrevious.isEnabled = first != null && LocalDate.parse(report.range.start).isAfter(first)
    }

    /**
     * The route legend's colours match `routesBar`: chart_h4 is walked, chart_h2 partly walked,
     * and the chart_h1 track is not yet walked.
     */
    private fun buildLegends() {
        legend(
            binding.volumeLegend,
            sports.map { sportName(it) to color(sportColors[it.ordinal]) },
        )
        legend(
            binding.routesLegend,
            listOf(
                getString(R.string.stats_routes_walked) to color(R.color.chart_h4),
                getString(R.string.stats_routes_partly) to color(R.color.chart_h2),
                getString(R.string.stats_routes_not_yet) to color(R.color.chart_h1),
            ),
        )
    }

    private fun legend(group: ChipGroup, items: List<Pair<String, Int>>) {
        // Cleared so calling it again does not duplicate the items.
        group.removeAllViews()
        for ((label, swatch) in items) {
            // The ChipGroup is only a row wrapper; each item is a plain TextView with a swatch.
            group.addView(TextView(requireContext()).apply {
                text = label
                textSize = 11.5f
                setTextColor(color(R.color.text_muted))
                gravity = Gravity.CENTER_VERTICAL
                compoundDrawablePadding = dp(5)
                // `setSize` gives the swatch an intrinsic size, which the "WithIntrinsicBounds"
                // call uses as its bounds.
                setCompoundDrawablesRelativeWithIntrinsicBounds(dot(swatch, oval = false).apply { setSize(dp(9), dp(9)) }, null, null, null)
            })
        }
    }

    private fun dot(color: Int, oval: Boolean): GradientDrawable = GradientDrawable().apply {
        shape = if (oval) GradientDrawable.OVAL else GradientDrawable.RECTANGLE
        // Rectangles get 3dp rounded corners; ovals need no radius.
        if (!oval) cornerRadius = dp(3).toFloat()
        setColor(color)
    }

    /** The number at full size, followed by the unit at 40% size in the muted colour. */
    private fun figure(number: String, unit: String): SpannableStringBuilder {
        val span = SpannableStringBuilder(number)
        // The position is taken before the unit is appended, so both spans cover only the unit.
        val start = span.length
        span.append(unit)
        span.setSpan(RelativeSizeSpan(0.4f), start, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        span.setSpan(ForegroundColorSpan(color(R.color.text_muted)), start, span.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        return span
    }

    private fun km(v: Double) = getString(R.string.stats_km, StatsFormat.amount(v))

    private fun sportNames() = sports.map { sportName(it) }

    private fun sportName(s: StatsSport) = getString(
        when (s) {
            StatsSport.WALK -> R.string.stats_sport_walk
            StatsSport.CYCLE -> R.string.stats_sport_cycle
            StatsSport.RUN -> R.string.stats_sport_run
            StatsSport.OTHER -> R.string.stats_sport_other
        },
    )

    /** Colour for a change's trend: up, down, or muted when flat. */
    private fun trendColor(pct: Int) = color(
        when (StatsFormat.trend(pct)) {
            DeltaTrend.UP -> R.color.stats_up
            DeltaTrend.DOWN -> R.color.stats_down
            DeltaTrend.FLAT -> R.color.text_muted
        },
    )

    /** Spoken form of a change, for accessibility labels. */
    private fun spokenDelta(pct: Int?) = when {
        // The word carries the direction and `abs` drops the sign. For example, -8 reads "down
        // 8%", and a flat trend reads "about the same".
        pct == null -> "—"
        StatsFormat.trend(pct) == DeltaTrend.UP -> "up ${abs(pct)}%"
        StatsFormat.trend(pct) == DeltaTrend.DOWN -> "down ${abs(pct)}%"
        else -> "about the same"
    }

    private fun color(id: Int) = ContextCompat.getColor(requireContext(), id)

    /**
     * Truncates toward zero; for example, 9 at density 2.625 gives 23.625, which becomes 23.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    private fun buttonOf(p: StatsPeriod) = when (p) {
        StatsPeriod.WEEK -> R.id.period_week
        StatsPeriod.MONTH -> R.id.period_month
        StatsPeriod.YEAR -> R.id.period_year
        StatsPeriod.ALL -> R.id.period_all
    }

    /**
     * The inverse of `buttonOf`; any unknown id falls back to Year.
     */
    private fun periodOf(id: Int) = when (id) {
        R.id.period_week -> StatsPeriod.WEEK
        R.id.period_month -> StatsPeriod.MONTH
        R.id.period_all -> StatsPeriod.ALL
        else -> StatsPeriod.YEAR
    }

    private fun showNote(text: String) {
        // Reached from `load` and `render`, which may run when the view is gone.
        val b = _binding ?: return
        b.textStatsNote.visibility = View.VISIBLE
        b.textStatsNote.text = text
    }

    override fun onDestroyView() {
        // Cancelling first keeps a finished fetch from rendering after the binding is cleared; the
        // `_binding` check at 152 covers any result that still lands.
        loading?.cancel()
        _binding = null
        super.onDestroyView()
    }
}
