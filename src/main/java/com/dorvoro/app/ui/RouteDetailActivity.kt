/*
 * Loads one route's detail on a background thread, falls back to the device's cached copy when
 * that load fails, and renders everything on this page from a single RouteDetailDto. The `route`
 * field holds whatever was last rendered, and the later actions read it: navigation, the type
 * change and the export title. Walks and then related items load one after the other in the same
 * coroutine, after the path is on screen. Kudos load only after an online detail. Share, GPX
 * export and FIT export each disable their own button while their call runs and re-enable it in
 * `finally`.
 */
package com.dorvoro.app.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.graphics.ColorUtils
import androidx.lifecycle.lifecycleScope
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.KudosStateDto
import com.dorvoro.app.api.ModerationState
import com.dorvoro.app.api.RouteDetailDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.TrackPointDto
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.database.CachedRoute
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.databinding.ActivityRouteDetailBinding
import com.dorvoro.app.overlay.RouteLine
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.Related
import com.dorvoro.app.util.TypeColors
import com.dorvoro.app.util.WalkBadge
import com.dorvoro.app.util.claimTouchesFromParent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.first
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import org.osmdroid.tileprovider.tilesource.TileSourceFactory
import org.osmdroid.util.BoundingBox
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.overlay.Polyline
import java.util.Locale
import kotlin.math.roundToInt

/**
 * Full read of one recorded path: its title, facts, description and track.
 *
 * Online it asks the server for the whole record. Offline it falls back to
 * the copy already cached on the device, and the page says when it is that
 * old copy.
 */
class RouteDetailActivity : AppCompatActivity() {

    /**
     * Set first thing in onCreate; every other member reaches the views through it.
     */
    private lateinit var binding: ActivityRouteDetailBinding

    /**
     * Null until load renders something. Actions that need it either return early (navigation,
     * type change) or use a fallback title (exports).
     */
    private var route: RouteDetailDto? = null
    /**
     * Kept only when a line was drawn, which needs more than one track point, so saveType can
     * recolour it without rebuilding the overlay.
     */
    private var trackLine: Polyline? = null
    /**
     * Assigned in onCreate before load starts, so render can always reach it.
     */
    private lateinit var visibility: VisibilityPicker

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityRouteDetailBinding.inflate(layoutInflater)
        setContentView(binding.root)

        binding.mapDetail.setTileSource(TileSourceFactory.MAPNIK)
        binding.mapDetail.setMultiTouchControls(true)
        binding.mapDetail.claimTouchesFromParent()

        // 0 is the default for a missing extra, so a page opened without a route id closes before
        // any repository or network work.
        val routeId = intent.getLongExtra(EXTRA_ROUTE_ID, 0L)
        if (routeId == 0L) { finish(); return }

        val repository = (application as DorvoroApplication).routeRepository
        // The picker is told this is a route and which two strings to use. A chosen value goes
        // straight to setVisibility for this route id.
        visibility = VisibilityPicker(
            this, binding.visibility, ContentKind.ROUTE,
            R.string.visibility_sheet_route, R.string.visibility_is_default_route,
        ) { v ->
            // The repository mirrors the server's answer into the local copy.
            setVisibility(repository, this, routeId, v)
        }

        binding.buttonDetailNavigate.setOnClickListener { navigateToStart() }
        binding.buttonDetailNavigateEnd.setOnClickListener { navigateToEnd() }
        binding.buttonDetailShare.setOnClickListener {
            // A private-only account cannot send a share link; the page says why.
            if (ServerConfig.accountStatus(this).isPrivateOnly) {
                Toast.makeText(this, R.string.share_needs_email, Toast.LENGTH_LONG).show()
            } else {
                share(routeId)
            }
        }
        binding.buttonDetailExport.setOnClickListener { exportGpx(routeId) }
        binding.buttonDetailExportFit.setOnClickListener { exportFit(routeId) }
        // Following stores the route as the one being navigated and asks for the map; the page
        // then closes so the map shows.
        binding.buttonDetailFollow.setOnClickListener {
            PreferenceHelper.setNavigatingRouteId(this, routeId)
            PreferenceHelper.requestMap(this)
            finish()
        }
        // Same hand-off as Follow, but the route is only marked for selection, not navigation.
        binding.buttonDetailShowOnMap.setOnClickListener {
            PreferenceHelper.setPendingSelectRoute(this, routeId)
            PreferenceHelper.requestMap(this)
            finish()
        }

        // The photo viewer's "show on map" (own photos): the spot is framed on the map, which is
        // shown in place of this page.
        PhotoViewer.showOnMapInstead(this)

        // Started last, so every listener and the visibility picker exist before render runs.
        load(routeId)
    }

    private fun load(routeId: Long) {
        lifecycleScope.launch {
            // runCatching turns any failure of the online load into null, and null is what selects
            // the cached fallback below.
            val online = runCatching { withContext(Dispatchers.IO) { loadDetail(this@RouteDetailActivity, routeId) } }.getOrNull()
            if (online != null) {
                route = online
                render(online)
                // Kudos are fetched only in the online branch; the offline page never shows them.
                loadKudos(routeId)
            } else {
                val cached = withContext(Dispatchers.IO) { loadCached(this@RouteDetailActivity, routeId) }
                if (cached == null) {
                    Toast.makeText(this@RouteDetailActivity, getString(R.string.detail_load_failed), Toast.LENGTH_LONG).show()
                    finish()
                    return@launch
                }
                // Offline: show the cached copy and mark it as such.
                route = fromCache(cached)
                // render gets its own conversion of the cached row; `route` holds an equal one
                // from the line above.
                render(fromCache(cached))
                // The offline label is made visible only here, so an online render never shows it.
                binding.textDetailOffline.visibility = View.VISIBLE
            }
            // Walks and related load after the path.
            loadWalks(routeId)
            // Runs after loadWalks has finished, since both are suspend calls in sequence. Neither
            // runs when the cache was also missing, because the coroutine returned above.
            loadRelated(routeId)
        }
    }

    /** Rebuild enough of the wire shape from the cached copy to render it. */
    private fun fromCache(c: CachedRoute): RouteDetailDto {
        // trackJson is read as a list of number lists. Unreadable JSON yields an empty track, and
        // entries with fewer than two numbers are dropped. For [[52.1,4.3],[52.2]] the result is
        // one point (52.1, 4.3). Only the first two numbers of each entry are used.
        val track = runCatching {
            Json.decodeFromString(
                ListSerializer(ListSerializer(Double.serializer())), c.trackJson,
            )
        }.getOrDefault(emptyList())
            .mapNotNull { pair -> if (pair.size >= 2) TrackPointDto(pair[0], pair[1]) else null }
        // The start comes from the first track point, so an empty track leaves startLat/startLng
        // null and Navigate-to-start does nothing. Fields not passed here, such as copiedFrom,
        // take the DTO's defaults.
        return RouteDetailDto(
            id = c.id,
            title = c.title,
            type = c.activityType,
            description = c.description,
            folder = c.folder,
            distanceKm = c.distanceKm,
            elevationGainM = c.elevationGainM,
            startLat = track.firstOrNull()?.lat,
            startLng = track.firstOrNull()?.lng,
            track = track,
            walkStatus = c.walkStatus.wire,
            walkedCount = c.walkedCount,
            lastWalkedAt = c.lastWalkedAt,
            bestCoveragePct = c.bestCoveragePct,
            visibility = c.visibility?.wire,
            shareLock = c.shareLock,
            moderationState = c.moderation.wire,
        )
    }

    /**
     * Load the walks that count for this path. Each row opens its activity,
     * where the coverage can be read.
     */
    private suspend fun loadWalks(routeId: Long) {
        // The two-argument call resolves to a different loadWalks, not to this method. Any failure
        // becomes null.
        val result = runCatching {
            withContext(Dispatchers.IO) { loadWalks(this@RouteDetailActivity, routeId) }
        }.getOrNull()
        val list = binding.listDetailWalks
        // Cleared before every outcome, so a failure or an empty answer never leaves old rows
        // beside the note.
        list.removeAllViews()
        // A failure is reported as a failure, not as no walks.
        val shown = result ?: run {
            binding.textDetailWalksNote.text = getString(R.string.detail_walks_failed)
            return
        }
        // The thresholds are percentages and are rounded only for display; 79.6 shows as 80.
        val rule = shown.thresholds
        if (shown.matches.isEmpty()) {
            binding.textDetailWalksNote.text = getString(R.string.detail_walks_none, rule.walkedPct.roundToInt())
            return
        }
        for (match in shown.matches) {
            val row = layoutInflater.inflate(R.layout.item_route_walk, list, false)
            // A walk without a date shows a dash instead.
            row.findViewById<TextView>(R.id.walk_date).text = match.date?.let { DateLabels.localDate(it) } ?: "—"
            row.findViewById<TextView>(R.id.walk_title).text = match.title
            val badge = row.findViewById<TextView>(R.id.walk_coverage)
            // Only WALKED gets the filled badge and white text; any other status gets the
            // partly-walked style.
            val walked = WalkStatus.fromWire(match.walkStatus) == WalkStatus.WALKED
            // Coverage is shown without decimals in the device locale, so 87.5 becomes "88%".
            badge.text = String.format(Locale.getDefault(), "%.0f%%", match.coveragePct)
            badge.setBackgroundResource(
                if (walked) R.drawable.bg_walk_badge_walked else R.drawable.bg_walk_badge_partly,
            )
            badge.setTextColor(ContextCompat.getColor(this, if (walked) R.color.white else R.color.partly))
            row.contentDescription = getString(R.string.detail_walk_open)
            row.setOnClickListener { openWalk(match.activityId) }
            list.addView(row)
        }
        // Say how "walked" and "partly walked" are judged.
        binding.textDetailWalksNote.text = getString(
            R.string.detail_walks_rule,
            rule.walkedPct.roundToInt(),
            rule.partlyWalkedPct.roundToInt(),
        )
    }

    /**
     * Load what overlaps this path: from the server when online, otherwise
     * from this device's own records.
     */
    private suspend fun loadRelated(routeId: Long) {
        // A fresh card is built for each call around the same included layout.
        val card = RelatedCard(this, binding.related)

        val online = runCatching {
            withContext(Dispatchers.IO) { loadRelatedOnline(this@RouteDetailActivity, routeId) }
        }.getOrNull()
        if (online != null) {
            card.show(Related.fromDto(online) { it.group == Related.Group.ACTIVITIES })
            return
        }

        // Offline: only this device's own records can be shown.
        val repository = (application as DorvoroApplication).routeRepository
        // With no cached route the method returns and the card is left as constructed.
        val route = withContext(Dispatchers.IO) { loadRelatedCached(repository, routeId) } ?: return
        // first() takes one snapshot of the photo and POI streams; later changes do not refresh
        // the card.
        val items = Related.offlineForRoute(
            route,
            repository.observePhotos().first(),
            repository.observePois().first(),
        )
        // The offline note is passed only when there is something to show.
        card.show(items, getString(R.string.related_offline).takeIf { items.isNotEmpty() })
    }

    /**
     * Same hand-off as Show on map: the activity id is stored for the map, the map is requested,
     * and this page closes.
     */
    private fun openWalk(activityId: Long) {
        // Hand the activity to the map and close this page.
        PreferenceHelper.setPendingSelectActivity(this, activityId)
        PreferenceHelper.requestMap(this)
        finish()
    }

    /**
     * Load the kudos on this path together with the signed-in user's own.
     * Without a session nothing is shown.
     */
    private suspend fun loadKudos(routeId: Long) {
        // Without a SignedIn session the method returns here, and the social bar is only made
        // visible further down.
        val me = (ServerConfig.session(this).value as? ServerConfig.Session.SignedIn)
            ?.username ?: return
        // Any result other than Ok ends the method silently, leaving the bar as it was.
        val kudos = (social { loadKudos(this@RouteDetailActivity, me, routeId) } as? SocialResult.Ok)
            ?.value ?: return
        binding.social.root.visibility = View.VISIBLE
        SocialBar.bindKudos(
            binding.social.buttonKudos,
            // The count, and whether the signed-in user has given one.
            KudosStateDto(kudos.count, kudos.given),
            true,
        ) { }
        val names = SocialBar.people(this, kudos.people)
        binding.social.textKudosPeople.text = names
        // The names line is hidden rather than left empty when nobody has given kudos.
        binding.social.textKudosPeople.visibility = if (names.isEmpty()) View.GONE else View.VISIBLE
    }

    private fun render(detail: RouteDetailDto) {
        binding.textDetailTitle.text = detail.title
        visibility.subtitle = detail.title
        visibility.show(
            Visibility.fromWire(detail.visibility),
            detail.shareLock,
            ModerationState.fromWire(detail.moderationState),
        )

        // Parts are joined with " · ". With 12.34 km, a climb of 0 and folder "Hikes" this gives
        // "12.3 km · Hikes", since a zero climb is skipped. Decimals follow the device locale.
        val meta = buildList {
            detail.distanceKm?.let { add(String.format(Locale.getDefault(), "%.1f km", it)) }
            detail.elevationGainM?.takeIf { it > 0 }?.let {
                add(String.format(Locale.getDefault(), "%.0f m up", it))
            }
            add(detail.folder)
            // A copied path says whom it was copied from.
            detail.copiedFrom?.let {
                add(getString(R.string.route_copied_from, it.shownName))
            }
        }.joinToString(" · ")
        binding.textDetailMeta.text = meta

        // The chip takes its colour from the same type lookup as the track line below.
        renderTypeChip(detail.type)

        WalkBadge.bind(
            binding.textDetailWalkBadge,
            WalkStatus.fromWire(detail.walkStatus),
            detail.walkedCount,
            detail.bestCoveragePct,
            detail.lastWalkedAt,
        )

        // Each reported quantity is a tile. Only values present are shown; a
        // climb of 0 m is left out.
        binding.detailStats.removeAllViews()
        // The same two values as the meta line, but as label/value pairs. A climb of 640.4 becomes
        // "640 m".
        val stats = buildList {
            detail.distanceKm?.let {
                add(getString(R.string.sheet_distance) to String.format("%.1f km", it))
            }
            detail.elevationGainM?.takeIf { it > 0 }?.let {
                add(getString(R.string.sheet_climbing) to String.format("%.0f m", it))
            }
        }
        for ((label, value) in stats) {
            val tile = layoutInflater.inflate(R.layout.item_stat_tile, binding.detailStats, false)
            tile.findViewById<TextView>(R.id.stat_label).text = label
            tile.findViewById<TextView>(R.id.stat_value).text = value
            binding.detailStats.addView(tile)
        }
        // Only a destination that is really known is offered.
        binding.buttonDetailNavigateEnd.visibility =
            if (detail.endToShow() != null) View.VISIBLE else View.GONE

        binding.textDetailDescription.text = detail.description.orEmpty()
        binding.textDetailDescription.visibility =
            if (detail.description.isNullOrBlank()) View.GONE else View.VISIBLE

        val geo = detail.track.map { GeoPoint(it.lat, it.lng) }
        // A track with zero or one point draws no line and leaves trackLine null. The map is then
        // not zoomed either.
        if (geo.size > 1) {
            val line = RouteLine.dashed(binding.mapDetail, geo, TypeColors.routeDash(13.0))
            line.outlinePaint.color = ContextCompat.getColor(this, TypeColors.of(detail.type))
            line.outlinePaint.strokeWidth = 7f
            // Passive here: the line is the subject of the screen, not a target.
            line.setOnClickListener { _, _, _ -> false }
            trackLine = line
            binding.mapDetail.overlays.add(line)
            // The zoom is posted so it runs after the current layout pass. The 1.2 scale widens
            // the box so the line does not touch the edges.
            binding.mapDetail.post {
                binding.mapDetail.zoomToBoundingBox(
                    BoundingBox.fromGeoPoints(geo).increaseByScale(1.2f),
                    false,
                )
            }
        }

        // The elevation profile needs at least two heights; otherwise the card
        // is left out.
        val elevations = detail.track.mapNotNull { it.ele }
        binding.cardElevation.visibility = if (elevations.size >= 2) View.VISIBLE else View.GONE
        binding.elevationProfile.setElevations(elevations)
    }

    /** Show the type the route wears and let the user change it. */
    private fun renderTypeChip(type: String?) {
        // A blank type counts as no type. The chip then shows the "set type" prompt and the
        // no-type colour.
        val normalized = type?.takeIf { it.isNotBlank() }
        val colour = ContextCompat.getColor(this, TypeColors.of(normalized))
        binding.textDetailType.apply {
            // Only the first letter is raised: "hike" shows as "Hike".
            text = normalized?.let { it.replaceFirstChar { c -> c.uppercase() } }
                ?: getString(R.string.detail_type_set)
            setTextColor(colour)
            // The background is the type colour at a low alpha (0x18 of 0xFF), so the chip tints
            // faintly behind full-colour text.
            backgroundTintList = ColorStateList.valueOf(
                ColorUtils.setAlphaComponent(colour, 0x18),
            )
            visibility = View.VISIBLE
            setOnClickListener { chooseType() }
        }
    }

    private fun chooseType() {
        val labels = resources.getStringArray(R.array.route_type_labels)
        val values = resources.getStringArray(R.array.route_type_values)
        // The type is compared in lower case against the value array, which lines up index for
        // index with the labels.
        val current = route?.type?.lowercase().orEmpty()
        // An unknown or missing type gives -1, which is raised to 0, so the first option is
        // preselected. Picking it then still saves, because it differs from the current value.
        val checked = values.indexOf(current).coerceAtLeast(0)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.detail_type_dialog_title)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                dialog.dismiss()
                // Picking the type the route already wears saves nothing.
                if (values[which] != current) saveType(values[which])
            }
            .setNegativeButton(R.string.import_cancel, null)
            .show()
    }

    private fun saveType(type: String) {
        // Nothing is saved before a route has been rendered.
        val original = route ?: return
        lifecycleScope.launch {
            try {
                val saved = withContext(Dispatchers.IO) { updateRouteType(this@RouteDetailActivity, original, type) }
                // Only the type from the server's answer is copied into `route`; every other field
                // stays as loaded.
                route = original.copy(type = saved.type)
                renderTypeChip(saved.type)
                // Repaint the line in the type's own colour.
                trackLine?.let {
                    it.outlinePaint.color =
                        ContextCompat.getColor(this@RouteDetailActivity, TypeColors.of(saved.type))
                    binding.mapDetail.invalidate()
                }
            } catch (e: Exception) {
                Toast.makeText(this@RouteDetailActivity, getString(R.string.detail_type_failed), Toast.LENGTH_LONG).show()
            }
        }
    }

    /** Hand the start of the path to a turn-by-turn app. */
    private fun navigateToStart() {
        // A route with no start coordinates, for example a cached one with an empty track,
        // silently does nothing.
        val detail = route ?: return
        val lat = detail.startLat ?: return
        val lng = detail.startLng ?: return
        navigateTo(lat, lng)
    }

    /** Hand the end of the path to a turn-by-turn app. */
    private fun navigateToEnd() {
        val dest = route?.endToShow() ?: return
        navigateTo(dest.lat, dest.lng)
    }

    private fun navigateTo(lat: Double, lng: Double) {
        // The navigation URI asks for driving mode. When no installed app handles it, the same
        // intent is pointed at the web directions URL instead.
        val nav = Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=$lat,$lng&mode=d"))
        if (nav.resolveActivity(packageManager) == null) {
            nav.data = Uri.parse("https://www.google.com/maps/dir/?api=1&destination=$lat,$lng")
        }
        startActivity(nav)
    }

    private fun share(routeId: Long) {
        // Disabled for the whole request, which keeps repeated taps from creating several links.
        binding.buttonDetailShare.isEnabled = false
        lifecycleScope.launch {
            try {
                val link = withContext(Dispatchers.IO) { createRouteShare(this@RouteDetailActivity, routeId) }
                val send = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, link.url)
                }
                startActivity(Intent.createChooser(send, getString(R.string.detail_share)))
            } catch (cause: Exception) {
                // Any exception from creating the link or starting the chooser is turned into a
                // SocialFailure to pick the message.
                val failure = SocialFailure.from(cause)
                // The server's own reason is shown only when it is meant for users.
                val message = if (FailureText.usesServerMessage(failure)) failure.message
                    else getString(R.string.detail_share_failed)
                Toast.makeText(this@RouteDetailActivity, message, Toast.LENGTH_LONG).show()
            } finally {
                binding.buttonDetailShare.isEnabled = true
            }
        }
    }

    /** Save the line out as a GPX and hand it to another app. */
    private fun exportGpx(routeId: Long) {
        binding.buttonDetailExport.isEnabled = false
        lifecycleScope.launch {
            try {
                // Without a loaded route the file is named after the app instead.
                val title = route?.title ?: getString(R.string.app_name)
                val send = withContext(Dispatchers.IO) { exportGpxSend(this@RouteDetailActivity, routeId, title) }
                // The inner catch separates "no app to receive the file" from a failure to build
                // it, which the outer catch reports.
                try {
                    startActivity(Intent.createChooser(send, getString(R.string.detail_export_chooser)))
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(this@RouteDetailActivity, R.string.detail_export_no_app, Toast.LENGTH_LONG).show()
                }
            } catch (e: Exception) {
                Toast.makeText(this@RouteDetailActivity, R.string.detail_export_failed, Toast.LENGTH_LONG).show()
            } finally {
                binding.buttonDetailExport.isEnabled = true
            }
        }
    }

    /** Save the line out as a FIT and hand it to another app. */
    private fun exportFit(routeId: Long) {
        binding.buttonDetailExportFit.isEnabled = false
        lifecycleScope.launch {
            try {
                val title = route?.title ?: getString(R.string.app_name)
                // Same flow as exportGpx, with its own chooser title and messages.
                val send = withContext(Dispatchers.IO) { exportFitSend(this@RouteDetailActivity, routeId, title) }
                try {
                    startActivity(
                        Intent.createChooser(send, getString(R.string.detail_export_fit_chooser)),
                    )
                } catch (e: ActivityNotFoundException) {
                    Toast.makeText(
                        this@RouteDetailActivity, R.string.detail_export_fit_no_app, Toast.LENGTH_LONG,
                    ).show()
                }
            } catch (e: Exception) {
                Toast.makeText(
                    this@RouteDetailActivity, R.string.detail_export_fit_failed, Toast.LENGTH_LONG,
                ).show()
            } finally {
                binding.buttonDetailExportFit.isEnabled = true
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The map view is resumed and paused together with the activity.
        binding.mapDetail.onResume()
    }

    override fun onPause() {
        super.onPause()
        binding.mapDetail.onPause()
    }

    companion object {
        /**
         * Read in onCreate; a missing or 0 value closes the page.
         */
        const val EXTRA_ROUTE_ID = "route_id"
    }
}
