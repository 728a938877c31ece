package com.dorvoro.app.ui

import com.dorvoro.app.database.ActivitySummary
import java.time.YearMonth

/** Builds the visible Activities list: search → chip → sort, grouped by month when the
 *  sort is date-based, plus a KPI roll-up of exactly what's shown. */
object ActivityCatalog {
    /** Chip order: the common movement types first, then whatever else turns up. */
    private val typeOrder = listOf("walk", "hike", "run", "cycle", "other")

    fun build(activities: List<ActivitySummary>, q: ActivityQuery): ActivityCatalogResult {
        val searched = activities.filter { q.matchesSearch(it) }

        // Chips reflect the searched set, not the chip-filtered set.
        val types = searched.groupingBy { RouteCatalog.typeKey(it.activityType) }.eachCount()
            .toList().sortedBy { (t, _) ->
                typeOrder.indexOf(t).let { if (it < 0) typeOrder.size else it }
            }

        val filtered = searched.filter { q.matchesType(it) }
        // A missing date compares as an empty string, which sorts after any dated row when
        // descending. The id tie-break keeps same-day order stable.
        val newest = compareByDescending<ActivitySummary> { it.date ?: "" }.thenByDescending { it.id }
        val sorted = when (q.sort) {
            ActivitySort.NEWEST -> filtered.sortedWith(newest)
            // The null check comes first, so undated rows also land at the bottom when
            // oldest-first.
            ActivitySort.OLDEST -> filtered.sortedWith(
                compareBy<ActivitySummary> { it.date == null }.thenBy { it.date ?: "" }.thenBy { it.id })
            // Rows with equal or missing values fall back to newest-first order.
            ActivitySort.LONGEST ->
                filtered.sortedWith(nullsLast({ it.distanceKm }, true).then(newest))
            ActivitySort.SHORTEST ->
                filtered.sortedWith(nullsLast({ it.distanceKm }, false).then(newest))
            ActivitySort.LONGEST_TIME ->
                filtered.sortedWith(nullsLast({ it.durationSec }, true).then(newest))
            ActivitySort.CLIMB ->
                filtered.sortedWith(nullsLast({ it.elevationGainM }, true).then(newest))
            ActivitySort.FASTEST ->
                filtered.sortedWith(nullsLast({ speedKmh(it) }, true).then(newest))
        }

        // Only date sorts keep each month's rows together, so other sorts list plain rows.
        val byDate = q.sort == ActivitySort.NEWEST || q.sort == ActivitySort.OLDEST
        val items: List<ActivityListItem> = if (byDate) byMonth(sorted) else sorted.map { ActivityListItem.Row(it) }

        // The distance sum covers only the shown rows, with a missing distance counted as zero.
        return ActivityCatalogResult(
            items = items,
            shown = sorted.size,
            total = activities.size,
            distanceKm = sorted.sumOf { it.distanceKm ?: 0.0 },
            types = types,
        )
    }

    /** Average speed in km/h from distance and duration; null without both or when the
     *  duration isn't positive. */
    fun speedKmh(a: ActivitySummary): Double? {
        val km = a.distanceKm ?: return null
        val sec = a.durationSec?.takeIf { it > 0.0 } ?: return null
        // For example, 10 km over 1800 s is 10 / 0.5 = 20 km/h.
        return km / (sec / 3600.0)
    }

    /** Insert a month header before the first row of each month. Rows with no date
     *  get no header. */
    private fun byMonth(sorted: List<ActivitySummary>): List<ActivityListItem> {
        val out = ArrayList<ActivityListItem>()
        var ym: YearMonth? = null
        val groups = sorted.groupBy { DayRange.localDay(it.date)?.let(YearMonth::from) }
        for (a in sorted) {
            val day = DayRange.localDay(a.date)
            val m = day?.let(YearMonth::from)
            // An undated row neither adds a header nor resets the current month.
            if (m != ym && m != null) {
                // Header counts and distance come from every row of that month, computed before
                // the loop runs.
                val g = groups[m].orEmpty()
                out += ActivityListItem.Month(m, g.size, g.sumOf { it.distanceKm ?: 0.0 })
                ym = m
            }
            out += ActivityListItem.Row(a)
        }
        return out
    }

    /** Comparator that ranks non-null values first and pushes nulls to the bottom in
     *  either direction, so missing metrics never float to the top of a ranked list. */
    private fun nullsLast(key: (ActivitySummary) -> Double?, desc: Boolean): Comparator<ActivitySummary> =
        Comparator { x, y ->
            val vx = key(x)
            val vy = key(y)
            when {
                vx == null && vy == null -> 0
                vx == null -> 1
                vy == null -> -1
                desc -> vy.compareTo(vx)
                else -> vx.compareTo(vy)
            }
        }
}
