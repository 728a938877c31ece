package com.dorvoro.app.data

/** A stats period; [wire] is its value in requests. */
enum class StatsPeriod(
    val wire: String,
) {
    /**
     * Each wire value is sent in requests and names the cache file, so renaming one orphans that
     * period's cached reports.
     */
    WEEK("week"),
    MONTH("month"),
    YEAR("year"),
    ALL("all"),
}
