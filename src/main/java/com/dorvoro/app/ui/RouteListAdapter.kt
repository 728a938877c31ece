package com.dorvoro.app.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.R
import com.dorvoro.app.api.FriendRouteDto
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.Audience
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.TypeDot
import com.dorvoro.app.util.WalkBadge

/**
 * De Dorvoro-adapter: nette rijen ([item_browse_row]) en mappkoppen
 * ([item_browse_header]) in een `RecyclerView`. Rijen tonen naam + tochtfeiten
 * (afstand · stijging · map), plus — wanneer gevraagd — hoe ver weg de tocht van
 * jou en/of van een geselecteerde plek ligt ("3,4 km bij mij" / "7 km van
 * Limburg"). Mappen tellen mét wat je al liep.
 */
class RouteListAdapter(
    private val onRoute: (CachedRoute) -> Unit,
    private val onFriendRoute: (FriendRouteDto) -> Unit = {},
) : ListAdapter<RouteListItem, RecyclerView.ViewHolder>(DIFF) {

    /** Toon de mapregel ("Entree-eilanden") op elke rij (bij ‘Alle mappen’). */
    var showFolder: Boolean = false
        set(value) {
            if (field != value) { field = value; rebindAll() }
        }

    /** Toon "X bij mij" — de afstand van jou tot de tocht. */
    var showDistance: Boolean = false
        set(value) {
            if (field != value) { field = value; rebindAll() }
        }

    /** Naam van de geselecteerde plek ("Limburg"); null als er geen is. */
    var placeLabel: String? = null
        set(value) {
            if (field != value) { field = value; rebindAll() }
        }

    /** Verwachte zichtbaarheid voor deze items; afwijkingen krijgen een badge. */
    var expected: Visibility? = null
        set(value) {
            if (field != value) { field = value; rebindAll() }
        }

    // The display flags are not part of the items, so DiffUtil cannot see their changes. Every
    // visible row is rebound instead. The setters skip this when the value is unchanged.
    private fun rebindAll() = notifyDataSetChanged()

    // Row and FriendRow share TYPE_ROW, so a RowHolder last bound to one kind can be reused for
    // the other. Each bind must therefore set every view it touches.
    override fun getItemViewType(position: Int): Int = when (getItem(position)) {
        is RouteListItem.Folder -> TYPE_FOLDER
        is RouteListItem.SharedHeader -> TYPE_SHARED_HEADER
        is RouteListItem.Row, is RouteListItem.FriendRow -> TYPE_ROW
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return when (viewType) {
            TYPE_FOLDER, TYPE_SHARED_HEADER ->
                FolderHolder(inflater.inflate(R.layout.item_browse_header, parent, false))
            else ->
                RowHolder(inflater.inflate(R.layout.item_browse_row, parent, false))
        }
    }

    // The casts depend on the type mapping in getItemViewType. A Folder or SharedHeader always
    // gets a FolderHolder, and a Row or FriendRow always gets a RowHolder.
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is RouteListItem.Folder -> (holder as FolderHolder).bind(item)
            is RouteListItem.Row -> (holder as RowHolder).bind(item)
            is RouteListItem.SharedHeader -> (holder as FolderHolder).bind(item)
            is RouteListItem.FriendRow -> (holder as RowHolder).bind(item)
        }
    }

    private class FolderHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.header_title)
        fun bind(item: RouteListItem.Folder) {
            val ctx = itemView.context
            // The walked count is shown only when it is above zero. With zero walked, the plain
            // header with name and count is used.
            title.text = if (item.walked > 0) {
                Figures.joinMeta(
                    item.name,
                    ctx.getString(R.string.routes_folder_walked, item.walked, item.count),
                )
            } else {
                ctx.getString(R.string.routes_folder_header, item.name, item.count)
            }
        }

        fun bind(item: RouteListItem.SharedHeader) {
            title.text = itemView.context.getString(
                R.string.routes_shared_header, item.name, item.count,
            )
        }
    }

    // This is an inner class so bind can read the adapter's display flags and callbacks.
    // FolderHolder needs neither.
    private inner class RowHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val dot: View = view.findViewById(R.id.row_dot)
        private val title: TextView = view.findViewById(R.id.row_title)
        private val meta: TextView = view.findViewById(R.id.row_meta)
        private val walk: TextView = view.findViewById(R.id.row_walk)
        private val audience: TextView = view.findViewById(R.id.row_audience)

        /** Een met‑jou‑gedeelde route: de rij toont de tochtfeiten. */
        fun bind(item: RouteListItem.FriendRow) {
            val r = item.route
            title.text = r.title
            // Feiten + optioneel de afstand van jou.
            meta.text = Figures.joinMeta(
                r.distanceKm?.let { Figures.km(it) },
                r.elevationGainM?.takeIf { it > 0 }?.let { Figures.climb(it) },
                item.distanceFromYouKm?.takeIf { showDistance }?.let {
                    itemView.context.getString(R.string.browse_away_from_me, Figures.km(it))
                },
            )
            // Geen loop-badge en geen zichtbaarheids-badge voor gedeelde routes.
            walk.visibility = View.GONE
            // The audience badge is hidden here because a holder reused from a Row may still show
            // one.
            audience.visibility = View.GONE
            TypeDot.paint(dot, r.type, filled = false)
            // The listener is replaced on every bind so a reused holder opens the current route,
            // not the previous one.
            itemView.setOnClickListener { onFriendRoute(r) }
        }

        fun bind(item: RouteListItem.Row) {
            val route = item.route
            title.text = route.title
            // Tochtfeiten + map + afstand tot plek of jou.
            meta.text = Figures.joinMeta(
                route.distanceKm?.let { Figures.km(it) },
                route.elevationGainM?.takeIf { it > 0 }?.let { Figures.climb(it) },
                route.folder.takeIf { showFolder && it.isNotBlank() },
                // "van Limburg" wint van "bij mij" wanneer er een plek is geselecteerd.
                item.distanceFromPlaceKm?.let { d ->
                    placeLabel?.let { itemView.context.getString(R.string.browse_from_place, Figures.km(d), it) }
                } ?: item.distanceFromYouKm?.takeIf { showDistance }?.let {
                    // The distance from you is used only when there is no place distance or no
                    // placeLabel, and only while showDistance is on.
                    itemView.context.getString(R.string.browse_away_from_me, Figures.km(it))
                },
            )

            WalkBadge.bind(walk, route.walkStatus, route.walkedCount, route.bestCoveragePct, route.lastWalkedAt)
            TypeDot.paint(dot, route.activityType, filled = false)

            // Door moderatie verborgen wint; anders de zichtbaarheid afgezet tegen de verwachte.
            if (route.moderation.isHidden) {
                ModerationUi.badge(audience, true)
            } else {
                // Audience.exception compares the route's visibility with expected to decide what
                // the badge shows.
                AudienceUi.badge(audience, Audience.exception(route.visibility, expected))
            }

            itemView.setOnClickListener { onRoute(route) }
        }
    }

    companion object {
        /**
         * These values only need to be distinct. Both header kinds share the header layout.
         */
        private const val TYPE_FOLDER = 0
        private const val TYPE_ROW = 1
        private const val TYPE_SHARED_HEADER = 2

        private val DIFF = object : DiffUtil.ItemCallback<RouteListItem>() {
            // Items of different kinds are never the same item.
            override fun areItemsTheSame(a: RouteListItem, b: RouteListItem): Boolean = when {
                a is RouteListItem.Folder && b is RouteListItem.Folder -> a.name == b.name
                a is RouteListItem.Row && b is RouteListItem.Row -> a.route.id == b.route.id
                a is RouteListItem.SharedHeader && b is RouteListItem.SharedHeader -> a.username == b.username
                // Per gedeelde route eenmaal — eigenaar + routenummer is de stabiele sleutel.
                a is RouteListItem.FriendRow && b is RouteListItem.FriendRow ->
                    a.route.id == b.route.id && a.route.owner.username == b.route.owner.username
                else -> false
            }
            // Contents are compared with equals on the whole item. A change to any field of the
            // item rebinds the row, but a change to the adapter flags does not.
            override fun areContentsTheSame(a: RouteListItem, b: RouteListItem): Boolean = a == b
        }
    }
}
