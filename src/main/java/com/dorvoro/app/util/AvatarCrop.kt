package com.dorvoro.app.util

import kotlin.math.roundToInt

/**
 * Pan/zoom crop geometry for the avatar cropper, as pure math so it can be tested
 * off-device.
 *
 * The square crop is a fixed window over the photo: the image is drawn at
 * `base × zoom` in screen space and the visible square is the `view` px window at
 * the origin, so the crop rectangle is that window mapped back into image pixels.
 * Gestures never reposition the window — only the image — which is what makes every
 * resulting crop square by construction.
 */
class AvatarCrop(
    val width: Int,
    val height: Int,
    /** The on-screen side of the crop window, in px. */
    val view: Float,
) {
    /** Zoom ceiling: up to 8×, but never so far that the crop side drops below 64 image px. */
    val maxZoom: Float = maxOf(1f, minOf(8f, minOf(width, height) / 64f))

    /** Baseline scale that makes the shorter image side exactly fill the window. */
    private val base: Float = view / minOf(width, height)

    var zoom: Float = 1f
        private set
    var x: Float = 0f
        private set
    var y: Float = 0f
        private set

    init {
        reset()
    }

    /** The draw scale: the baseline scale times the user's zoom. */
    val scale: Float get() = base * zoom

    /** Centre the photo with the shorter side exactly filling the window. */
    fun reset() {
        zoom = 1f
        x = (view - width * base) / 2f
        y = (view - height * base) / 2f
    }

    fun pan(dx: Float, dy: Float) {
        x += dx
        y += dy
        clamp()
    }

    /** Zoom to [target], keeping the image point under ([px], [py]) fixed. */
    fun zoomTo(target: Float, px: Float = view / 2, py: Float = view / 2) {
        val z = target.coerceIn(1f, maxZoom)
        val k = z / zoom
        x = px - (px - x) * k
        y = py - (py - y) * k
        zoom = z
        clamp()
    }

    /** The square crop rectangle in image pixels — always square by construction. */
    fun crop(): Square {
        val size = (view / scale).roundToInt().coerceIn(1, minOf(width, height))
        return Square(
            x = (-x / scale).roundToInt().coerceIn(0, width - size),
            y = (-y / scale).roundToInt().coerceIn(0, height - size),
            size = size,
        )
    }

    /** Keep the image covering the window: no empty edges. */
    private fun clamp() {
        x = x.coerceIn(minOf(view - width * scale, 0f), 0f)
        y = y.coerceIn(minOf(view - height * scale, 0f), 0f)
    }

    data class Square(val x: Int, val y: Int, val size: Int)
}
