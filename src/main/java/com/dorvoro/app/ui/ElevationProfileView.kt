/*
 * Draws an elevation profile. setElevations stores the samples and invalidates the view, and
 * onDraw scales them between the lowest and highest sample: a filled area under a line, left to
 * right in sample order, with the lowest and highest heights written in the top and bottom left.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View
import androidx.core.content.ContextCompat
import com.dorvoro.app.R
import kotlin.math.roundToInt

/** An elevation profile of a track, from its height samples in metres. */
class ElevationProfileView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val dp = resources.displayMetrics.density
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2 * dp
        color = ContextCompat.getColor(context, R.color.accent)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.accent_soft)
    }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_muted)
        textSize = 11 * dp
    }
    private val path = Path()

    private var elevations: List<Double> = emptyList()

    /** Sets the height samples, in metres and track order, and redraws. */
    fun setElevations(elevations: List<Double>) {
        this.elevations = elevations
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        // The width is whatever the parent offers; the preferred height is 96dp.
        setMeasuredDimension(width, resolveSize((96 * dp).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // A line needs two samples.
        if (elevations.size < 2 || width == 0 || height == 0) return
        val low = elevations.min()
        val high = elevations.max()
        // A flat track still gets a span, so it draws as a line across the middle.
        val span = (high - low).takeIf { it > 0.0 } ?: 1.0
        val top = label.textSize + 4 * dp
        val bottom = height - label.textSize - 4 * dp
        val step = width.toFloat() / (elevations.size - 1)
        fun y(e: Double): Float =
            if (high == low) (top + bottom) / 2 else (bottom - (e - low) / span * (bottom - top)).toFloat()

        path.reset()
        elevations.forEachIndexed { i, e ->
            if (i == 0) path.moveTo(0f, y(e)) else path.lineTo(i * step, y(e))
        }
        // The area closes along the bottom edge of the view.
        val area = Path(path).apply {
            lineTo(width.toFloat(), height.toFloat())
            lineTo(0f, height.toFloat())
            close()
        }
        canvas.drawPath(area, fill)
        canvas.drawPath(path, line)
        canvas.drawText("${high.roundToInt()} m", 4 * dp, label.textSize, label)
        canvas.drawText("${low.roundToInt()} m", 4 * dp, height - 4 * dp, label)
    }
}
