package com.dorvoro.app.util

/**
 * What the sheet holds, one at a time: the browse list, or something shown in its place.
 */
internal enum class SheetOccupant {
    /**
     * BROWSE is the only occupant that leaves the list in place.
     */
    BROWSE, SESSION, ROUTE, ACTIVITY;

    /** Whether this occupant takes the browse list's place in the sheet. */
    val replacesTheList: Boolean get() = this != BROWSE

    /**
     * Only one occupant is chosen even when several states are true at once.
     */
    companion object {
        /**
         * The occupant for the current state: tracking wins over a route, a route over an
         * activity, and with none of them the list is shown.
         */
        fun of(tracking: Boolean, route: Boolean, activity: Boolean): SheetOccupant =
            if (tracking) SESSION
            else if (route) ROUTE
            else if (activity) ACTIVITY
            else BROWSE
    }
}
