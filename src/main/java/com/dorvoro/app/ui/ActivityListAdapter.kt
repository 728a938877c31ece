/*
 * Shows a flat list of month headings and activity rows, each kind with its own layout and holder.
 * ListAdapter diffs each submitted list with DIFF: headings match by month, rows by activity id,
 * and equality of whole items decides whether a row is rebound. getItemViewType picks the view
 * type, onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the holder
 * back by item kind. Every activity row compares its visibility against the shared expected value
 * and passes its summary to onActivity when tapped.
 */
package com.dorvoro.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.dorvoro.app.R
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.database.ActivitySummary
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.TypeDot

import java.time.format.TextStyle
import java.util.Locale

class ActivityListAdapter(
    private val onActivity: (ActivitySummary) -> Unit
) : ListAdapter<ActivityListItem, RecyclerView.ViewHolder>(DIFF) {

    /** The visibility each row's audience badge is compared against. Changing it rebinds the list. */
    var expected: Visibility? = null
        set(value) {
            // Skipping an unchanged value avoids a needless full rebind; the full rebind is needed
            // because DIFF compares only items, so a change to expected alone would never refresh
            // the badges.
            if (field == value) return; field = value; notifyDataSetChanged()
        }

    /**
     * The when over the sealed interface needs no else, and these constants must match the test in
     * onCreateViewHolder.
     */
    override fun getItemViewType(position: Int) = when (getItem(position)) {
        is ActivityListItem.Month -> TYPE_MONTH
        is ActivityListItem.Row -> TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any view type other than TYPE_MONTH gets a row holder.
        return if (viewType == TYPE_MONTH) {
            MonthHolder(inflater.inflate(R.layout.item_browse_header, parent, false))
        } else {
            RowHolder(inflater.inflate(R.layout.item_browse_row, parent, false))
        }
    }

    /**
     * The casts hold because getItemViewType chose the holder type from the item at the same
     * position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is ActivityListItem.Month -> (holder as MonthHolder).bind(item)
            is ActivityListItem.Row -> (holder as RowHolder).bind(item)
        }
    }

    private class MonthHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title = view.findViewById<TextView>(R.id.header_title)

        fun bind(item: ActivityListItem.Month) {
            // The standalone form is the month name as used on its own in a heading, in the
            // device's default locale.
            val month = item.month.month.getDisplayName(TextStyle.FULL_STANDALONE, java.util.Locale.getDefault())
            title.text = itemView.context.getString(
                R.string.activities_month_header,
                "$month ${item.month.year}",
                item.count,
                Figures.kmPlain(item.distanceKm)
            )
        }
    }

    /**
     * Inner so that bind can read the adapter's expected visibility.
     */
    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dot = view.findViewById<View>(R.id.row_dot)
        private val title = view.findViewById<TextView>(R.id.row_title)
        private val meta = view.findViewById<TextView>(R.id.row_meta)
        private val star = view.findViewById<TextView>(R.id.row_walk)
        private val audience = view.findViewById<TextView>(R.id.row_audience)

        fun bind(item: ActivityListItem.Row) {
            val a = item.activity
            val ctx = itemView.context
            title.text = a.title
            // Each missing part is passed as null, including zero or negative durations and
            // climbs, and the no-GPS label when a position exists.
            meta.text = Figures.joinMeta(
                a.date?.let { DateLabels.localDate(it) },
                a.distanceKm?.let { Figures.km(it) },
                a.durationSec?.takeIf { it > 0 }?.let { Figures.duration(it) },
                a.elevationGainM?.takeIf { it > 0 }?.let { Figures.climb(it) },
                if (ActivitySourceLabel.isMeasuredHere(a.source)) ctx.getString(R.string.activity_measured_here) else null,
                if (a.hasPosition) null else ctx.getString(R.string.activity_no_gps)
            )
            // Favourite is shown as a tinted star icon.
            star.background = null
            // Set on every bind because holders are recycled between favourited and unfavourited
            // rows.
            star.visibility = if (a.isFavorited) View.VISIBLE else View.GONE
            star.text = null
            star.setCompoundDrawablesRelativeWithIntrinsicBounds(
                ContextCompat.getDrawable(ctx, R.drawable.ic_star)?.mutate()?.also {
                    it.setTint(ContextCompat.getColor(ctx, R.color.brand_navy))
                }, null, null, null
            )
            star.contentDescription = ctx.getString(R.string.activity_favourite)
            // Every row carries a type dot.
            TypeDot.paint(dot, a.activityType, true)
            // A moderation hide takes precedence over the audience badge.
            if (a.moderation.isHidden) ModerationUi.badge(audience, true)
            else AudienceUi.badge(audience, Audience.exception(a.visibility, expected))
            // Reassigned on every bind so a recycled holder reports the activity it now shows.
            itemView.setOnClickListener { onActivity(a) }
        }
    }

    companion object {
        private const val TYPE_MONTH = 0
        private const val TYPE_ROW = 1

        private val DIFF = object : DiffUtil.ItemCallback<ActivityListItem>() {
            // A heading and a row are never the same item.
            override fun areItemsTheSame(a: ActivityListItem, b: ActivityListItem) = when {
                a is ActivityListItem.Month && b is ActivityListItem.Month -> a.month == b.month
                a is ActivityListItem.Row && b is ActivityListItem.Row -> a.activity.id == b.activity.id
                else -> false
            }
            // Data class equality, so any change to a summary or to a heading's totals rebinds
            // that row.
            override fun areContentsTheSame(a: ActivityListItem, b: ActivityListItem) = a == b
        }
    }
}
