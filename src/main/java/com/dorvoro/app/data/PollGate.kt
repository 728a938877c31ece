package com.dorvoro.app.data

/**
 * Holds the caller to at most one poll per [minIntervalMs] window.
 *
 * A pure time gate: it does not coalesce in-flight calls.
 */
class PollGate(
    private val minIntervalMs: Long,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private var last: Long? = null

    /**
     * @return true when the caller has waited out the window and should fetch.
     *   A granted call starts the window; one inside it is refused and starts none.
     *   [force] grants unconditionally.
     */
    @Synchronized
    fun tryAcquire(force: Boolean = false): Boolean {
        val now = clock()
        val previous = last
        // Only a gap from zero up to the interval refuses, so if the clock moves backwards the
        // call is granted.
        if (!force && previous != null && now - previous in 0 until minIntervalMs) return false
        // A forced grant also restarts the window.
        last = now
        return true
    }

    /** Forget the window, so the next ask is granted. */
    @Synchronized
    fun release() {
        last = null
    }
}
