package com.dorvoro.app.util

/** Reads and writes a stored route id. */
interface FollowStore {
    /**
     * Returns a plain Long, so this contract has no null case.
     */
    fun read(): Long
    fun write(routeId: Long)
}
