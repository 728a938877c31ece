/*
 * Draws one numeric series as a stroked line scaled to the view, breaking the line at null
 * samples. setSeries stores the list and styles the shared paint, then invalidates, and onDraw
 * rebuilds the segment paths from that state on every draw.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

/** Minimal line chart for one sensor series. Values may contain `null` gaps; the line breaks
 * there instead of interpolating across missing samples. */
class SensorChartView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : View(context, attrs) {

    private var values: List<Double?> = emptyList()
    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4f
        strokeJoin = Paint.Join.ROUND
    }

    fun setSeries(series: List<Double?>, colour: Int, dashed: Boolean) {
        values = series
        linePaint.color = colour
        linePaint.pathEffect = if (dashed) DashPathEffect(floatArrayOf(16f, 8f), 0f) else null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val known = values.filterNotNull()
        if (known.size < 2 || width == 0 || height == 0) return
        val min = known.min()
        val max = known.max()
        // A flat series would otherwise divide by zero; with a span of 1, every point lands on the
        // bottom padded edge.
        val span = (max - min).coerceAtLeast(1.0)
        // The spacing counts nulls too, so each sample keeps its index position: 4 values on a 300
        // px width put x at 0, 100, 200 and 300.
        val stepX = width.toFloat() / (values.size - 1)
        val padY = height * 0.12f
        val usable = height - 2 * padY

        var path = Path()
        var drawing = false
        for ((i, v) in values.withIndex()) {
            if (v == null) {
                // A segment made of only one point holds just a moveTo, so drawing it leaves no
                // visible mark.
                if (drawing) canvas.drawPath(path, linePaint)
                path = Path()
                drawing = false
                continue
            }
            val x = i * stepX
            val y = (usable * (1 - (v - min) / span)).toFloat() + padY
            if (drawing) path.lineTo(x, y) else path.moveTo(x, y)
            drawing = true
        }
        if (drawing) canvas.drawPath(path, linePaint)
    }
}
