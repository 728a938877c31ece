/*
 * Styles one badge TextView from a walk status in a single call to bind, setting its text,
 * background, text colour, content description and visibility together. A walked status shows the
 * walk count, a partly walked status shows the best coverage as a whole percent, and a not walked
 * status hides the view.
 */
package com.dorvoro.app.util

import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.dorvoro.app.R
import com.dorvoro.app.database.WalkStatus
import kotlin.math.roundToInt

/**
 * The same "walked" badge on week and on day. Shown for a walked or partly walked status;
 * hidden entirely otherwise.
 */
object WalkBadge {

    fun bind(
        view: TextView,
        status: WalkStatus,
        walkedCount: Int,
        bestCoveragePct: Double?,
        lastWalkedAt: String?,
    ) {
        val ctx = view.context
        when (status) {
            WalkStatus.WALKED -> {
                view.text = ctx.getString(R.string.walk_badge_walked, walkedCount)
                view.setBackgroundResource(R.drawable.bg_walk_badge_walked)
                view.setTextColor(ContextCompat.getColor(ctx, R.color.white))
                // The plural form follows walkedCount, and the last walk's local date fills the
                // second slot, with a dash when there is no date.
                view.contentDescription = ctx.resources.getQuantityString(
                    R.plurals.walk_badge_walked_desc,
                    walkedCount,
                    walkedCount,
                    lastWalkedAt?.let { DateLabels.localDate(it) } ?: "—",
                )
                // This is set in each shown branch because an earlier NOT_WALKED bind leaves the
                // view GONE.
                view.visibility = View.VISIBLE
            }
            WalkStatus.PARTLY_WALKED -> {
                // A null coverage reads as 0, and 42.6 shows as 43.
                val pct = (bestCoveragePct ?: 0.0).roundToInt()
                view.text = ctx.getString(R.string.walk_badge_partly, pct)
                view.setBackgroundResource(R.drawable.bg_walk_badge_partly)
                view.setTextColor(ContextCompat.getColor(ctx, R.color.partly))
                view.contentDescription = ctx.getString(R.string.walk_badge_partly_desc, pct)
                view.visibility = View.VISIBLE
            }
            WalkStatus.NOT_WALKED -> view.visibility = View.GONE
        }
    }
}
