package com.dorvoro.app.ui

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.dorvoro.app.R
import com.dorvoro.app.util.SessionStats

/**
 * Renders per-split rows into a host layout.
 */
object SplitRows {

    /**
     * Fill [host] with one row per split, showing pace when [asPace] and speed otherwise.
     *
     * If the host already has the same number of rows they are updated in place;
     * otherwise the rows are rebuilt.
     */
    internal fun render(
        host: LinearLayout,
        empty: TextView?,
        splits: List<SessionStats.Split>,
        partialLabel: Int,
        asPace: Boolean,
    ) {
        val ctx = host.context
        empty?.visibility = if (splits.isEmpty()) View.VISIBLE else View.GONE

        // Rows are reused when the count matches, so repeated updates don't re-inflate. Zero
        // splits clears any old rows. Zero splits on an empty host does nothing.
        if (host.childCount != splits.size) {
            host.removeAllViews()
            val inflater = LayoutInflater.from(ctx)
            repeat(splits.size) {
                host.addView(inflater.inflate(R.layout.item_split_row, host, false))
            }
        }

        splits.forEachIndexed { i, s ->
            val row = host.getChildAt(i)
            row.findViewById<TextView>(R.id.split_label).text = if (s.partial)
                ctx.getString(partialLabel, s.distanceKm)
            else
                ctx.getString(R.string.session_split_full, s.number)
            row.findViewById<TextView>(R.id.split_time).text = SessionStats.formatDuration(s.seconds)
            // Split distance is in km but the helpers take metres. A 0.42 km partial split becomes
            // 420.0 m.
            val f = paceFigure(ctx, asPace, s.distanceKm * 1000, s.seconds)
            row.findViewById<TextView>(R.id.split_pace).text = when {
                // The no-figure placeholder is matched by its text and shown as blank, so a row
                // never reads as a pace or speed of that placeholder.
                f == ctx.getString(R.string.track_no_figure) -> ""
                asPace && !s.partial -> ""   // a full split's time already reads as its pace
                asPace -> ctx.getString(R.string.session_split_pace, f)
                else -> ctx.getString(R.string.session_split_speed, f)
            }
        }
    }

    /**
     * Pace or average speed for the given distance and time, or the no-figure
     * placeholder when it can't be worked out.
     */
    fun paceFigure(ctx: Context, asPace: Boolean, distanceM: Double, seconds: Long): String {
        val figure = if (asPace) {
            SessionStats.paceSecondsPerKm(distanceM, seconds)?.let(SessionStats::formatPace)
        } else {
            SessionStats.speedKmh(distanceM, seconds)?.let { ctx.getString(R.string.track_speed_value, it) }
        }
        // Either helper returning null, because the figure can't be worked out, gives the
        // placeholder.
        return figure ?: ctx.getString(R.string.track_no_figure)
    }
}
