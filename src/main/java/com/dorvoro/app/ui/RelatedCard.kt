/*
 * Builds a page's "Related" card from grouped rows. show clears the list, sets the note, adds a
 * heading per group followed by either one row per item or a sideways photo strip, and then wires
 * the show-on-map button. Each row's badge comes from its coverage, owner, distance or link kind,
 * and a tap opens the page that Related.target picks through the companion's intent mapping. The
 * Related.Context given at construction goes to Related.target and Related.photoOwner, makes
 * photos read-only in a friend context, and lets the map button appear only for Own.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.R
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.ViewRelatedCardBinding
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.Related
import java.util.Locale

/**
 * The shared "Related" card — one view backing every detail page (activity,
 * route, place), so the row layout, photo strip and show-on-map behave
 * identically wherever they appear.
 */
class RelatedCard(
    private val host: AppCompatActivity,
    private val view: ViewRelatedCardBinding,
    private val context: Related.Context = Related.Context.Own,
) {
    /**
     * Bind a page's related rows. Hidden entirely when there are no rows and
     * no note.
     */
    fun show(groups: Map<Related.Group, List<Related.Row>>, note: String? = null) {
        val list = view.listRelated
        // Clearing first means a second call to show replaces the rows instead of appending to
        // them.
        list.removeAllViews()
        view.textRelatedNote.text = note.orEmpty()
        view.textRelatedNote.isVisible = !note.isNullOrBlank()
        // A note alone keeps the card visible; a group key mapped to an empty list also counts,
        // and then shows a heading with a count of 0.
        view.root.isVisible = groups.isNotEmpty() || !note.isNullOrBlank()
        groups.forEach { (group, rows) ->
            list.addView(heading(group, rows.size))
            // Photo groups become a single strip; every other group inflates one row per item, in
            // list order.
            when (group) {
                Related.Group.PHOTOS,
                Related.Group.FRIENDS_PHOTOS,
                -> list.addView(photos(rows))
                else -> rows.forEach { list.addView(row(it)) }
            }
        }
        // This runs on every show, so the button's listener and fit always match the latest
        // groups.
        showOnMap(groups)
    }

    /** Only the user's own pages can fit the map to the related rows. */
    private fun showOnMap(groups: Map<Related.Group, List<Related.Row>>) {
        val button = view.buttonRelatedShowOnMap
        // The bounds cover the rows of all groups together; outside the Own context fit is null,
        // and the button stays hidden whatever the bounds.
        val fit = Related.bounds(groups.values.flatten())
            .takeIf { context == Related.Context.Own }
        button.isVisible = fit != null
        button.setOnClickListener {
            // When fit is null the button is hidden, and this guard makes any stray click do
            // nothing.
            fit ?: return@setOnClickListener
            // The fit is saved through PreferenceHelper before the map is requested and this
            // activity finishes.
            PreferenceHelper.setPendingFit(host, fit)
            PreferenceHelper.requestMap(host)
            host.finish()
        }
    }

    private fun heading(group: Related.Group, count: Int) = TextView(host).apply {
        text = host.getString(R.string.related_group, host.getString(label(group)), count)
        setTextColor(ContextCompat.getColor(host, R.color.text_muted))
        textSize = 12f
        setTypeface(typeface, Typeface.BOLD)
        // Converts 8 dp to pixels, so a density of 2.75 gives 22 px of top padding.
        setPadding(0, (8 * resources.displayMetrics.density).toInt(), 0, 0)
    }

    /**
     * Used as an expression over the enum, this when must cover every Group, so a new group needs
     * its own label here.
     */
    private fun label(group: Related.Group): Int = when (group) {
        Related.Group.ROUTES -> R.string.related_group_routes
        Related.Group.ACTIVITIES -> R.string.related_group_activities
        Related.Group.PHOTOS -> R.string.related_group_photos
        Related.Group.POIS -> R.string.related_group_places
        Related.Group.FRIENDS_PHOTOS -> R.string.related_group_friends_photos
    }

    private fun row(r: Related.Row): View {
        // The row is inflated against listRelated for its layout params but not attached; the
        // caller adds it.
        val row = host.layoutInflater.inflate(R.layout.item_route_walk, view.listRelated, false)
        row.findViewById<TextView>(R.id.walk_date).text = when (r.group) {
            // Activities show their local date, or a dash without one; other groups show their sub
            // text.
            Related.Group.ACTIVITIES -> r.date?.let(DateLabels::localDate) ?: "—"
            else -> r.sub.orEmpty()
        }
        row.findViewById<TextView>(R.id.walk_title).text = r.title.orEmpty()
        val badge = row.findViewById<TextView>(R.id.walk_coverage)
        // Matched routes show their coverage in the walk-status palette.
        if (r.link == Related.Link.MATCHED && r.coveragePct != null) {
            val walked = WalkStatus.fromWire(r.walkStatus) == WalkStatus.WALKED
            // Zero decimals round the value, so 87.6 shows as "88%".
            badge.text = String.format(Locale.getDefault(), "%.0f%%", r.coveragePct)
            badge.setBackgroundResource(
                if (walked) R.drawable.bg_walk_badge_walked
                else R.drawable.bg_walk_badge_partly)
            badge.setTextColor(ContextCompat.getColor(host,
                if (walked) R.color.white else R.color.partly))
        } else {
            tag(badge, r)
        }
        passes(row, r)
        // Without a target the row gets no listener, is made non-clickable and loses its
        // background.
        val target = Related.target(context, r)
        val intent = target?.let { Companion.intent(host, it) }
        if (intent != null) {
            row.contentDescription = host.getString(R.string.related_open, r.title.orEmpty())
            row.setOnClickListener { host.startActivity(intent) }
        } else {
            row.isClickable = false
            row.background = null
        }
        return row
    }

    /** For a nearby activity passed more than once, adds the count and the
     *  latest date under the title. */
    private fun passes(row: View, r: Related.Row) {
        // The pass count applies only to activities linked as NEAR.
        if (r.group != Related.Group.ACTIVITIES || r.link != Related.Link.NEAR) return
        val title = row.findViewById<TextView>(R.id.walk_title)
        // A count of 1 or less, or a missing last date, leaves the title as it is; for example,
        // times = 3 with a last date adds a second line.
        val count = r.times?.takeIf { it > 1 } ?: return
        val latest = r.lastDate?.let { DateLabels.localDate(it) } ?: return
        // Room for the title plus the added pass line.
        title.maxLines = 2
        title.text = (r.title ?: "") + "\n" +
            host.getString(R.string.related_walked, count, latest)
    }

    /** The badge names the friend who owns the item, or says how the link
     *  was made; its colours tell friend, inferred and explicit links apart. */
    private fun tag(badge: TextView, r: Related.Row) {
        // An owner is what marks a friend's item, and it also takes first place in the badge text.
        val friend = r.owner != null
        badge.text = r.owner
            // A nearby activity: how close it ran, in metres.
            ?: r.distanceM?.takeIf {
                r.group == Related.Group.ACTIVITIES && r.link == Related.Link.NEAR
            }?.let { host.getString(R.string.related_passes, it) }
            // Otherwise the kind of link.
            ?: host.getString(when (r.link) {
                // EXPLICIT and MATCHED share a label; a MATCHED row gets here when it has no
                // coverage or when it is a photo tile.
                Related.Link.EXPLICIT, Related.Link.MATCHED -> R.string.related_link_explicit
                Related.Link.TAKEN_DURING -> R.string.related_link_during
                Related.Link.NEAR -> R.string.related_link_near
            })
        // Friend beats inferred, so a friend's inferred link still gets the friend background; the
        // text colour below follows the same order.
        badge.setBackgroundResource(when {
            friend -> R.drawable.bg_related_friend
            r.link.inferred -> R.drawable.bg_related_inferred
            else -> R.drawable.bg_related_explicit
        })
        badge.setTextColor(ContextCompat.getColor(host,
            when {
                friend -> R.color.white
                r.link.inferred -> R.color.text_muted
                else -> R.color.accent
            }))
    }

    /** A horizontally scrolling strip of photo tiles; tapping one opens the
     *  viewer over all photos of the strip. */
    private fun photos(rows: List<Related.Row>): View {
        val strip = LinearLayout(host).apply { orientation = LinearLayout.HORIZONTAL }
        // Built once before the loop, so every tile opens the viewer over the same list, starting
        // at its own photo's id.
        val all = rows.map(::photo)
        rows.forEach { photo ->
            val cell = host.layoutInflater.inflate(R.layout.item_related_photo, strip, false)
            val tile = cell.findViewById<ImageView>(R.id.related_photo)
            tile.contentDescription = photo.title ?: host.getString(R.string.photo_one)
            tile.setOnClickListener { PhotoViewer.of(all, photo.id).show(host.supportFragmentManager, "PhotoViewer") }
            val tag = cell.findViewById<TextView>(R.id.related_photo_tag)
            tag(tag, photo)
            // The thumbnail load is given the host's lifecycleScope.
            PhotoImages.tileInto(tile, photo.id, photo.thumbPath, host.lifecycleScope)
            strip.addView(cell)
        }
        // The scroll view lets a long strip scroll sideways, with 6 dp of top padding.
        return HorizontalScrollView(host).apply {
            isHorizontalScrollBarEnabled = false
            setPadding(0, (6 * resources.displayMetrics.density).toInt(), 0, 0)
            addView(strip)
        }
    }

    private fun photo(r: Related.Row): PhotoViewer.Photo {
        // Non-null only when the card shows a friend's pages.
        val friend = context as? Related.Context.Friend
        // belongsTo uses the row owner or else the friend's name in shared_owner; readOnly is
        // false only for unowned photos outside a friend context.
        return PhotoViewer.Photo(
            id = r.id, caption = r.title, takenAt = r.takenAt, thumbPath = r.thumbPath,
            // The uploaded url when there is one, else the on-device file.
            filePath = r.url ?: PhotoViewer.filePathFor(r.id),
            lat = r.lat, lng = r.lng,
            belongsTo = r.owner ?: friend?.let { host.getString(R.string.shared_owner, it.name) },
            readOnly = r.owner != null || friend != null,
            ownerUsername = Related.photoOwner(context, r),
            ownerName = r.owner ?: friend?.name,
        )
    }

    /**
     * Own activities and routes open their detail activity with an id extra; POIs and friend items
     * go through factory methods of PoiPageActivity and SharedItemActivity.
     */
    companion object {
        /** The page a related row opens. */
        fun intent(context: Context, target: Related.Target): Intent = when (target) {
            is Related.Target.OwnActivity ->
                Intent(context, ActivityDetailActivity::class.java)
                    .putExtra("activity_id", target.id)
            is Related.Target.OwnRoute ->
                Intent(context, RouteDetailActivity::class.java)
                    .putExtra("route_id", target.id)
            is Related.Target.OwnPoi -> PoiPageActivity.ownIntent(context, target.id)
            is Related.Target.FriendActivity ->
                SharedItemActivity.activity(context, target.username, target.name, target.id)
            is Related.Target.FriendRoute ->
                SharedItemActivity.route(context, target.username, target.name, target.id)
            is Related.Target.FriendPoi -> PoiPageActivity.intent(context, target.place)
        }
    }
}
