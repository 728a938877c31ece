/*
 * Draws a rounded horizontal meter. setParts stores the track colour, the segments and the marker,
 * then invalidates the view so onDraw repaints. onDraw clips to a rounded rectangle, lays the
 * segments out from left to right with a 2dp gap, and fills what remains with the track colour. It
 * then restores the clip and draws the marker, so the marker can reach above and below the bar.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dorvoro.app.R
import kotlin.ranges.coerceAtMost
import kotlin.ranges.coerceIn

/**
 * Horizontal bar drawn as coloured segments of given fractions inside a
 * rounded track, with an optional marker.
 */
class MeterBarView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val gap = 2 * dp
    private val barHeight = 10 * dp
    private val track = Paint(Paint.ANTI_ALIAS_FLAG)
    private val partPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val markerPaint = Paint().apply { color = ContextCompat.getColor(context, R.color.text) }
    private val clip = Path()
    private val rect = RectF()

    private var parts: List<Pair<Double, Int>> = emptyList()
    private var marker: Double? = null

    /** Sets the track colour, the (fraction, colour) segments and the
     *  optional marker position as a fraction of the width. */
    fun setParts(trackColor: Int, parts: List<Pair<Double, Int>>, marker: Double? = null) {
        track.color = trackColor
        this.parts = parts
        this.marker = marker
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The width is whatever the parent offers. The preferred height leaves 4dp above and below
        // the 10dp bar, and the marker uses that room.
        val height = resolveSize((barHeight + 8 * dp).toInt(), heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val top = 4 * dp
        rect.set(0f, top, width.toFloat(), top + barHeight)
        val r = barHeight / 2
        // Clip the segments to the rounded bar.
        canvas.save()
        clip.reset()
        clip.addRoundRect(rect, r, r, Path.Direction.CW)
        canvas.clipPath(clip)
        var left = 0f
        for ((fraction, color) in parts) {
            // Each segment takes its fraction of the full width, not of the space left. With width
            // 200, 1 dp per pixel and parts 0.25 and 0.5, the segments cover 0–50 and 52–152, and
            // the track fills 154–200.
            val w = (fraction.coerceIn(0.0, 1.0) * width).toFloat()
            // Segments of zero or negative fraction are skipped before the gap is added, so they
            // leave no blank space.
            if (w <= 0f) continue
            partPaint.color = color
            canvas.drawRect(left, top, (left + w).coerceAtMost(width.toFloat()), top + barHeight, partPaint)
            left += w + gap
        }
        if (left < width) canvas.drawRect(left, top, width.toFloat(), top + barHeight, track)
        canvas.restore()
        // Keep the marker fully inside the view.
        marker?.let { value ->
            val m = (value.coerceIn(0.0, 1.0) * width).toFloat().coerceIn(dp, width - dp)
            canvas.drawRect(m - dp, 0f, m + dp, top + barHeight + 4 * dp, markerPaint)
        }
    }
}
