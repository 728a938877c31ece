/*
 * Shows a list of BrowseItem values as a RecyclerView with two view kinds: section headers and
 * content rows. Lists given to the ListAdapter are compared through DIFF. getItemViewType picks
 * the holder kind, and onBindViewHolder routes each item to HeaderHolder or to one of RowHolder's
 * bind methods. Each row bind builds a dot-separated meta line and wires the row's click to the
 * matching constructor callback. The mutable origin is the one piece of shared state: RowHolder
 * reads it each time it binds, and changing it rebinds the whole list.
 */
package com.dorvoro.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.R
import com.dorvoro.app.api.FriendTrackDto
import com.dorvoro.app.database.CachedActivity
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.TypeDot
import com.dorvoro.app.util.WalkBadge
import java.util.Locale

/**
 * The flat, section-headed browse list. Two view types: a non-clickable section header
 * ([TYPE_HEADER]) and a content row ([RowHolder]) for routes, friends' routes and activities.
 */
class BrowseAdapter(
    private val onRoute: (CachedRoute) -> Unit,
    private val onActivity: (CachedActivity) -> Unit,
    private val onFriendRoute: (FriendTrackDto) -> Unit = {},
) : ListAdapter<BrowseItem, RecyclerView.ViewHolder>(DIFF) {

    /**
     * The reference the "away" distance is measured from: the user or the map centre. Setting it
     * to the same value is a no-op, so the caller can assign it freely without re-binding the list.
     */
    var origin: BrowseOrigin = BrowseOrigin.MAP_CENTRE
        set(value) {
            if (field == value) return
            field = value
            // A full rebind is needed because the items themselves are unchanged, so a diff would
            // find nothing to redraw even though every "away" label depends on origin.
            notifyDataSetChanged()
        }

    // This must agree with the casts in onBindViewHolder: headers get a HeaderHolder and every
    // other item a RowHolder, otherwise a cast would throw ClassCastException.
    override fun getItemViewType(position: Int): Int =
        if (getItem(position) is BrowseItem.Header) TYPE_HEADER else TYPE_ROW

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == TYPE_HEADER) {
            HeaderHolder(inflater.inflate(R.layout.item_browse_header, parent, false))
        } else {
            RowHolder(inflater.inflate(R.layout.item_browse_row, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is BrowseItem.Header -> (holder as HeaderHolder).bind(item)
            is BrowseItem.RouteRow -> (holder as RowHolder).bindRoute(item)
            is BrowseItem.FriendRouteRow -> (holder as RowHolder).bindFriendRoute(item)
            is BrowseItem.ActivityRow -> (holder as RowHolder).bindActivity(item)
        }
    }

    // Headers get no click listener, which keeps them non-clickable.
    private class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = itemView.findViewById(R.id.header_title)

        fun bind(item: BrowseItem.Header) {
            val label = when (item.section) {
                BrowseSection.ROUTES -> R.string.sheet_routes
                BrowseSection.ACTIVITIES -> R.string.sheet_activities
            }
            // Section name together with the number of rows in it.
            title.text = itemView.context.getString(
                R.string.browse_section,
                itemView.context.getString(label),
                item.count,
            )
        }
    }

    // Declared inner so the bind methods can reach origin and the click callbacks of the enclosing
    // adapter.
    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dot: View = itemView.findViewById(R.id.row_dot)
        private val title: TextView = itemView.findViewById(R.id.row_title)
        private val meta: TextView = itemView.findViewById(R.id.row_meta)
        private val walk: TextView = itemView.findViewById(R.id.row_walk)

        fun bindRoute(item: BrowseItem.RouteRow) {
            val route = item.route
            title.text = route.title
            WalkBadge.bind(walk, route.walkStatus, route.walkedCount, route.bestCoveragePct, route.lastWalkedAt)
            // Folder names that are blank or equal to DEFAULT_FOLDER are dropped. For example,
            // 5.24 km, "hike", folder "General" and 0.3 km away give "5.2 km · Hike · " followed
            // by the away label built from "300 m".
            meta.text = joinMeta(
                route.distanceKm?.let { km(it) },
                typeLabel(route.activityType),
                route.folder?.takeIf { it.isNotBlank() && it != DEFAULT_FOLDER },
                away(item.distanceFromOriginKm),
            )
            paintDot(route.activityType, filled = false)
            // The listener is replaced on every bind and captures this item, so a recycled holder
            // opens the item it now shows.
            itemView.setOnClickListener { onRoute(route) }
        }

        fun bindFriendRoute(item: BrowseItem.FriendRouteRow) {
            val route = item.route
            title.text = route.title
            // Holders are recycled, so the badge a route bind may have shown is hidden here
            // explicitly.
            walk.visibility = View.GONE
            meta.text = joinMeta(
                route.distanceKm?.let { km(it) },
                typeLabel(route.type),
                itemView.context.getString(R.string.browse_shared_by, route.owner.shownName),
                away(item.distanceFromOriginKm),
            )
            paintDot(route.type, filled = false)
            itemView.setOnClickListener { onFriendRoute(route) }
        }

        fun bindActivity(item: BrowseItem.ActivityRow) {
            val activity = item.activity
            title.text = activity.title
            // The badge is hidden for the same reason as for friend routes: the holder may last
            // have been bound to a route.
            walk.visibility = View.GONE
            meta.text = joinMeta(
                activity.date?.let { DateLabels.localDate(it) },
                activity.distanceKm?.let { km(it) },
                typeLabel(activity.activityType),
                measuredHere(activity.source),
                away(item.distanceFromOriginKm),
            )
            // Activities are the only rows painted filled.
            paintDot(activity.activityType, filled = true)
            itemView.setOnClickListener { onActivity(activity) }
        }

        /**
         * The "measured here" label when the activity's source marks it as captured by this app;
         * null otherwise.
         */
        private fun measuredHere(source: String?): String? =
            if (ActivitySourceLabel.isMeasuredHere(source)) itemView.context.getString(R.string.activity_measured_here) else null

        /** Routes are drawn hollow; activities are filled. */
        private fun paintDot(type: String?, filled: Boolean) = TypeDot.paint(dot, type, filled)

        /**
         * Null and blank parts are removed before joining, so missing fields leave no empty
         * separators. If every part is dropped, the result is "".
         */
        private fun joinMeta(vararg parts: String?): String =
            parts.filterNotNull().filter { it.isNotBlank() }.joinToString(" \u00b7 ")

        /**
         * The decimal separator follows the default locale, so 12.34 gives "12.3 km" or "12,3 km".
         */
        private fun km(value: Double) = String.format(Locale.getDefault(), "%.1f km", value)

        /**
         * Only the first character is upper-cased and the rest is kept as is: "run" becomes "Run",
         * "mtb_ride" becomes "Mtb_ride", and null or blank gives null.
         */
        private fun typeLabel(type: String?): String? =
            type?.takeIf { it.isNotBlank() }?.let { it.substring(0, 1).uppercase(Locale.ROOT) + it.substring(1) }

        /**
         * How far the item is from the current [origin], in metres below 1 km and kilometres above.
         *
         * Reads [origin] at bind time rather than capturing it. Null when the distance is unknown
         * or below 50 m.
         */
        private fun away(distanceKm: Double?): String? {
            // 0.05 km is the 50 m cutoff, so a value of 0.04 shows no away label at all.
            if (distanceKm == null || distanceKm < 0.05) return null
            val distance = if (distanceKm < 1.0) {
                // Below 1 km the value is shown in whole metres, so 0.42 becomes "420 m".
                String.format(Locale.getDefault(), "%.0f m", distanceKm * 1000)
            } else {
                // From 1.0 km upward one decimal is kept, so 3.456 becomes "3.5 km".
                String.format(Locale.getDefault(), "%.1f km", distanceKm)
            }
            // origin is read here on each bind, so a rebind after origin changes switches between
            // the two labels.
            val label = when (origin) {
                BrowseOrigin.ME -> R.string.browse_away_from_me
                BrowseOrigin.MAP_CENTRE -> R.string.browse_away_from_map
            }
            return itemView.context.getString(label, distance)
        }
    }

    companion object {
        /**
         * Routes in this folder name show no folder part in their meta line.
         */
        private const val DEFAULT_FOLDER = "General"

        private const val TYPE_HEADER = 0
        private const val TYPE_ROW = 1

        /**
         * Identity comes from keyOf, while changed content is detected with data-class-style
         * equality of the whole item.
         */
        private val DIFF = object : DiffUtil.ItemCallback<BrowseItem>() {
            override fun areItemsTheSame(old: BrowseItem, new: BrowseItem): Boolean =
                keyOf(old) == keyOf(new)

            override fun areContentsTheSame(old: BrowseItem, new: BrowseItem): Boolean = old == new

            // The prefixes stop ids of different kinds from matching. Friend routes also carry the
            // owner's username, so equal ids from two owners stay separate items. A header's key
            // is just its section, so each section keeps its header identity across updates.
            private fun keyOf(item: BrowseItem) = when (item) {
                is BrowseItem.Header -> "header:${item.section}"
                is BrowseItem.RouteRow -> "route:${item.route.id}"
                is BrowseItem.FriendRouteRow -> "friend-route:${item.route.owner.username}:${item.route.id}"
                is BrowseItem.ActivityRow -> "activity:${item.activity.id}"
            }
        }
    }
}
