package com.dorvoro.app.ui

/** Sort orders of the activity list, in the order the sort dialog offers them. */
enum class ActivitySort {
    NEWEST,
    OLDEST,
    LONGEST,
    SHORTEST,
    LONGEST_TIME,
    CLIMB,
    FASTEST,
}
