package com.dorvoro.app.ui

import com.dorvoro.app.database.ActivitySummary

import java.time.YearMonth

/** An entry in the activity list: a month heading carrying that month's totals,
 *  or an activity. */
sealed interface ActivityListItem {
    /**
     * The month totals are part of equality, so a changed total counts as changed content.
     */
    data class Month(val month: YearMonth, val count: Int, val distanceKm: Double) : ActivityListItem
    data class Row(val activity: ActivitySummary) : ActivityListItem
}
