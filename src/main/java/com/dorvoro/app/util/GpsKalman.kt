package com.dorvoro.app.util

/**
 * Smooths a stream of GPS fixes with a one-state Kalman filter per axis.
 *
 * The estimate's variance (m²) grows with the time since the last fix times the expected speed,
 * so a moving walker's estimate follows new fixes readily; each fix's reported accuracy sets how
 * much it is trusted against the current estimate.
 */
class GpsKalman {

    /** A smoothed position. */
    data class Fix(val lat: Double, val lng: Double)

    private var lat = 0.0
    private var lng = 0.0
    private var lastMs = 0L
    // Negative until the first fix after construction or [reset].
    private var variance = -1.0

    /** Forgets the estimate; the next fix is taken as it is. */
    fun reset() {
        variance = -1.0
    }

    fun process(lat: Double, lng: Double, accuracy: Float, timestampMs: Long, speedEstimateMs: Double): Fix {
        val acc = accuracy.toDouble().coerceAtLeast(MIN_ACCURACY_M)
        if (variance < 0) {
            this.lat = lat
            this.lng = lng
            lastMs = timestampMs
            variance = acc * acc
            return Fix(lat, lng)
        }
        val dtMs = timestampMs - lastMs
        if (dtMs > 0) {
            // Uncertainty grows by speed² per second of elapsed time.
            variance += dtMs * speedEstimateMs * speedEstimateMs / 1000.0
            lastMs = timestampMs
        }
        val gain = variance / (variance + acc * acc)
        this.lat += gain * (lat - this.lat)
        this.lng += gain * (lng - this.lng)
        variance *= (1 - gain)
        return Fix(this.lat, this.lng)
    }

    private companion object {
        const val MIN_ACCURACY_M = 1.0
    }
}
