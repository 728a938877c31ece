/*
 * Shows a friend's activity or route read-only, picked by the launch intent's extras, which the
 * companion's builders set. onCreate sets up the map and starts loadActivity or loadRoute in
 * lifecycleScope. Each loader fetches through SharedContent wrapped in social {}: a failure goes
 * to failed(), otherwise the loader fills the header, stat tiles, description, track, elevation
 * and, for activities, splits and photos. It then fills the social bar and the Related card. The
 * social bar's buttons (kudos, comments, copy, follow, GPX/FIT export, navigate) are shown and
 * wired from a FriendItemActions value built by the loader.
 */
package com.dorvoro.app.ui

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.core.view.children
import androidx.lifecycle.lifecycleScope
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.data.FriendCopy
import com.dorvoro.app.data.FriendFollow
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.SharedContent
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.ActivityActivityDetailBinding
import com.dorvoro.app.overlay.RouteLine
import com.dorvoro.app.util.ActivityDetail
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.FriendItemActions
import com.dorvoro.app.util.GoogleMapsLink
import com.dorvoro.app.util.PhotoTile
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.Related
import com.dorvoro.app.util.TypeColors
import com.dorvoro.app.util.claimTouchesFromParent
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline

/**
 * A friend's read-only activity or route, loaded through [SharedContent].
 */
class SharedItemActivity : AppCompatActivity() {

    /**
     * Set first in onCreate, before any loader runs; every helper below reaches its views through
     * it.
     */
    internal lateinit var binding: ActivityActivityDetailBinding

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityActivityDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without a username there is nothing to load, so the screen closes and onCreate returns
        // before any setup or loading.
        val username = intent.getStringExtra(EXTRA_USERNAME) ?: run { finish(); return }
        // The display name falls back to the username, so the owner label always has text.
        val name = intent.getStringExtra(EXTRA_NAME) ?: username
        // getLongExtra returns 0 when the extra is absent, and takeIf turns 0 into null, so a
        // missing id and an id of 0 both close the screen.
        val id = intent.getLongExtra(EXTRA_ID, 0L).takeIf { it != 0L } ?: run { finish(); return }
        // An intent without the flag is loaded as an activity.
        val isRoute = intent.getBooleanExtra(EXTRA_ROUTE, false)

        binding.mapActivity.setTileSource(TileSourceFactory.MAPNIK)
        binding.mapActivity.setMultiTouchControls(true)
        binding.mapActivity.claimTouchesFromParent()
        // Nothing on this screen shows these two views again.
        binding.buttonActivityShowOnMap.visibility = View.GONE
        binding.cardRoutes.visibility = View.GONE

        // runCatching turns any exception while building the client into null, and the screen then
        // closes without a message.
        val api = runCatching { ApiClient.social(this) }.getOrNull()
            ?: run { finish(); return }
        val content = SharedContent(api)

        // Loading runs in lifecycleScope, so it is cancelled if the activity is destroyed
        // mid-load.
        lifecycleScope.launch {
            if (isRoute) loadRoute(content, username, name, id)
            else loadActivity(content, username, name, id)
        }

        // Keep the comment count in step with changes made in the comments sheet.
        supportFragmentManager.setFragmentResultListener(
            "comments_changed", this
        ) { _, bundle ->
            SocialBar.bindComments(binding.social.buttonComments, bundle.getInt("count")) {
                openComments(username, id)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The osmdroid map view has to receive the activity's resume and pause calls.
        binding.mapActivity.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapActivity.onPause()
    }

    internal suspend fun loadActivity(content: SharedContent, username: String, name: String, id: Long) {
        // `return failed(...)` ends loadActivity on any failed read, so nothing below runs without
        // the activity data.
        val a = when (val result = social { content.activity(username, id) }) {
            is SocialResult.Ok -> result.value
            is SocialResult.Failed -> return failed(result.failure)
        }
        // listOfNotNull drops a missing date, so an undated activity shows only the owner label.
        val meta = listOfNotNull(
            a.date?.let { DateLabels.localDate(it) },
            getString(R.string.shared_owner, name)
        )
        header(a.title, a.type, meta)
        // A zero or negative duration counts as absent and gets no tile.
        val dur = a.durationSec?.takeIf { it > 0 }
        // Tiles appear in this order: distance, duration, climbing, then sensor tiles, each only
        // when its value is present.
        val tiles = buildList {
            a.distanceKm?.let { add(getString(R.string.sheet_distance) to Figures.km(it)) }
            dur?.let { add(getString(R.string.sheet_duration) to Figures.duration(it)) }
            // Climbing is rounded to whole metres; for example, 123.6 becomes "124 m".
            a.elevationGainM?.let { add(getString(R.string.sheet_climbing) to String.format(Locale.getDefault(), "%.0f m", it)) }
            addAll(SensorsCard.tiles(this@SharedItemActivity, a.type, a.avgHr, a.maxHr, a.avgCadence))
        }
        tiles(tiles)
        description(a.description)
        // Points with fewer than two coordinates are dropped; index 0 is read as latitude and
        // index 1 as longitude.
        track(a.track.filter { it.size >= 2 }.map { p -> GeoPoint(p[0], p[1]) }, a.type, dashed = false)

        val splits = ActivityDetail.splits(a.segments)
        // The card is hidden when there are no splits, but render still runs with the empty list.
        binding.cardSplits.visibility = if (splits.isEmpty()) View.GONE else View.VISIBLE
        binding.activitySplits.let {
            // The last argument passes the viewer's pace-mode setting from preferences.
            SplitRows.render(
                it,
                null,
                splits,
                R.string.activity_split_partial,
                PreferenceHelper.isPaceMode(this),
            )
        }
        elevation(a.elevation)
        SensorsCard.show(binding.sensors, a.type, a.heartRate, a.cadence)

        // Photo strip; each tile opens the viewer over all of the activity's photos.
        val photos = (social { content.photos(username, id) } as? SocialResult.Ok)?.value.orEmpty()
        // Old tiles are cleared first, so a second load doesn't duplicate the strip.
        binding.activityPhotos.removeAllViews()
        binding.activityPhotosScroll.visibility = if (photos.isEmpty()) View.GONE else View.VISIBLE
        val owner = getString(R.string.shared_owner, name)
        // The viewer list is built once and shared by every tile; each tile's click passes the
        // full list together with its own photo's id.
        val viewerItems = photos.map { PhotoViewer.of(it, owner, username) }
        val density = resources.displayMetrics.density
        photos.forEach { photo ->
            val tile = ImageView(this).apply {
                // Tile size and margin are given in dp and multiplied by screen density; at
                // density 2.0 the 8 dp margin becomes 16 px.
                layoutParams = LinearLayout.LayoutParams(
                    (PhotoTile.STRIP_WIDTH_DP * density).toInt(),
                    (PhotoTile.STRIP_HEIGHT_DP * density).toInt()
                ).apply { marginEnd = (8 * density).toInt() }
                scaleType = ImageView.ScaleType.CENTER_CROP
                contentDescription = photo.caption ?: getString(R.string.photo_one)
                setOnClickListener {
                    PhotoViewer.of(viewerItems, photo.id).show(supportFragmentManager, "PhotoViewer")
                }
            }
            binding.activityPhotos.addView(tile)
            // Image loading is tied to lifecycleScope, so it stops with the activity.
            PhotoImages.tileInto(tile, photo.id, photo.thumbUrl, lifecycleScope)
        }

        // Social bar and item actions for this activity.
        val actions = FriendItemActions(
            isRoute = false,
            hasTrack = a.track.size >= 2,
            myCopyId = a.myCopy?.id,
        )
        // hasTrack checks the raw track size before the two-coordinate filter used for drawing.
        loadSocial(username, id, isRoute = false, actions)

        // Related items, leaving out explicitly linked photos.
        loadRelated(content, username, name, id, "activities") { row ->
            row.group == Related.Group.PHOTOS && row.link == Related.Link.EXPLICIT
        }
    }

    internal suspend fun loadRoute(content: SharedContent, username: String, name: String, id: Long) {
        // Same early-exit pattern as loadActivity: a failed read hands off to failed() and ends
        // the method.
        val r = when (val result = social { content.route(username, id) }) {
            is SocialResult.Ok -> result.value
            is SocialResult.Failed -> return failed(result.failure)
        }
        // Routes carry no date, so the meta line is the owner label only.
        header(r.title, r.type, listOf(getString(R.string.shared_owner, name)))
        val tiles = buildList {
            r.distanceKm?.let { add(getString(R.string.sheet_distance) to Figures.km(it)) }
            r.elevationGainM?.let { add(getString(R.string.sheet_climbing) to String.format(Locale.getDefault(), "%.0f m", it)) }
        }
        tiles(tiles)
        description(r.description)
        // Route points come as lat/lng fields, and a dashed line is drawn instead of the solid
        // activity line.
        track(r.track.map { p -> GeoPoint(p.lat, p.lng) }, r.type, dashed = true)
        // Routes have no splits or photo strip, so both are hidden outright.
        binding.cardSplits.visibility = View.GONE
        elevation(r.elevation)
        binding.activityPhotosScroll.visibility = View.GONE

        // Social bar and item actions; routes have no comment thread.
        val actions = FriendItemActions(
            isRoute = true,
            hasTrack = r.track.size >= 2,
            myCopyId = r.myCopy?.id,
            startLat = r.startLat,
            startLng = r.startLng,
        )
        loadSocial(username, id, isRoute = true, actions)

        // A skip predicate that is always false keeps every related row for routes.
        loadRelated(content, username, name, id, "routes") { false }
    }

    /**
     * The "Related" card for this item; rows matching [skip] are left out.
     */
    private suspend fun loadRelated(
        content: SharedContent,
        username: String,
        name: String,
        id: Long,
        kind: String,
        skip: (Related.Row) -> Boolean,
    ) {
        // Any failed read leaves the Related card as it is and shows no error.
        val dto = (social { content.related(username, kind, id) } as? SocialResult.Ok)?.value ?: return
        RelatedCard(this, binding.related, Related.Context.Friend(username, name))
            .show(Related.fromDto(dto, skip))
    }

    private fun failed(failure: SocialFailure) {
        // When the item is unavailable, the page stays open in a not-found state: only the brand
        // and not-found views are left visible among detailContent's children.
        if (failure.itemUnavailable) {
            binding.detailContent.children.forEach {
                it.visibility = if (it === binding.detailBrand || it === binding.notFound) View.VISIBLE else View.GONE
            }
            binding.notFoundBack.setOnClickListener { finish() }
        } else {
            // Any other failure shows a toast and closes the screen.
            Toast.makeText(this, R.string.shared_load_failed, Toast.LENGTH_LONG).show()
            finish()
        }
    }

    private fun header(title: String, type: String?, meta: List<String>) {
        binding.textActivityTitle.text = title
        // Meta parts are joined with a middle dot, for example "date · owner".
        binding.textActivityDate.text = meta.joinToString(" · ")
        // A blank type is treated like no type, which gives the untagged label and
        // TypeColors.of(null).
        val tag = type?.takeIf { it.isNotBlank() }
        val color = ContextCompat.getColor(this, TypeColors.of(tag))
        binding.textActivityType.text =
            tag?.replaceFirstChar { it.uppercase() } ?: getString(R.string.filter_untagged)
        binding.textActivityType.setTextColor(color)
        // The chip background is the type colour at alpha 24 of 255, about 9% opacity.
        binding.textActivityType.backgroundTintList = ColorStateList.valueOf(
            ColorUtils.setAlphaComponent(color, 24)
        )
    }

    private fun tiles(tiles: List<Pair<String, String>>) {
        binding.activityStats.removeAllViews()
        tiles.forEach { (label, value) ->
            val tile = layoutInflater.inflate(R.layout.item_stat_tile, binding.activityStats, false)
            tile.findViewById<TextView>(R.id.stat_label).text = label
            tile.findViewById<TextView>(R.id.stat_value).text = value
            binding.activityStats.addView(tile)
        }
    }

    private fun description(text: String?) {
        binding.textActivityDescription.text = text.orEmpty()
        // The text is set even when blank, but the view is hidden then.
        binding.textActivityDescription.visibility = if (text.isNullOrBlank()) View.GONE else View.VISIBLE
    }

    private fun track(points: List<GeoPoint>, type: String?, dashed: Boolean) {
        // With fewer than two points there is no line to draw, so the map card is hidden and a
        // note explains why.
        if (points.size < 2) {
            binding.cardMap.visibility = View.GONE
            binding.textActivityNote.setText(R.string.shared_no_track)
            binding.textActivityNote.visibility = View.VISIBLE
            return
        }
        // Dashed lines use an 18-on, 12-off pattern; the solid line has its info window removed,
        // so a tap opens no bubble.
        val line = if (dashed) RouteLine.dashed(binding.mapActivity, points, floatArrayOf(18f, 12f))
            else Polyline(binding.mapActivity).apply { setPoints(points); setInfoWindow(null) }
        line.outlinePaint.color = ContextCompat.getColor(this, TypeColors.of(type))
        line.outlinePaint.strokeWidth = 7f
        // Returning false marks the tap as unhandled, so the line doesn't consume map taps.
        line.setOnClickListener { _, _, _ -> false }
        binding.mapActivity.overlays.add(line)
        // Zooming is posted so it runs after layout, when the map has a size; the bounding box is
        // enlarged by a factor of 1.2 to leave a margin around the track.
        binding.mapActivity.post {
            binding.mapActivity.zoomToBoundingBox(
                BoundingBox.fromGeoPoints(points).increaseByScale(1.2f), false
            )
        }
        binding.mapActivity.invalidate()
    }

    private fun elevation(heights: List<Double>) {
        // The elevation card appears only when ActivityDetail accepts the heights as a profile.
        val ok = ActivityDetail.hasProfile(heights)
        binding.cardElevation.visibility = if (ok) View.VISIBLE else View.GONE
        if (ok) binding.activityElevation.setElevations(heights)
    }

    // ── Social bar ─────────────────────────────────────────────────────────────
    //
    // Kudos, comments and item actions for one friend activity or route.

    private suspend fun loadSocial(username: String, id: Long, isRoute: Boolean, actions: FriendItemActions) {
        // If the client can't be built, the social bar is left untouched.
        val api = runCatching { ApiClient.social(this) }.getOrNull() ?: return
        // The bar is shown as soon as the client exists, so Report is reachable even if every read
        // below fails.
        binding.social.root.visibility = View.VISIBLE
        // Any viewer can report the item.
        binding.social.buttonItemReport.visibility = View.VISIBLE
        binding.social.buttonItemReport.setOnClickListener {
            ReportSheet.show(
                supportFragmentManager,
                if (isRoute) "route" else "activity",
                id,
                binding.textActivityTitle.text?.toString(),
            )
        }
        val segment = if (isRoute) "routes" else "activities"
        // The same item segment is used for the kudos read; if the read fails, the kudos button
        // stays unbound.
        val k = (social { api.kudos(username, segment, id) } as? SocialResult.Ok)?.value
        if (k != null) {
            binding.social.root.visibility = View.VISIBLE
            showKudos(username, segment, id, KudosStateDto(k.count, k.given), k.people)
        }
        // Actions are bound whether or not kudos loaded.
        showActions(username, id, actions)
        // Comments exist for activities only; a failed read leaves the button as it is.
        if (!isRoute) {
            val cs = (social { api.comments(username, id) } as? SocialResult.Ok)?.value
            if (cs != null) {
                binding.social.root.visibility = View.VISIBLE
                // The count shown is the size of the comment list returned by the server.
                SocialBar.bindComments(binding.social.buttonComments, cs.comments.size) {
                    openComments(username, id)
                }
            }
        }
    }

    internal fun showKudos(
        username: String,
        segment: String,
        id: Long,
        state: KudosStateDto,
        people: List<PersonDto>,
    ) {
        val bar = binding.social
        // The click handler works from the state and people captured when this binding was made.
        SocialBar.bindKudos(bar.buttonKudos, state, false) {
            // Toggle the kudos and redraw the button and the names from the server's answer.
            lifecycleScope.launch {
                ShowKudosUpdate(bar, username, segment, id, state, this@SharedItemActivity, people)()
            }
        }
        // An empty names text hides the line entirely.
        val peopleText = SocialBar.people(this, people)
        bar.textKudosPeople.text = peopleText
        bar.textKudosPeople.visibility =
            if (peopleText.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun openComments(username: String, id: Long) {
        // The thread key is built from the activity id, since only activities reach this method.
        CommentsSheet.show(
            supportFragmentManager,
            username,
            id,
            binding.textActivityTitle.text?.toString(),
            "activity:$id",
        )
    }

    internal fun showActions(username: String, id: Long, actions: FriendItemActions) {
        val b = binding.social
        // An existing copy can be opened; otherwise the item can be copied when allowed.
        b.buttonCopyRoute.isEnabled = true
        when {
            // Opening an existing copy takes priority over copying again; the `!!` relies on
            // myCopyId being set whenever canOpenCopy is true.
            actions.canOpenCopy -> {
                b.buttonCopyRoute.setText(R.string.shared_open_copy)
                b.buttonCopyRoute.visibility = View.VISIBLE
                b.buttonCopyRoute.setOnClickListener { openCopy(actions.myCopyId!!) }
            }
            actions.canCopy -> {
                b.buttonCopyRoute.setText(R.string.route_copy)
                b.buttonCopyRoute.visibility = View.VISIBLE
                b.buttonCopyRoute.setOnClickListener { copyItem(username, id, actions) }
            }
            else -> b.buttonCopyRoute.visibility = View.GONE
        }
        b.buttonItemGpx.visibility = if (actions.canGpx) View.VISIBLE else View.GONE
        // Listeners are set even when a button is hidden, so showing it later needs no rebinding.
        b.buttonItemGpx.setOnClickListener { exportGpx(username, id) }
        b.buttonItemFit.visibility = if (actions.canFit) View.VISIBLE else View.GONE
        b.buttonItemFit.setOnClickListener { exportFit(id) }
        // Navigation hands the route's start to Google Maps.
        b.buttonItemNavigate.visibility = if (actions.canNavigate) View.VISIBLE else View.GONE
        b.buttonItemNavigate.setOnClickListener { navigateToStart(actions) }
        // The action row is shown if any of its three buttons is offered.
        b.rowItemActions.visibility =
            if (actions.canGpx || actions.canFit || actions.canNavigate) View.VISIBLE else View.GONE
        // Re-enabled on each bind, since follow() disables it while it runs.
        b.buttonItemFollow.isEnabled = true
        b.buttonItemFollow.visibility = if (actions.canFollow) View.VISIBLE else View.GONE
        b.buttonItemFollow.setOnClickListener { follow(username, id, actions) }
        // Show the bar whenever any action is offered.
        if (actions.canFollow || actions.canGpx || actions.canFit || actions.canNavigate) {
            // This only ever makes the bar visible and never hides it, because kudos or comments
            // may already have shown it.
            b.root.visibility = View.VISIBLE
        }
    }

    // Follows the item: finds or creates this viewer's local copy, then opens it for navigation.
    private fun follow(username: String, id: Long, actions: FriendItemActions) {
        val btn = binding.social.buttonItemFollow
        // Disabled while the follow runs, so a second tap can't start another; it is re-enabled
        // only on outcomes that keep the screen open.
        btn.isEnabled = false
        lifecycleScope.launch {
            val api = runCatching { ApiClient.social(this@SharedItemActivity) }.getOrNull()
            val repo = (application as DorvoroApplication).routeRepository
            // Without a client, prepare is never called and the outcome is NeedsConnection.
            val outcome = if (api == null) {
                FriendFollow.Outcome.NeedsConnection
            } else {
                // prepare receives the known copy id and four steps: copy the item, look up this
                // viewer's copy id again, refresh the local route repository, and check whether a
                // route id is cached locally.
                FriendFollow.prepare(
                    actions.myCopyId,
                    { FriendCopy.copy(api, username, id, actions.isRoute) },
                    { myCopyId(SharedContent(api), username, id, actions.isRoute) },
                    { repo.refresh(this@SharedItemActivity) },
                    { routeId -> repo.cachedRoute(routeId) != null },
                )
            }
            when (outcome) {
                is FriendFollow.Outcome.Ready -> {
                    if (outcome.savedNow) {
                        Toast.makeText(this@SharedItemActivity, R.string.shared_follow_saved, Toast.LENGTH_LONG).show()
                    }
                    // The route id is stored for navigation and the map is requested before this
                    // screen closes.
                    PreferenceHelper.setNavigatingRouteId(this@SharedItemActivity, outcome.routeId)
                    PreferenceHelper.requestMap(this@SharedItemActivity)
                    finish()
                }
                FriendFollow.Outcome.NeedsConnection -> {
                    btn.isEnabled = true
                    Toast.makeText(
                        this@SharedItemActivity, R.string.shared_follow_needs_connection, Toast.LENGTH_LONG,
                    ).show()
                }
                is FriendFollow.Outcome.Failed -> {
                    btn.isEnabled = true
                    // Server messages are shown as they are; anything else gets the generic text.
                    val failure = outcome.failure
                    // A null failure, or one whose server message isn't meant to be shown, gets
                    // the generic text.
                    val text = if (failure != null && FailureText.usesServerMessage(failure)) {
                        failure.message.orEmpty()
                    } else {
                        getString(R.string.shared_follow_failed)
                    }
                    Toast.makeText(this@SharedItemActivity, text, Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun openCopy(myCopyId: Long) {
        // The copy opens in the route detail screen, keyed by its route id.
        startActivity(Intent(this, RouteDetailActivity::class.java).putExtra("route_id", myCopyId))
    }

    /**
     * Copies the item into this viewer's own routes; on success the bar offers the new copy.
     */
    private fun copyItem(username: String, id: Long, actions: FriendItemActions) {
        // Disabled so the copy can't start twice while it runs.
        binding.social.buttonCopyRoute.isEnabled = false
        // On success the bar is rebound with the new id, which turns the button into "open copy".
        lifecycleScope.launch { CopyItemAction(username, id, actions, this@SharedItemActivity).follow() }
    }

    /** This viewer's existing copy of the item, if any. */
    internal suspend fun myCopyId(
        content: SharedContent,
        username: String,
        id: Long,
        isRoute: Boolean,
    ): Long? =
        if (isRoute) {
            (social { content.route(username, id) } as? SocialResult.Ok)?.value?.myCopy?.id
        } else {
            (social { content.activity(username, id) } as? SocialResult.Ok)?.value?.myCopy?.id
        }

    /**
     * Exports the friend's item as GPX and hands it to a share chooser.
     */
    private fun exportGpx(username: String, id: Long) {
        val btn = binding.social.buttonItemGpx
        btn.isEnabled = false
        lifecycleScope.launch {
            try {
                // A blank or missing title falls back to the app name.
                val title = binding.textActivityTitle.text?.toString()?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.app_name)
                // The GPX file is prepared on the IO dispatcher; only the chooser launch runs on
                // the main thread.
                val share = withContext(Dispatchers.IO) { ExportGpxSend(this@SharedItemActivity, username, id, title).prepare() }
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.detail_export_chooser)))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(this@SharedItemActivity, R.string.detail_export_no_app, Toast.LENGTH_LONG).show()
                }
            } catch (ce: CancellationException) {
                // Cancellation is rethrown so the generic Exception catch below doesn't swallow
                // coroutine cancellation.
                throw ce
            } catch (_: Exception) {
                Toast.makeText(this@SharedItemActivity, R.string.detail_export_failed, Toast.LENGTH_LONG).show()
            } finally {
                // finally re-enables the button on every path, including cancellation.
                btn.isEnabled = true
            }
        }
    }

    /**
     * Exports the friend's activity as FIT and hands it to a share chooser.
     */
    private fun exportFit(id: Long) {
        val btn = binding.social.buttonItemFit
        btn.isEnabled = false
        lifecycleScope.launch {
            try {
                // Same title fallback as the GPX export.
                val title = binding.textActivityTitle.text?.toString()?.takeIf { it.isNotBlank() }
                    ?: getString(R.string.app_name)
                // Unlike the GPX export, the FIT export is built from the id alone, without the
                // username.
                val share = withContext(Dispatchers.IO) {
                    ExportFitSend(this@SharedItemActivity, id, title).prepare()
                }
                try {
                    startActivity(Intent.createChooser(share, getString(R.string.detail_export_fit_chooser)))
                } catch (_: ActivityNotFoundException) {
                    Toast.makeText(
                        this@SharedItemActivity,
                        R.string.detail_export_fit_no_app,
                        Toast.LENGTH_LONG,
                    ).show()
                }
            } catch (ce: CancellationException) {
                // Rethrown for the same reason as in exportGpx.
                throw ce
            } catch (_: Exception) {
                Toast.makeText(this@SharedItemActivity, R.string.detail_export_fit_failed, Toast.LENGTH_LONG).show()
            } finally {
                // The button comes back on every path.
                btn.isEnabled = true
            }
        }
    }

    /**
     * Opens the route's start point in Google Maps.
     */
    private fun navigateToStart(actions: FriendItemActions) {
        // If either start coordinate is missing, the tap does nothing.
        val lat = actions.startLat ?: return
        val lng = actions.startLng ?: return
        try {
            // An ACTION_VIEW intent with no app to handle it throws ActivityNotFoundException,
            // which is shown as a toast.
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(GoogleMapsLink.url(lat, lng))))
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(this, R.string.map_open_in_google_maps_failed, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * The extra keys are private, so callers must build launch intents through activity() or
     * route().
     */
    companion object {
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_ID = "id"
        private const val EXTRA_ROUTE = "route"

        /**
         * Builds an intent that opens an activity, with the route flag set to false.
         */
        fun activity(context: Context, username: String, name: String, id: Long) =
            intent(context, username, name, id, route = false)

        /**
         * Builds an intent that opens a route, with the route flag set to true.
         */
        fun route(context: Context, username: String, name: String, id: Long) =
            intent(context, username, name, id, route = true)

        /**
         * Writes all four extras that onCreate reads; a username and a non-zero id are needed, or
         * the screen closes at once.
         */
        private fun intent(context: Context, username: String, name: String, id: Long, route: Boolean) =
            Intent(context, SharedItemActivity::class.java)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_NAME, name)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_ROUTE, route)
    }
}
