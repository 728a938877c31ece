package com.dorvoro.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import androidx.core.content.ContextCompat
import com.dorvoro.app.R
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.format.TextStyle
import java.util.Locale

/**
 * A contribution-style strip: [WEEKS] columns (weeks, oldest left → newest right)
 * × 7 rows (Mon top → Sun bottom). Each filled cell shades one day by its
 * activity level from [R.color.chart_h0]..[R.color.chart_h5]; days after today render
 * as outlined cells. Day-of-week labels run down the left edge.
 */
class CalendarStripView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    /**
     * Seventeen columns of seven days each, so the strip spans 119 days starting at start.
     */
    companion object { const val WEEKS = 17 }

    /** The Monday of the left-most column. */
    private var start: LocalDate? = null
    private var today: LocalDate = LocalDate.MIN
    private var levels: Map<LocalDate, Int> = emptyMap()

    /**
     * Pixels per dp. Every size below is given in dp and multiplied by this.
     */
    private val dp = resources.displayMetrics.density
    private val labelWidth = 28 * dp
    private val gap = 2.5f * dp
    private val cellHeight = 11 * dp
    private val rowGap = 2 * dp

    /** Level 0 (no data) then levels 1..5. */
    private val ramp: List<Paint> = listOf(
        R.color.chart_h0, R.color.chart_h1, R.color.chart_h2,
        R.color.chart_h3, R.color.chart_h4, R.color.chart_h5,
    ).map { res -> Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, res) } }

    private val futurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.chart_grid)
        style = Paint.Style.STROKE
        strokeWidth = dp
    }

    private val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_muted)
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10f, resources.displayMetrics)
    }

    /**
     * Reused by every cell in onDraw, so drawing allocates no new rectangles.
     */
    private val rect = RectF()

    /** Set the data and repaint. [levels] maps a day to its 0..5 activity level. */
    fun setDays(start: LocalDate, today: LocalDate, levels: Map<LocalDate, Int>) {
        this.start = start
        this.today = today
        this.levels = levels
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Seven rows with six gaps between them, 7*11 + 6*2 = 89 dp. The +1 covers pixels lost
        // when toInt() truncates. The width is whatever the parent offers.
        val h = (7 * cellHeight + 6 * rowGap).toInt() + 1
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(h, heightMeasureSpec),
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val start = start ?: return
        // Cells share the width left after the label column and the 16 gaps. At density 1 and
        // width 400: (400 - 28 - 40) / 17 ≈ 19.5.
        val cellWidth = (width - labelWidth - gap * (WEEKS - 1)) / WEEKS
        // If the view is too narrow, nothing is drawn, labels included.
        if (cellWidth <= 0f) return

        // Day-of-week labels down the left edge: only Mon/Wed/Fri/Sun are labeled.
        val labeled = listOf(DayOfWeek.MONDAY, DayOfWeek.WEDNESDAY, DayOfWeek.FRIDAY, DayOfWeek.SUNDAY)
        for (dow in labeled) {
            val row = dow.value - 1            // Monday=1 → row 0
            // Text baseline sits 1.5 dp above the bottom of the row's cell.
            val y = row * (cellHeight + rowGap) + cellHeight - 1.5f * dp
            canvas.drawText(dow.getDisplayName(TextStyle.SHORT, Locale.getDefault()), 0f, y, labelPaint)
        }

        for (col in 0 until WEEKS) {
            for (row in 0 until 7) {
                // Rows line up with the Monday-first labels only when start is a Monday. For
                // example, column 2, row 3 is start + 17 days.
                val date = start.plusDays((col * 7 + row).toLong())
                val left = labelWidth + col * (cellWidth + gap)
                val top = row * (cellHeight + rowGap)
                rect.set(left, top, left + cellWidth, top + cellHeight)
                if (date.isAfter(today)) {
                    // The stroke is centered on the path, so a half-stroke inset keeps the outline
                    // inside the cell.
                    rect.inset(dp / 2f, dp / 2f)
                    canvas.drawRoundRect(rect, 2 * dp, 2 * dp, futurePaint)
                } else {
                    // Days with no entry use level 0. A level outside 0..5 has no ramp entry and
                    // throws.
                    canvas.drawRoundRect(rect, 2 * dp, 2 * dp, ramp[levels[date] ?: 0])
                }
            }
        }
    }
}
