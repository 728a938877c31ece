package com.dorvoro.app.util

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** The smoother behind every recorded track point (S16) and the live position (M13). */
class GpsKalmanTest {

    /** Latitude reached after a 0.001° jump, given the jump's accuracy and the time since the first fix. */
    private fun afterJump(accuracy: Float, afterMs: Long): Double {
        val kalman = GpsKalman()
        kalman.process(0.0, 0.0, 10f, 0L, 1.5)
        return kalman.process(0.001, 0.0, accuracy, afterMs, 1.5).lat
    }

    @Test
    fun trustsPreciseAndLateFixesMoreThanVagueOrEarlyOnes() {
        val precise = afterJump(5f, 2_000)
        val vague = afterJump(50f, 2_000)
        val late = afterJump(5f, 600_000)
        assertTrue("precise fix pulls most of the way: $precise", precise in 0.0006..0.001)
        assertTrue("vague fix barely moves the estimate: $vague", vague > 0 && vague < 0.0001)
        assertTrue("time since the last fix widens the estimate: $late", late > precise && late > 0.00095)
    }

    @Test
    fun resetTakesTheNextFixAsItIs() {
        val kalman = GpsKalman()
        kalman.process(10.0, 20.0, 5f, 0L, 1.5)
        kalman.process(10.001, 20.001, 5f, 2_000L, 1.5)
        kalman.reset()
        val fix = kalman.process(11.0, 21.0, 30f, 3_000L, 1.5)
        assertEquals(11.0, fix.lat, 0.0)
        assertEquals(21.0, fix.lng, 0.0)
    }
}
