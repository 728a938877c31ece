package com.dorvoro.app.ui

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The stats chart's scale, stacking and tap targets, the calendar strip, and the figures' wording (T1). */
class StatsChartsTest {

    @Test
    fun volumeChartScalesStacksAndFindsColumns() {
        assertEquals(listOf(1.0, 0.4, 20.0, 60.0, 1000.0), listOf(0.0, 0.3, 12.5, 51.0, 1000.0).map(StatsCharts::niceMax))

        // Walk 10 and run 30 of a 40 km scale on a 160 px plot: the run sits on the walk, 2 px apart,
        // and the column's top is where the total puts it.
        val segments = StatsCharts.stack(listOf(10.0, 0.0, 30.0, 0.0), max = 40.0, baseline = 200f, inner = 160f, gap = 2f)
        assertEquals(listOf(160f to 200f, null, 40f to 158f, null), segments)

        val columns = StatsCharts.columns(width = 130, n = 4, padLeft = 10f, padRight = 0f, maxBar = 16f)
        assertEquals(47f, columns.barLeft(1))
        assertEquals(listOf(null, 0, 3, null), listOf(5f, 10f, 129f, 131f).map { columns.indexAt(it, 4) })
        assertEquals(3, StatsCharts.labelStep(slot = 10f, minWidth = 25f))
        assertNull(StatsCharts.biggest(listOf(0.0, 0.0)))
    }

    @Test
    fun calendarStripStartsOnMondayAndRampsByActiveDays() {
        // 15 May 2024 is a Wednesday: its week starts on the 13th, sixteen weeks after 22 January.
        assertEquals(LocalDate.of(2024, 1, 22), StatsCharts.stripStart(LocalDate.of(2024, 5, 15), 17))
        val thresholds = StatsCharts.rampThresholds(listOf(5.0, 1.0, 3.0, 2.0, 4.0))
        assertEquals(
            listOf(0, 1, 3, 5, 1),
            listOf(
                StatsCharts.rampLevel(9.0, active = false, thresholds = thresholds),
                StatsCharts.rampLevel(1.0, active = true, thresholds = thresholds),
                StatsCharts.rampLevel(3.0, active = true, thresholds = thresholds),
                StatsCharts.rampLevel(5.0, active = true, thresholds = thresholds),
                StatsCharts.rampLevel(0.5, active = true, thresholds = StatsCharts.rampThresholds(emptyList())),
            ),
        )
    }

    @Test
    fun figuresCarryTheirSignUnitAndSport() {
        assertEquals(listOf("+12%", "−5%", "0%"), listOf(12, -5, 0).map(StatsFormat::delta))
        assertEquals("1:02:05", StatsFormat.record(3725.0, "s"))
        assertEquals("5:00 /km", StatsFormat.record(300.0, "s/km"))
        assertEquals("5:00 /km", StatsFormat.effortSpeed(StatsSport.RUN, 5000.0, 1500.0))
        assertNull(StatsFormat.effortSpeed(StatsSport.WALK, 0.0, 100.0))
        assertEquals(listOf(StatsSport.WALK, StatsSport.CYCLE, StatsSport.OTHER), listOf("Hike", "cycle", null).map(StatsSport::ofType))
    }
}
