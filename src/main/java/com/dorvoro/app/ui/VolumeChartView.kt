package com.dorvoro.app.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.Bundle
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.accessibility.AccessibilityNodeInfoCompat
import androidx.customview.widget.ExploreByTouchHelper
import com.dorvoro.app.R
import kotlin.math.max
import kotlin.math.min

/**
 * Stacked volume bar chart. One bar per column with segments stacked in sport order
 * (walking, cycling, running, other); y-axis gridlines, an adaptive-density x-axis and
 * a total callout over the largest column. The geometry lives in [StatsCharts]; this
 * view only paints it.
 *
 * Tapping a bar (or, with a screen reader, activating its virtual node) pops a
 * [PopupWindow] tooltip with the sport breakdown then the total. The window draws
 * outside the view's bounds, positioned over the tapped bar. One selection at a time;
 * re-tapping switches.
 *
 * Accessibility: an ExploreByTouchHelper exposes one focusable node per column with a
 * spoken summary.
 */
class VolumeChartView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : View(context, attrs) {

    data class Column(val short: String, val long: String, val values: List<Double>) {
        val total get() = values.sum()
    }

    private var columns: List<Column> = emptyList()
    private var sportLabels: List<String> = emptyList()
    private var format: (Double) -> String = { it.toString() }
    private var popup: PopupWindow? = null

    private val dp = resources.displayMetrics.density
    private val padLeft = 30 * dp
    private val padRight = 4 * dp
    private val padTop = 18 * dp
    private val padBottom = 22 * dp
    private val maxBar = 16 * dp
    private val gap = 2 * dp
    private val radius = 3 * dp
    private val sportPaints = listOf(
        R.color.chart_walk, R.color.chart_cycle, R.color.chart_run, R.color.chart_other,
    ).map { Paint(Paint.ANTI_ALIAS_FLAG).apply { color = ContextCompat.getColor(context, it) } }
    private val gridPaint = Paint().apply {
        color = ContextCompat.getColor(context, R.color.chart_grid)
        strokeWidth = dp
    }
    private val axisPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text_muted)
        textSize = sp(10f)
    }
    private val totalPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = ContextCompat.getColor(context, R.color.text)
        textSize = sp(10.5f)
        isFakeBoldText = true
        textAlign = Paint.Align.CENTER
    }
    private val path = Path()
    private val rect = RectF()

    private fun sp(v: Float) =
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, v, resources.displayMetrics)

    private val touch = Helper()

    init {
        ViewCompat.setAccessibilityDelegate(this, touch)
        // Clickable makes super.onTouchEvent consume ACTION_DOWN, which is what lets the later
        // ACTION_UP reach this view.
        isClickable = true
    }

    fun setData(columns: List<Column>, sportLabels: List<String>, format: (Double) -> String) {
        this.columns = columns
        this.sportLabels = sportLabels
        this.format = format
        popup?.dismiss() // a selection from before doesn't survive fresh data
        // The virtual node tree is rebuilt because the column count may have changed.
        touch.invalidateRoot()
        requestLayout()
        invalidate()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val w = MeasureSpec.getSize(widthMeasureSpec)
        // The view takes whatever width it is given. The height defaults to 170dp unless the
        // parent constrains it.
        setMeasuredDimension(w, resolveSize((170 * dp).toInt(), heightMeasureSpec))
    }

    private fun layout() = StatsCharts.columns(width, columns.size, padLeft, padRight, maxBar)

    private fun scaleMax() = StatsCharts.niceMax(columns.maxOfOrNull { it.total } ?: 0.0)

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // With no columns there is nothing to draw. Returning here also keeps maxOf below from
        // running on an empty list.
        if (columns.isEmpty() || width == 0) return
        val baseline = height - padBottom
        val inner = baseline - padTop
        val max = scaleMax()

        // y-axis gridlines + labels (right-aligned in the reserved gutter).
        axisPaint.textAlign = Paint.Align.RIGHT
        for (tick in StatsCharts.ticks(max)) {
            // This maps a value to pixels above the baseline. With max 40, tick 20 and inner 130,
            // the line sits 65px up.
            val y = baseline - (tick / max * inner).toFloat()
            canvas.drawLine(padLeft, y, width - padRight, y, gridPaint)
            // The 4dp drop roughly centres the label text on its gridline.
            canvas.drawText(StatsCharts.tickLabel(tick), padLeft - 5 * dp, y + 4 * dp, axisPaint)
        }

        // bars + adaptive-density x-labels + the total callout.
        val cols = layout()
        val slot = cols.slot
        val textWidth = columns.maxOf { axisPaint.measureText(it.short) }
        // The 4dp is the minimum spacing between neighbouring labels.
        val step = StatsCharts.labelStep(slot, textWidth + 4 * dp)
        val biggest = StatsCharts.biggest(columns.map { it.total })
        axisPaint.textAlign = Paint.Align.CENTER
        columns.forEachIndexed { i, col ->
            val left = cols.barLeft(i)
            val segs = StatsCharts.stack(col.values, max, baseline, inner, gap)
            // Only the topmost drawn segment gets the rounded cap.
            val top = segs.indexOfLast { it != null }
            segs.forEachIndexed { s, seg ->
                if (seg == null) return@forEachIndexed
                rect.set(left, seg.first, left + cols.bar, seg.second)
                if (s == top) canvas.drawPath(roundedTop(rect), sportPaints[s])
                else canvas.drawRect(rect, sportPaints[s])
            }
            // Labels go on column 0 and then on every step-th column.
            if (i % step == 0) {
                canvas.drawText(col.short, left + cols.bar / 2f, height - 7 * dp, axisPaint)
            }
            if (i == biggest) {
                // The total label sits 5dp above the top of the stacked column.
                val y = baseline - (col.total / max * inner).toFloat()
                canvas.drawText(format(col.total), left + cols.bar / 2f, y - 5 * dp, totalPaint)
            }
        }
    }

    /** Caps only the top two corners. */
    private fun roundedTop(r: RectF): Path {
        // Clamped to half the bar width and to its full height so the corner arcs never overlap. A
        // bar 2dp tall gets a 2dp radius instead of 3dp.
        val rr = min(radius, min(r.width() / 2f, r.height()))
        path.reset()
        // The radii are x,y pairs for top-left, top-right, bottom-right and bottom-left. The zeros
        // keep the bottom square so the cap sits flush on the segment below.
        path.addRoundRect(
            r,
            floatArrayOf(rr, rr, rr, rr, 0f, 0f, 0f, 0f),
            Path.Direction.CW,
        )
        return path
    }

    // ─── Tap selection (PopupWindow) ────────────────────────────────────────────────

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            // The selection happens on release. A tap outside every column gets no index and shows
            // nothing.
            layout().indexAt(event.x, columns.size)?.let(::show)
        }
        // This always defers to super, so normal click handling and feedback still run.
        return super.onTouchEvent(event)
    }

    // Let the accessibility helper see hover events (view-level clicks alone wouldn't
    // reach the virtual nodes for TalkBack's explore mode).
    override fun dispatchHoverEvent(event: MotionEvent) = touch.dispatchHoverEvent(event) || super.dispatchHoverEvent(event)

    override fun onDetachedFromWindow() {
        // The popup is dismissed here so it does not outlive the window this view was attached to.
        popup?.dismiss()
        super.onDetachedFromWindow()
    }

    // Spoken/tooltip summary for a column: long label then the sport breakdown then the
    // total — the same lines whether spoken or shown.
    fun describe(i: Int): String {
        val col = columns[i]
        val lines = listOf(col.long) +
            col.values.mapIndexedNotNull { s, v ->
                if (v > 0) "${sportLabels[s]} ${format(v)}" else null
            } + context.getString(R.string.stats_total_value, format(col.total))
        return lines.joinToString("\n")
    }

    private fun show(i: Int) {
        // Any open card is dismissed first, so at most one tooltip is ever shown.
        popup?.dismiss()
        val card = TextView(context).apply {
            text = describe(i)
            setTextColor(ContextCompat.getColor(context, R.color.white))
            textSize = 12.5f
            setBackgroundResource(R.drawable.bg_stats_popup)
            setPadding((10 * dp).toInt(), (7 * dp).toInt(), (10 * dp).toInt(), (7 * dp).toInt())
        }
        // The card has not been laid out yet, so it is measured here to get the width and height
        // used for positioning.
        card.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED)
        val cols = layout()
        val barCenter = cols.barLeft(i) + cols.bar / 2f
        // This keeps the card horizontally inside the view. The max(…, 0) keeps the range valid
        // when the card is wider than the view. For example, with width 300, a 120px card and
        // barCenter 20, the offset is 20 - 60 = -40, clamped to 0.
        val offsetX = (barCenter - card.measuredWidth / 2)
            .coerceIn(0f, max(width - card.measuredWidth, 0).toFloat())
        popup = PopupWindow(card, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false).apply {
            isOutsideTouchable = true
            elevation = 6 * dp
            // Placed in window coordinates over the bar, vertically centred on this
            // view's top edge so it can draw outside the view's bounds.
            val xy = IntArray(2)
            this@VolumeChartView.getLocationInWindow(xy)
            // The y position is half the card height above this view's top edge in window
            // coordinates.
            showAtLocation(this@VolumeChartView, Gravity.NO_GRAVITY, xy[0] + offsetX.toInt(), xy[1] - card.measuredHeight / 2)
        }
    }

    // ─── One focusable node per column ──────────────────────────────────────────────

    private inner class Helper : ExploreByTouchHelper(this@VolumeChartView) {
        override fun getVirtualViewAt(x: Float, y: Float): Int =
            layout().indexAt(x, columns.size) ?: INVALID_ID

        override fun getVisibleVirtualViews(ids: MutableList<Int>) {
            for (i in columns.indices) ids.add(i)
        }

        override fun onPopulateNodeForVirtualView(id: Int, node: AccessibilityNodeInfoCompat) {
            // ExploreByTouchHelper requires every node to have bounds and a description. The empty
            // values meet that requirement for ids that no longer exist.
            if (id !in columns.indices) {
                node.contentDescription = ""
                node.setBoundsInParent(Rect())
                return
            }
            val cols = layout()
            // The newlines become commas so the summary reads as one spoken line.
            node.contentDescription = describe(id).replace("\n", ", ")
            node.addAction(AccessibilityNodeInfoCompat.ACTION_CLICK)
            // Bounds cover the whole slot (bar + gap) so a touch exploring
            // between the bars still lands on a column.
            node.setBoundsInParent(Rect(
                (cols.left + id * cols.slot).toInt(), padTop.toInt(),
                (cols.left + (id + 1) * cols.slot).toInt(), (height - padBottom).toInt(),
            ))
        }

        override fun onPerformActionForVirtualView(id: Int, action: Int, arguments: Bundle?): Boolean {
            // Only a click on an existing column is handled. Anything else returns false so it is
            // reported as not performed.
            if (action != AccessibilityNodeInfoCompat.ACTION_CLICK || id !in columns.indices) return false
            show(id)
            return true
        }
    }
}
