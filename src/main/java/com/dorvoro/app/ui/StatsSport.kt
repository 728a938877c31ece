package com.dorvoro.app.ui

/**
 * The sports the stats report splits figures by, in chart, colour, legend and table order.
 * [wire] is the sport's key in the report's `by_sport` maps and `records_by_sport` groups.
 */
enum class StatsSport(val wire: String) {
    WALK("walk"),
    CYCLE("cycle"),
    RUN("run"),
    OTHER("other");

    companion object {
        /** The sport an activity type or a sport key belongs to; hikes count as walking, anything unknown as other. */
        fun ofType(type: String?): StatsSport = when (type?.lowercase()) {
            "walk", "hike" -> WALK
            "cycle" -> CYCLE
            "run" -> RUN
            else -> OTHER
        }
    }
}
