package com.dorvoro.app.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ActivityTrackDto
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.CommentsDto
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.KudosListDto
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.social
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.database.ActivitySummary
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.ActivityActivityDetailBinding
import com.dorvoro.app.util.ActivityDetail
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.PhotoTile
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.Related
import com.dorvoro.app.util.TypeColors
import com.dorvoro.app.util.claimTouchesFromParent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import java.util.Locale
import kotlin.math.roundToInt
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import retrofit2.HttpException

/**
 * Detail screen for a single activity: header, stat tiles, the recorded track, splits,
 * elevation profile, photos, covered routes, related content and the social bar.
 *
 * The cached row paints the header first; the track comes only from the server, so without
 * a reachable server the map says so instead of drawing.
 */
class ActivityDetailActivity : AppCompatActivity() {

    private lateinit var binding: ActivityActivityDetailBinding
    private lateinit var visibility: VisibilityPicker

    internal var activityId = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // A missing extra reads as 0, and no activity has that id, so the screen closes before the
        // map or picker is set up.
        activityId = intent.getLongExtra(EXTRA_ACTIVITY_ID, 0L)
        if (activityId == 0L) {
            finish()
            return
        }

        binding.mapActivity.setTileSource(TileSourceFactory.MAPNIK)
        binding.mapActivity.setMultiTouchControls(true)

        // The map sits inside a scrolling parent; keep map pans from being taken over by it.
        binding.mapActivity.claimTouchesFromParent()

        binding.buttonActivityShowOnMap.setOnClickListener { showOnMap() }

        val repository = (application as DorvoroApplication).routeRepository
        visibility = VisibilityPicker(
            this,
            binding.visibility,
            ContentKind.ACTIVITY,
            R.string.visibility_sheet_activity,
            R.string.visibility_is_default_activity,
            { to -> saveVisibility(repository, this, to) },
        )

        // The photo viewer asks to show this activity on the map.
        supportFragmentManager.setFragmentResultListener("photo_viewer", this) { _, _ ->
            showOnMap()
        }

        // These run one after another in a single coroutine, so each fetch waits for the previous
        // one. The cached row is painted before any network call, and loadTrack needs to know
        // whether that happened.
        lifecycleScope.launch {
            val cached = withContext(Dispatchers.IO) {
                fetchCachedSummary(repository, this@ActivityDetailActivity)
            }
            // Paint from the cached row first, then fetch what the cache does not hold.
            cached?.let { summary -> render(summary) }
            renderPhotos()
            loadTrack(cached)
            loadRoutes()
            loadRelated(cached)
            loadSocial()
        }

        // The comments sheet reports the new count after a change.
        supportFragmentManager.setFragmentResultListener("comments_changed", this) { _, bundle ->
            val username = ownUsername() ?: return@setFragmentResultListener
            // The sheet's count replaces the one loaded in loadSocial. The open action stays the
            // same.
            SocialBar.bindComments(binding.social.buttonComments, bundle.getInt("count")) {
                openComments(username)
            }
        }
    }

    /** The signed-in username, or null for a guest, which keeps the social bar hidden. */
    private fun ownUsername(): String? =
        (ServerConfig.session(this).value as? ServerConfig.Session.SignedIn)?.username

    /** Load kudos and comments and reveal the bar once either arrives. */
    private suspend fun loadSocial() {
        val username = ownUsername() ?: return
        // Building the client can throw. Any failure here leaves the social bar hidden, the same
        // as for a guest.
        val api = runCatching { ApiClient.social(this) }.getOrNull() ?: return
        val bar = binding.social

        (social { fetchKudos(api, username, this@ActivityDetailActivity) } as? SocialResult.Ok<KudosListDto>)
            ?.value?.let { kudos ->
                bar.root.visibility = View.VISIBLE
                // The trailing action is empty.
                SocialBar.bindKudos(bar.buttonKudos, KudosStateDto(kudos.count, kudos.given), true) {}
                val people = SocialBar.people(this@ActivityDetailActivity, kudos.people)
                bar.textKudosPeople.text = people
                // With no names to list, the line is hidden rather than left blank.
                bar.textKudosPeople.visibility = if (people.isEmpty()) View.GONE else View.VISIBLE
            }
        (social { fetchComments(api, username, this@ActivityDetailActivity) } as? SocialResult.Ok<CommentsDto>)
            ?.value?.let { comments ->
                bar.root.visibility = View.VISIBLE
                SocialBar.bindComments(bar.buttonComments, comments.comments.size) { openComments(username) }
            }
    }

    private fun openComments(username: String) {
        CommentsSheet.show(
            supportFragmentManager,
            username,
            activityId,
            binding.textActivityTitle.text?.toString(),
            "activity:$activityId",
        )
    }

    /** Header + stats from one row — cache or server fetch alike. */
    private fun render(a: ActivitySummary) {
        binding.textActivityTitle.text = a.title
        visibility.subtitle = a.title
        visibility.show(a.visibility, a.shareLock, a.moderation)
        binding.textActivityDate.text = Figures.joinMeta(
            a.date?.let(DateLabels::localDate),
            // Activities measured by this phone say so.
            if (ActivitySourceLabel.isMeasuredHere(a.source)) getString(R.string.activity_measured_here) else null,
        )
        renderTypeChip(a.activityType)

        val paceMode = PreferenceHelper.isPaceMode(this)
        // A zero or negative duration counts as unknown. This drops the duration tile and keeps
        // pace or speed from dividing by zero.
        val durationSec = a.durationSec?.takeIf { it > 0 }?.toLong()
        val tiles = buildList {
            a.distanceKm?.let { add(getString(R.string.sheet_distance) to Figures.km(it)) }
            durationSec?.let { add(getString(R.string.sheet_duration) to Figures.duration(it.toDouble())) }
            if (durationSec != null && a.distanceKm != null) {
                // Distance is passed in metres, so 5.2 km becomes 5200.
                val figure = SplitRows.paceFigure(this@ActivityDetailActivity, paceMode, a.distanceKm * 1000, durationSec)
                // The placeholder figure means no usable pace or speed, so no tile is added.
                if (figure != getString(R.string.track_no_figure)) {
                    add(
                        if (paceMode) getString(R.string.sheet_pace) to
                            getString(R.string.session_split_pace, figure)
                        else getString(R.string.sheet_speed) to
                            getString(R.string.session_split_speed, figure),
                    )
                }
            }
            a.elevationGainM?.let {
                // Rounded to whole metres, so 123.6 becomes "124 m".
                add(getString(R.string.sheet_climbing) to String.format(Locale.getDefault(), "%.0f m", it))
            }
        }
        // Clears tiles left from an earlier paint. Sensor tiles are appended later by loadTrack,
        // so they must come after this.
        binding.activityStats.removeAllViews()
        addTiles(tiles)
        binding.textActivityDescription.text = a.description ?: ""
        binding.textActivityDescription.visibility =
            if (a.description.isNullOrBlank()) View.GONE else View.VISIBLE
        // A GPS-less import has nothing to draw or centre on; the note explains the absence.
        binding.cardMap.visibility = if (a.hasPosition) View.VISIBLE else View.GONE
        binding.buttonActivityShowOnMap.visibility = if (a.hasPosition) View.VISIBLE else View.GONE
        if (!a.hasPosition) note(getString(R.string.activity_no_gps))
    }

    private fun addTiles(tiles: List<Pair<String, String>>) {
        tiles.forEach { (label, value) ->
            val view = layoutInflater.inflate(R.layout.item_stat_tile, binding.activityStats, false)
            view.findViewById<TextView>(R.id.stat_label).text = label
            view.findViewById<TextView>(R.id.stat_value).text = value
            binding.activityStats.addView(view)
        }
    }

    /** Type badge coloured from the shared palette ([TypeColors]); an untagged activity says so. */
    private fun renderTypeChip(type: String?) {
        // A blank type is treated like none and shown as untagged.
        val tag = type?.takeIf { it.isNotBlank() }
        val colour = ContextCompat.getColor(this, TypeColors.of(tag))
        binding.textActivityType.apply {
            text = tag?.replaceFirstChar { it.uppercase(Locale.ROOT) } ?: getString(R.string.filter_untagged)
            setTextColor(colour)
            // 0x18 is alpha 24 of 255, about 9%, which gives a faint wash of the badge colour
            // behind its text.
            backgroundTintList = ColorStateList.valueOf(ColorUtils.setAlphaComponent(colour, 0x18))
        }
    }

    /** Fetch and render the recorded track; decide the closing note.
     *
     * Without the track, a missing [summary] means nothing can be shown at all, while a cached
     * row with a position means only the track is unavailable offline. */
    private suspend fun loadTrack(summary: ActivitySummary?) {
        // Any failure, including no server, becomes null and is handled as offline.
        val detail = runCatching { withContext(Dispatchers.IO) { fetchTrack(this@ActivityDetailActivity, this@ActivityDetailActivity) } }
            .getOrNull()
        if (detail == null) {
            // With no cached row and no track there is nothing to show, so the screen closes.
            if (summary == null) {
                Toast.makeText(this, R.string.activity_load_failed, Toast.LENGTH_LONG).show()
                finish()
            } else if (summary.hasPosition) {
                note(getString(R.string.activity_track_offline))
            }
            return
        }
        // No cached row means [render] never ran — head and stats still have to come from somewhere.
        if (summary == null) renderFromServer(detail)
        // The server's visibility, lock and moderation state replace what the cached row showed.
        visibility.show(
            Visibility.fromWire(detail.visibility),
            detail.shareLock,
            ModerationState.fromWire(detail.moderationState),
        )
        drawTrack(detail)

        val splits = ActivityDetail.splits(detail.segments)
        binding.cardSplits.visibility = if (splits.isEmpty()) View.GONE else View.VISIBLE
        SplitRows.render(
            binding.activitySplits, null, splits,
            R.string.activity_split_partial,
            PreferenceHelper.isPaceMode(this),
        )

        // The elevation card only shows when there is a profile worth plotting.
        val elevationProfile = ActivityDetail.hasProfile(detail.elevation)
        binding.cardElevation.visibility = if (elevationProfile) View.VISIBLE else View.GONE
        if (elevationProfile) binding.activityElevation.setElevations(detail.elevation)

        // Appended after the header tiles, which render has already cleared and filled.
        addTiles(SensorsCard.tiles(this, detail.type, detail.avgHr, detail.maxHr, detail.avgCadence))
        SensorsCard.show(binding.sensors, detail.type, detail.heartRate, detail.cadence)
    }

    /** No cached row: build the header and stats from the fetched detail. */
    private fun renderFromServer(d: ActivityTrackDto) {
        // The first track point supplies the position fields: index 0 as latitude, index 1 as
        // longitude. An empty track or a short first point leaves them null.
        val first = d.track.firstOrNull()
        render(
            ActivitySummary(
                d.id, d.title, null, d.type,
                d.date, d.distanceKm, d.durationSec,
                d.elevationGainM,
                first?.getOrNull(0), first?.getOrNull(1),
                null, false, false, 0L,
            ),
        )
    }

    private fun drawTrack(detail: ActivityTrackDto) {
        // Points with fewer than two coordinates are dropped. A line needs at least two points, so
        // anything less draws nothing.
        val points = detail.track.filter { it.size >= 2 }.map { GeoPoint(it[0], it[1]) }
        if (points.size < 2) return
        val line = Polyline(binding.mapActivity).apply {
            outlinePaint.color = ContextCompat.getColor(this@ActivityDetailActivity, TypeColors.of(detail.type))
            outlinePaint.strokeWidth = 7f
            setPoints(points)
            // No info window opens on tap. The listener returns false, so it does not consume the
            // tap.
            infoWindow = null
            setOnClickListener { _, _, _ -> false }
        }
        binding.mapActivity.overlays.add(line)
        // Zooming waits until after layout, because the view has no size before then. Scaling the
        // box by 1.2 widens it by 20% so the line does not touch the edges.
        binding.mapActivity.post {
            binding.mapActivity.zoomToBoundingBox(BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), false)
        }
        binding.mapActivity.invalidate()
    }

    /** The strip of photos belonging to this activity. */
    private suspend fun renderPhotos() {
        val photos = ActivityDetail.photosOf(
            (application as DorvoroApplication).routeRepository.observePhotos().first(),
            activityId,
            { photo -> photo.activityId },
            { photo -> photo.poiId },
            { photo -> photo.takenAt },
            { photo -> photo.id },
        )
        binding.activityPhotos.removeAllViews()
        binding.activityPhotosScroll.visibility = if (photos.isEmpty()) View.GONE else View.VISIBLE
        val density = resources.displayMetrics.density
        // One viewer list for the activity; a tile opens the viewer at itself so it can scroll through the rest.
        val viewer = photos.map { photo -> PhotoViewer.of(photo, binding.textActivityTitle.text?.toString()) }
        for (photo in photos) {
            val tile = ImageView(this).apply {
                // Sizes are in dp: at density 2.0 a tile is 240 by 162 px with a 16 px gap.
                layoutParams = LinearLayout.LayoutParams((PhotoTile.STRIP_WIDTH_DP * density).toInt(), (PhotoTile.STRIP_HEIGHT_DP * density).toInt())
                    .apply { marginEnd = (8 * density).toInt() }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = photo.caption ?: getString(R.string.photo_one)
                setOnClickListener { PhotoViewer.of(viewer, photo.id).show(supportFragmentManager, "PhotoViewer") }
            }
            binding.activityPhotos.addView(tile)
            PhotoImages.tileInto(tile, photo.id, photo.thumbPath, lifecycleScope)
        }
    }

    /**
     * Which planned routes this activity has covered, in one call.
     *
     * A 404 hides the card; any other failure keeps it and says the lookup failed.
     * Routes not walked at all are left out.
     */
    private suspend fun loadRoutes() {
        val result = runCatching { withContext(Dispatchers.IO) { fetchRoutes(this@ActivityDetailActivity, this@ActivityDetailActivity) } }
        val list = binding.listActivityRoutes
        list.removeAllViews()
        val failure = result.exceptionOrNull()
        if (failure == null) {
            val data = result.getOrThrow()
            // Only partly walked and walked routes are listed.
            val covered = data.matches.filter { match ->
                WalkStatus.fromWire(match.walkStatus) != WalkStatus.NOT_WALKED
            }
            // A successful answer with no covered routes keeps the card and says so.
            if (covered.isEmpty()) {
                binding.textActivityRoutesNote.setText(R.string.activity_routes_none)
                return
            }
            for (match in covered) {
                val row = layoutInflater.inflate(R.layout.item_route_walk, list, false)
                row.findViewById<TextView>(R.id.walk_date).text = match.folder ?: ""
                row.findViewById<TextView>(R.id.walk_title).text = match.title
                val pct = row.findViewById<TextView>(R.id.walk_coverage)
                val walked = WalkStatus.fromWire(match.walkStatus) == WalkStatus.WALKED
                // Coverage is rounded to a whole percent, so 87.4 shows as "87%".
                pct.text = String.format(Locale.getDefault(), "%.0f%%", match.coveragePct)
                pct.setBackgroundResource(if (walked) R.drawable.bg_walk_badge_walked else R.drawable.bg_walk_badge_partly)
                // Walked routes get a white label on the walked badge. Partly walked routes use
                // the partly colour.
                pct.setTextColor(ContextCompat.getColor(this@ActivityDetailActivity, if (walked) R.color.white else R.color.partly))
                row.contentDescription = getString(R.string.activity_route_open)
                row.setOnClickListener {
                    startActivity(
                        Intent(this@ActivityDetailActivity, RouteDetailActivity::class.java)
                            .putExtra("route_id", match.routeId),
                    )
                }
                list.addView(row)
            }
            // The note states the walked and partly-walked thresholds as whole percents.
            binding.textActivityRoutesNote.text = getString(
                R.string.detail_walks_rule,
                data.thresholds.walkedPct.roundToInt(),
                data.thresholds.partlyWalkedPct.roundToInt(),
            )
            // Returning here keeps the success path out of the failure handling below.
            return
        }
        // 404 hides the routes card. Any other error keeps the card and shows the failure note.
        if (failure is HttpException && failure.code() == 404) {
            binding.cardRoutes.visibility = View.GONE
        } else {
            binding.textActivityRoutesNote.setText(R.string.activity_routes_failed)
        }
    }

    /**
     * Related content for this activity.
     *
     * Online, the server's answer leaves out routes and explicitly attached photos. Offline,
     * [Related.offlineForActivity] matches against the cached row and the cached photos.
     */
    private suspend fun loadRelated(summary: ActivitySummary?) {
        val card = RelatedCard(this, binding.related)
        // Any failure falls back to the offline match.
        val online = runCatching { withContext(Dispatchers.IO) { fetchRelated(this@ActivityDetailActivity, this@ActivityDetailActivity) } }.getOrNull()
        if (online != null) {
            // Routes and explicitly linked photos are dropped: the routes card and the photo strip
            // already show them.
            card.show(
                Related.fromDto(online) { section ->
                    section.group == Related.Group.ROUTES ||
                        (section.group == Related.Group.PHOTOS && section.link == Related.Link.EXPLICIT)
                },
            )
            return
        }
        val photos = (application as DorvoroApplication).routeRepository.observePhotos().first()
        // With no cached row there is nothing to match, so the card gets an empty map.
        val map = summary?.let { Related.offlineForActivity(it, photos) } ?: emptyMap()
        // The offline label appears only when there is something to label.
        card.show(map, getString(R.string.related_offline).takeIf { map.isNotEmpty() })
    }

    /** Ask the map to select this activity, then close. */
    private fun showOnMap() {
        // The selection is stored before the map is requested and this screen closes.
        PreferenceHelper.setPendingSelectActivity(this, activityId)
        PreferenceHelper.requestMap(this)
        finish()
    }

    private fun note(text: String) {
        binding.textActivityNote.text = text
        binding.textActivityNote.visibility = View.VISIBLE
    }

    override fun onResume() {
        super.onResume()
        // The osmdroid map view needs the activity's resume and pause forwarded to it.
        binding.mapActivity.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapActivity.onPause()
    }

    companion object {
        const val EXTRA_ACTIVITY_ID = "activity_id"
    }
}
