package com.dorvoro.app.data

/**
 * How long a background polling loop waits before its next check, given how long
 * nothing has changed. The longer the quiet, the rarer the check, up to a fixed last rung.
 */
object PollBackoff {
    /**
     * `(idle threshold, delay)` - the last step whose threshold the idle time has
     * reached wins: one minute until two minutes of quiet, then two minutes, then five
     * after ten minutes, then fifteen after half an hour.
     */
    private val STEPS: List<Pair<Long, Long>> = listOf(
        0L to 60_000L,
        120_000L to 120_000L,
        600_000L to 300_000L,
        1_800_000L to 900_000L,
    )

    /**
     * The delay for [idleMs] milliseconds of no change. Zero idle time (a change this
     * instant) yields the base minute.
     */
    fun delayFor(idleMs: Long): Long = STEPS.last { idleMs >= it.first }.second
}
