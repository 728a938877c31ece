// Stands in for the Dorvoro server's stats report (GET /api/stats): a week, month, year or all
// time of the user's activities in their time zone, with the comparison, per-sport series,
// calendar, streaks, records and route walk counts.
package com.dorvoro.stub

import com.dorvoro.app.api.StatsBestEffortDto
import com.dorvoro.app.api.StatsBiggestWeekDto
import com.dorvoro.app.api.StatsBucketDto
import com.dorvoro.app.api.StatsCalendarDayDto
import com.dorvoro.app.api.StatsCalendarDto
import com.dorvoro.app.api.StatsChangeDto
import com.dorvoro.app.api.StatsComparisonDto
import com.dorvoro.app.api.StatsMeasuresDto
import com.dorvoro.app.api.StatsRangeDto
import com.dorvoro.app.api.StatsRecordActivityDto
import com.dorvoro.app.api.StatsRecordDto
import com.dorvoro.app.api.StatsRecordsDto
import com.dorvoro.app.api.StatsReportDto
import com.dorvoro.app.api.StatsRoutesDto
import com.dorvoro.app.api.StatsSeriesDto
import com.dorvoro.app.api.StatsStreaksV2Dto
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters
import java.util.Locale
import kotlin.math.roundToInt

/** The calendar covers at least this many weeks up to the range's last day (the app's strip). */
private const val CALENDAR_WEEKS = 17L

/** Best-effort distances for runs: wire name to metres. */
private val EFFORTS = listOf("1k" to 1000.0, "5k" to 5000.0, "10k" to 10000.0, "half" to 21097.5, "marathon" to 42195.0)

fun Server.statsRoutes() {
    get("/api/stats") {
        val period = query("period") ?: "year"
        if (period !in setOf("week", "month", "year", "all")) throw ApiException(422, "invalid_period", "period is week, month, year or all")
        val offset = (query("offset")?.toIntOrNull() ?: 0).coerceAtLeast(0)
        val zone = query("tz")?.let { runCatching { ZoneId.of(it) }.getOrNull() ?: throw ApiException(422, "invalid_tz", "Unknown time zone $it") }
            ?: ZoneId.of("UTC")
        ok(store.content.stats(user.id, period, offset, zone, store.now))
    }
}

/** The sport a type counts under: walk (walks and hikes), cycle, run or other. */
fun sportOf(type: String?): String = when (type?.lowercase()) {
    "walk", "hike" -> "walk"
    "cycle" -> "cycle"
    "run" -> "run"
    else -> "other"
}

private class Done(val a: Activity, val day: LocalDate) {
    val km = a.figures.distanceKm
    val sec = a.figures.movingSec ?: 0.0
    val climb = a.figures.climbM ?: 0.0
    val sport = sportOf(a.type)
    val ref get() = StatsRecordActivityDto(a.id, a.title, day.toString(), a.type)
}

private fun monday(d: LocalDate) = d.with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))

private fun rangeOf(period: String, offset: Int, today: LocalDate, first: LocalDate?): Pair<LocalDate, LocalDate> = when (period) {
    "week" -> monday(today).minusWeeks(offset.toLong()).let { it to it.plusDays(6) }
    "month" -> today.withDayOfMonth(1).minusMonths(offset.toLong()).let { it to it.plusMonths(1).minusDays(1) }
    "year" -> today.withDayOfYear(1).minusYears(offset.toLong()).let { it to it.plusYears(1).minusDays(1) }
    else -> (first ?: today) to today
}

private fun labelOf(period: String, start: LocalDate): String = when (period) {
    "week" -> "the week of " + start.format(DateTimeFormatter.ofPattern("d MMM yyyy", Locale.ENGLISH))
    "month" -> start.format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
    "year" -> start.year.toString()
    else -> "all time"
}

private fun measures(list: List<Done>) = StatsMeasuresDto(
    rounded(list.sumOf { it.km }), rounded(list.sumOf { it.sec } / 3600), rounded(list.sumOf { it.climb }, 0),
    list.size, list.map { it.day }.distinct().size,
)

/** The stats report of [userId]'s activities for [period] ([offset] periods back), dated in [zone]. */
fun Content.stats(userId: Long, period: String, offset: Int, zone: ZoneId, now: Instant): StatsReportDto {
    val all = activities.values.filter { it.ownerId == userId && !it.isIgnored }
        .map { Done(it, LocalDate.ofInstant(it.startedAt, zone)) }.sortedBy { it.a.startedAt }
    val today = LocalDate.ofInstant(now, zone)
    val first = all.minOfOrNull { it.day }
    val (start, end) = rangeOf(period, offset, today, first)
    val until = minOf(end, today)
    fun within(from: LocalDate, to: LocalDate) = all.filter { !it.day.isBefore(from) && !it.day.isAfter(to) }
    val shown = within(start, until)
    val totals = measures(shown)

    val comparison = if (period == "all") null else {
        val (prevStart, prevEnd) = rangeOf(period, offset + 1, today, first)
        val prevUntil = minOf(prevEnd, prevStart.plusDays(ChronoUnit.DAYS.between(start, until)))
        val prev = measures(within(prevStart, prevUntil))
        fun change(cur: Double, old: Double) = if (old == 0.0) null else ((cur - old) / old * 100).roundToInt()
        StatsComparisonDto(
            labelOf(period, prevStart), prev,
            StatsChangeDto(
                change(totals.distanceKm, prev.distanceKm), change(totals.movingH, prev.movingH), change(totals.climbM, prev.climbM),
                change(totals.count.toDouble(), prev.count.toDouble()), change(totals.activeDays.toDouble(), prev.activeDays.toDouble()),
            ),
        )
    }

    val (unit, buckets) = when (period) {
        "week", "month" -> "day" to generateSequence(start) { it.plusDays(1) }.takeWhile { !it.isAfter(end) }
            .map { Triple(it.toString(), it, it) }.toList()
        "year" -> "month" to (0L until 12L).map { start.plusMonths(it) }
            .map { Triple(it.toString().take(7), it, it.plusMonths(1).minusDays(1)) }
        else -> "year" to (start.year..today.year).map { LocalDate.of(it, 1, 1) }
            .map { Triple(it.year.toString(), it, it.plusYears(1).minusDays(1)) }
    }
    val series = StatsSeriesDto(unit, buckets.map { (key, from, to) ->
        StatsBucketDto(key, from.toString(), within(from, to).groupBy { it.sport }.mapValues { measures(it.value) })
    })

    val calendarStart = minOf(start, monday(until).minusWeeks(CALENDAR_WEEKS - 1))
    val calendar = StatsCalendarDto(calendarStart.toString(), until.toString(), within(calendarStart, until).groupBy { it.day }
        .map { (day, list) -> StatsCalendarDayDto(day.toString(), rounded(list.sumOf { it.km }), list.size) })

    val history = all.filter { !it.day.isAfter(until) }
    val weeks = history.map { monday(it.day) }.toSortedSet()
    var current = monday(until).let { if (it !in weeks && !until.isBefore(today)) it.minusWeeks(1) else it }
    var currentWeeks = 0
    while (current in weeks) { currentWeeks++; current = current.minusWeeks(1) }
    val streaks = StatsStreaksV2Dto(currentWeeks, longestRun(weeks.toList(), 7), longestRun(history.map { it.day }.distinct(), 1))

    val mine = routes.values.filter { it.ownerId == userId }.map { walkFigures(it).status }
    return StatsReportDto(
        today = today.toString(),
        firstActivityDate = first?.toString(),
        range = StatsRangeDto(start.toString(), end.toString(), until.toString(), labelOf(period, start), !today.isBefore(start) && !today.isAfter(end)),
        totals = totals,
        comparison = comparison,
        series = series,
        calendar = calendar,
        streaks = streaks,
        records = records(shown),
        routes = StatsRoutesDto(mine.count { it == "walked" }, mine.count { it == "partly_walked" }, mine.count { it == "not_walked" }),
    )
}

/** The longest run of [days] (sorted, distinct) each [step] days after the one before. */
private fun longestRun(days: List<LocalDate>, step: Long): Int {
    var best = 0
    var run = 0
    days.forEachIndexed { i, d ->
        run = if (i > 0 && days[i - 1].plusDays(step) == d) run + 1 else 1
        best = maxOf(best, run)
    }
    return best
}

private fun records(list: List<Done>): StatsRecordsDto {
    fun speed(d: Done) = d.km / (d.sec / 3600)
    fun fastest(sport: String) = list.filter { it.sport == sport && it.km >= 1 && it.sec > 0 }.maxByOrNull(::speed)
    val biggestWeek = list.groupBy { monday(it.day) }.maxByOrNull { (_, l) -> l.sumOf { it.km } }
    return StatsRecordsDto(
        longestDistance = list.filter { it.km > 0 }.maxByOrNull { it.km }?.let { StatsRecordDto(rounded(it.km), "km", it.ref) },
        mostClimbing = list.filter { it.climb > 0 }.maxByOrNull { it.climb }?.let { StatsRecordDto(rounded(it.climb, 0), "m", it.ref) },
        longestTime = list.filter { it.sec > 0 }.maxByOrNull { it.sec }?.let { StatsRecordDto(rounded(it.sec, 0), "s", it.ref) },
        fastestWalk = fastest("walk")?.let { StatsRecordDto(rounded(speed(it), 1), "km/h", it.ref) },
        bestRunPace = fastest("run")?.let { StatsRecordDto(rounded(it.sec / it.km, 0), "s/km", it.ref) },
        fastestRide = fastest("cycle")?.let { StatsRecordDto(rounded(speed(it), 1), "km/h", it.ref) },
        biggestWeek = biggestWeek?.takeIf { (_, l) -> l.sumOf { it.km } > 0 }
            ?.let { (week, l) -> StatsBiggestWeekDto(rounded(l.sumOf { it.km }), week.toString(), l.size) },
        bestEfforts = EFFORTS.mapNotNull { (name, metres) ->
            list.filter { it.sport == "run" }.mapNotNull { d -> effort(d.a.samples, metres)?.let { d to it } }.minByOrNull { it.second }
                ?.let { (d, sec) -> StatsBestEffortDto("run", name, metres, sec, "s", d.ref) }
        },
    )
}

/** The shortest elapsed time (s) over any stretch of at least [metres] in timed [samples]; null when none is that long. */
private fun effort(samples: List<Sample>, metres: Double): Double? {
    val timed = samples.filter { it.time != null }
    if (timed.size < 2) return null
    val dist = DoubleArray(timed.size)
    for (i in 1 until timed.size) dist[i] = dist[i - 1] + Geo.metres(timed[i - 1], timed[i])
    var best: Double? = null
    var i = 0
    for (j in timed.indices) {
        while (i + 1 < j && dist[j] - dist[i + 1] >= metres) i++
        if (dist[j] - dist[i] >= metres) {
            val sec = (timed[j].time!!.toEpochMilli() - timed[i].time!!.toEpochMilli()) / 1000.0
            if (best == null || sec < best) best = sec
        }
    }
    return best
}
