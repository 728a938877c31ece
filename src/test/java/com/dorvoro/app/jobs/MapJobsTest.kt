/*
 * Drives MainActivity's map tab end to end under Robolectric: each test seeds the server store
 * through the inherited store and signIn, opens the map with openMap, then acts through buttons,
 * map overlays, dialogs and the recording service, and checks what the views, the server store and
 * the local track database end up holding. Helpers turn test steps into platform events:
 * location() feeds GPS readings through the shadow location manager on a private clock that
 * advances 2 s per call, tap() projects a GeoPoint to pixels and hands it to the overlays, and
 * pick() answers the picker's latest request. started(), deliver() and pick() drain Robolectric's
 * queues of recorded starts, so each call sees only what came after the previous one.
 * MediaStoreStandIn.photos is a static table shared with the provider that openMap registers, and
 * openMap clears it first. Service tests must press the tracking button before startService, which
 * reads the start request that press left.
 */
package com.dorvoro.app.jobs

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.database.Cursor
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.ServerTest
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.data.FriendLayer
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.data.PhotoUploads
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.service.LocationTrackingService
import com.dorvoro.app.ui.ActivityDetailActivity
import com.dorvoro.app.ui.AudienceUi
import com.dorvoro.app.ui.MapFragment
import com.dorvoro.app.ui.PoiPageActivity
import com.dorvoro.app.ui.RouteDetailActivity
import com.dorvoro.app.ui.SharedItemActivity
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.EsriWorldImagery
import com.dorvoro.app.util.MapBaseLayer
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.app.util.Related
import com.dorvoro.stub.Sample
import com.dorvoro.stub.createActivity
import com.dorvoro.stub.createPhoto
import com.dorvoro.stub.createPoi
import com.dorvoro.stub.createRoute
import com.dorvoro.stub.samplesAlong
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.io.ByteArrayInputStream
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.osmdroid.util.GeoPoint
import org.osmdroid.views.MapView
import org.osmdroid.views.overlay.FolderOverlay
import org.osmdroid.views.overlay.Marker
import org.osmdroid.views.overlay.Overlay
import org.osmdroid.views.overlay.Polyline
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The map tab's jobs (M1–M17) and the recording (S16, S17), run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest : ServerTest() {

    /**
     * Point the seeded items and GPS readings start from; along() measures its line from here, and
     * walk() repeats the same latitude and longitude as literals.
     */
    private val start = 52.3676 to 4.9041

    /**
     * Seeds one route, activity, place and photo near the start and waits until the list, the pins
     * and the photo strip show them. It then destroys the activity, stops the server and opens the
     * map again, and the same check must pass a second time with no server to answer; ui and map
     * are var so the second open replaces them.
     */
    @Test
    fun M1_openMapWithOwnData() {
        val alice = signIn()
        store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        store.createActivity(alice, "Morning walk", samplesAlong(52.3670 to 4.9030, 52.3690 to 4.9060, start = Instant.now()))
        store.createPoi(alice, "Bench", 52.3680, 4.9050, category = "bench")
        store.createPhoto(alice, jpeg(), 52.3677, 4.9042)
        var (ui, map) = openMap()
        // One condition serves both opens: both titles among the list rows, the route's pin on the
        // map, and exactly one photo in the in-view strip.
        val shown = { b: FragmentMapBinding ->
            rows(b.browseRoot.browseList).containsAll(listOf("Canal loop", "Morning walk")) &&
                markers(b.mapView).any { it.title == "Canal loop" } && b.inviewStrip.childCount == 1
        }
        waitUntil("the server's items on the map") { shown(map.b) }
        // Reads the stat_value text of each tile under the sheet stats, in order: two tiles, each
        // reading 1.
        assertEquals(listOf("1", "1"), map.b.sheetStats.texts(R.id.stat_value))
        assertEquals(4, markers(map.b.mapView).size) // route, activity, place and photo pins
        // Offline, the next open shows the same from the cache.
        ui.pause().stop().destroy()
        server.stop()
        openMap().also { ui = it.first; map = it.second }
        waitUntil("the cached items") { shown(map.b) }
    }

    /**
     * The base-layer button opens a popup whose two entries are street and satellite; choosing the
     * second must switch the map's tile source to the satellite one and store SATELLITE in the
     * preferences.
     */
    @Test
    fun M2_baseLayer() {
        val (_, map) = openMap()
        map.b.fabBase.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf(R.string.map_base_street, R.string.map_base_satellite).map(app::getString),
            (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        // Calls the listener Robolectric recorded for the popup directly, in place of a touch on
        // the menu.
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals(EsriWorldImagery.name(), map.b.mapView.tileProvider.tileSource.name())
        assertEquals(MapBaseLayer.SATELLITE, PreferenceHelper.getMapBaseLayer(app))
    }

    /**
     * The layers dialog lists four own layers and then the four friends' layers. Its checked
     * states mirror the preferences and the server's switches, and a change made while the server
     * is down is carried to the server by the next change.
     */
    @Test
    fun M3_layers() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret")
        store.content.befriend(alice.id, bob.id, Instant.now())
        // Server-side switches for the user: only places is set, so the dialog shows photos at
        // their default and routes and activities off.
        store.content.layerSwitches[alice.id] = hashMapOf("pois" to true)
        store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        val (_, map) = openMap()
        // The dialog is read only after friendSwitches is loaded and the route pin drawn.
        waitUntil("the friends' switches") { map.friendSwitches != null && markers(map.b.mapView).any { it.title == "Canal loop" } }
        map.b.fabRoutes.performClick()
        val d = latestDialog()
        // Lays the dialog window out at phone size before its list is read.
        layout(d.window!!.decorView)
        val labels = listOf(R.string.layer_routes, R.string.layer_pois, R.string.layer_activities, R.string.layer_photos,
            R.string.friends_layer_photos, R.string.friends_layer_routes, R.string.friends_layer_activities, R.string.friends_layer_places)
        assertEquals(labels.map(app::getString), (0 until d.listView.count).map { d.listView.adapter.getItem(it).toString() })
        // Own layers start on, the friends' as the server keeps them (photos by default, places set there).
        assertEquals(listOf(true, true, true, true, true, false, false, true), (0 until 8).map { d.listView.isItemChecked(it) })
        d.listView.performItemClick(null, 0, 0) // own routes off
        d.listView.performItemClick(null, 5, 5) // friends' routes on
        waitUntil("the switch saved on the server") { store.content.layerSwitches[alice.id]?.get("routes") == true }
        // A switch the server missed goes along with the next one.
        val switches = FriendLayerSwitches(FriendLayerSwitches.PrefsStore(app), ApiClient.social(app))
        server.stop()
        // Set while the server is stopped, so the assertion after the restart shows photos=false
        // reached the server only with the ACTIVITIES call.
        runBlocking { switches.set(FriendLayer.PHOTOS, false) }
        server.start(port())
        runBlocking { switches.set(FriendLayer.ACTIVITIES, true) }
        // Photos off from the missed call, routes on from the dialog click, places from the seed,
        // activities from the last call.
        assertEquals(mapOf("photos" to false, "routes" to true, "pois" to true, "activities" to true), store.content.layerSwitches[alice.id])
        // Switching own routes off in the dialog is stored in the preferences and removes the
        // route's pin, while the friends' routes flag sits in the view model.
        assertFalse(PreferenceHelper.isShowRoutesEnabled(app))
        assertTrue(markers(map.b.mapView).none { it.title == "Canal loop" })
        assertTrue(map.viewModel.friendRoutesOn.value)
    }

    /**
     * Items start as pins. The lines button swaps both the route and the activity for polylines
     * and changes its description to the pins action, and a second press removes the lines again.
     */
    @Test
    fun M4_drawMode() {
        val alice = signIn()
        val route = store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        val walk = store.createActivity(alice, "Morning walk", samplesAlong(52.3670 to 4.9030, 52.3690 to 4.9060, start = Instant.now()))
        val (_, map) = openMap()
        waitUntil { markers(map.b.mapView).size == 2 }
        assertTrue(lines(map.b.mapView).isEmpty())
        map.b.fabLines.performClick()
        waitUntil("the viewport tracks") { lines(map.b.mapView).size == 2 }
        // The first point of each drawn line must lie within near() of the route's first point and
        // of the activity's, so both tracks are drawn from their start.
        val firsts = lines(map.b.mapView).map { it.actualPoints.first() }
        assertTrue(firsts.any { it.near(route.points.first().lat, route.points.first().lng) })
        assertTrue(firsts.any { it.near(walk.samples.first().lat, walk.samples.first().lng) })
        assertEquals(app.getString(R.string.map_draw_pins), map.b.fabLines.contentDescription)
        map.b.fabLines.performClick()
        assertTrue(lines(map.b.mapView).isEmpty())
    }

    /**
     * A tap on the route's first point opens the navigation card with its title, Start action,
     * distance and type stats, elevation profile and one nearby photo. The photo opens the viewer,
     * and the card itself opens RouteDetailActivity with the route's id.
     */
    @Test
    fun M5_routeCard() {
        val alice = signIn()
        // Heights of 5, 6, 7 … metres along the route give the card an elevation profile to draw.
        val points = samplesAlong(start, 52.3700 to 4.9100).mapIndexed { i, p -> Sample(p.lat, p.lng, ele = 5.0 + i) }
        val route = store.createRoute(alice, "Canal loop", points)
        // The photo sits near the route's line, giving the nearby-photos row its one entry.
        store.createPhoto(alice, jpeg(), 52.3690, 4.9070)
        val (ui, map) = openMap()
        waitUntil { markers(map.b.mapView).any { it.title == "Canal loop" } }
        // tap() returns whether an overlay consumed the tap.
        assertTrue(tap(map.b.mapView, GeoPoint(start.first, start.second)))
        assertTrue(map.b.cardNavigation.isShown)
        assertEquals("Canal loop", map.b.textNavTitle.text.toString())
        assertEquals(app.getString(R.string.nav_start), map.b.buttonNavAction.text.toString())
        assertEquals(listOf(app.getString(R.string.sheet_distance), app.getString(R.string.sheet_type)), map.b.navStats.texts(R.id.stat_label))
        waitUntil("the elevation profile and nearby photos") { map.b.navElevation.isVisible() && map.b.navPhotos.childCount == 1 }
        map.b.navPhotos.getChildAt(0).performClick()
        waitUntil { map.childFragmentManager.findFragmentByTag("PhotoViewer") != null }
        map.b.cardNavigation.performClick()
        // single fails if no start, or more than one, targets RouteDetailActivity.
        val next = started(ui).single { it.component?.className == RouteDetailActivity::class.java.name }
        assertEquals(route.id, next.getLongExtra("route_id", 0))
    }

    /**
     * Tapping an activity's start opens its card with splits, elevation and its one linked photo,
     * and the details button opens ActivityDetailActivity carrying the activity's id.
     */
    @Test
    fun M6_activityCard() {
        val alice = signIn()
        // Samples begin an hour ago and run about 1.35 km north; heights cycle through 2 to 8 m
        // via i % 7, so the profile has rises and drops.
        val samples = samplesAlong(52.3670 to 4.9030, 52.3790 to 4.9060, start = Instant.now().minusSeconds(3600))
            .mapIndexed { i, p -> Sample(p.lat, p.lng, ele = 2.0 + i % 7, time = p.time) }
        val walk = store.createActivity(alice, "Morning walk", samples)
        // Linked to the walk by activityId; the card's photo row is expected to hold exactly this
        // one.
        store.createPhoto(alice, jpeg(), 52.3700, 4.9040, activityId = walk.id)
        val (ui, map) = openMap()
        // Also waits for the view model's photos, since the card's photo row is read right after
        // the tap.
        waitUntil { markers(map.b.mapView).any { it.title == "Morning walk" } && map.viewModel.photos.value.isNotEmpty() }
        assertTrue(tap(map.b.mapView, GeoPoint(52.3670, 4.9030)))
        assertTrue(map.b.cardActivity.isShown)
        assertEquals("Morning walk", map.b.textActivityTitle.text.toString())
        waitUntil("splits and elevation") { map.b.activitySplits.childCount > 0 && map.b.activityElevation.isVisible() }
        assertTrue(map.b.textActivitySplitsTitle.isVisible())
        assertEquals(1, map.b.activityPhotos.childCount)
        map.b.activityPhotos.getChildAt(0).performClick()
        waitUntil { map.childFragmentManager.findFragmentByTag("PhotoViewer") != null }
        map.b.buttonActivityDetails.performClick()
        val next = started(ui).single { it.component?.className == ActivityDetailActivity::class.java.name }
        assertEquals(walk.id, next.getLongExtra("activity_id", 0))
    }

    /**
     * The browse list starts scoped to the view, then each chip narrows or widens it. Every filter
     * chip is toggled back off after its check, so the next one starts from the three routes.
     */
    @Test
    fun M7_browseList() {
        val alice = signIn()
        val loop = samplesAlong(start, 52.3690 to 4.9060)
        store.createRoute(alice, "Canal loop", loop, folder = "City")
        store.createRoute(alice, "Dike ride", samplesAlong(52.3665 to 4.9020, 52.3650 to 4.9000), type = "cycle", folder = "Rides")
        // Far hike lies about 41 km from the start, outside the opening view, so the list starts
        // with three rows.
        store.createRoute(alice, "Far hike", samplesAlong(52.0 to 5.0, 52.01 to 5.01), type = "hike", folder = "City")
        // The walk reuses the canal loop's own points, which is what makes the walked filter below
        // keep that route.
        store.createActivity(alice, "Morning walk", loop.map { Sample(it.lat, it.lng, time = Instant.now()) })
        grantLocation()
        val (_, map) = openMap()
        val list = map.b.browseRoot.browseList
        waitUntil { rows(list).size == 3 }
        assertEquals(setOf("Canal loop", "Dike ride", "Morning walk"), rows(list).toSet())
        chip(map, R.string.browse_scope_in_view).performClick() // the whole catalogue
        waitUntil { rows(list).size == 4 }
        // The activities chip takes the walk out, leaving the three routes.
        chip(map, R.string.sheet_activities).performClick()
        waitUntil { "Morning walk" !in rows(list) }
        chip(map, R.string.browse_type_cycle).performClick()
        waitUntil { rows(list) == listOf("Dike ride") }
        chip(map, R.string.browse_type_cycle).performClick()
        chip(map, "Rides").performClick() // folders
        waitUntil { rows(list) == listOf("Dike ride") }
        chip(map, "Rides").performClick()
        waitUntil { rows(list).size == 3 }
        chip(map, R.string.walk_filter_walked).performClick() // the walk covered the canal loop
        waitUntil { rows(list) == listOf("Canal loop") }
        chip(map, R.string.walk_filter_walked).performClick()
        map.b.browseRoot.browseSearch.setText("dike")
        waitUntil { rows(list) == listOf("Dike ride") }
        // Clearing the search returns to the three routes before the origin changes.
        map.b.browseRoot.browseSearch.setText("")
        // A fix brings "Near me": distances are then told from the user.
        location(52.3651, 4.9001)
        // The reading at 52.3651, 4.9001 lies next to the ride's end at 52.3650, 4.9000, so Near
        // me ranks the ride first.
        chip(map, R.string.browse_origin_near_me).performClick()
        waitUntil { rows(list).firstOrNull() == "Dike ride" }
        row(list, "Dike ride").performClick()
        assertTrue(map.b.cardNavigation.isShown)
        assertEquals("Dike ride", map.b.textNavTitle.text.toString())
    }

    /**
     * A long press opens the add-place dialog. The category entered as Viewpoint is stored on the
     * server as viewpoint, and the new pin appears within near() of the pressed point.
     */
    @Test
    fun M10_addPlace() {
        signIn()
        val (_, map) = openMap()
        val at = GeoPoint(52.3690, 4.9060)
        assertTrue(tap(map.b.mapView, at, long = true))
        val d = latestDialog()
        d.findViewById<EditText>(R.id.edit_poi_title)!!.setText("Lookout")
        // setText with filter false fills the dropdown without opening its suggestions.
        d.findViewById<AutoCompleteTextView>(R.id.spinner_poi_category)!!.setText("Viewpoint", false)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the place on the map") {
            markers(map.b.mapView).any { it.position.near(at.latitude, at.longitude) } && ShadowToast.getTextOfLatestToast() == app.getString(R.string.poi_saved)
        }
        val poi = store.content.pois.values.single()
        assertEquals(listOf("Lookout", "viewpoint"), listOf(poi.title, poi.category))
    }

    /**
     * With nobody signed in, a plain tap opens a dialog whose positive button sends ACTION_VIEW
     * with a query parameter of the form lat,lng.
     */
    @Test
    fun M11_openInMaps() {
        val (ui, map) = openMap()
        assertTrue(tap(map.b.mapView, GeoPoint(52.3690, 4.9060)))
        val d = latestDialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val view = started(ui).single { it.action == Intent.ACTION_VIEW }
        // Splits the query at the comma into latitude and longitude; a value without a comma fails
        // on the destructuring.
        val (lat, lng) = view.data!!.getQueryParameter("query")!!.split(",").map(String::toDouble)
        assertTrue(GeoPoint(lat, lng).near(52.3690, 4.9060))
    }

    /**
     * The first reading centres the camera with following on. A touch hands the camera to the
     * user, so the next reading leaves it where it is, and the follow button makes the camera
     * track again.
     */
    @Test
    fun M13_myPositionAndFollow() {
        grantLocation()
        val (_, map) = openMap()
        location(52.3700, 4.9100)
        // mapCenter is copied into a GeoPoint so near() can compare it.
        waitUntil("the camera on the first fix") { map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(52.3700, 4.9100) }
        assertEquals(app.getString(R.string.follow_location_on), map.b.fabFollow.contentDescription)
        // A finger on the map hands the camera back.
        val now = SystemClock.uptimeMillis()
        map.b.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(app.getString(R.string.follow_location_off), map.b.fabFollow.contentDescription)
        location(52.3720, 4.9130)
        // Checked straight after the update, with no wait: the camera has stayed away from
        // 52.3720, 4.9130.
        assertFalse(map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(52.3720, 4.9130))
        map.b.fabFollow.performClick()
        location(52.3740, 4.9160)
        waitUntil("the camera following") { map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(52.3740, 4.9160) }
    }

    /**
     * Requests left in the preferences by other screens are carried out when the map comes back:
     * follow a route, select one, or fit a box.
     */
    @Test
    fun M17_requestsFromOtherScreens() {
        val alice = signIn()
        val loop = store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        val far = store.createRoute(alice, "Far hike", samplesAlong(52.0 to 5.0, 52.01 to 5.01))
        grantLocation()
        val (ui, map) = openMap()
        // routesController is null until the map builds it; both routes must be loaded before the
        // hand-overs.
        waitUntil { map.routesController?.routeCount() == 2 }
        // Another screen covers the map, leaves its request (as the route page's Follow and Show on
        // map, a related card's or the photo viewer's fit do) and closes.
        fun handOver(request: () -> Unit) {
            // Pauses and stops the activity, leaves the request in the preferences, flags the map
            // through requestMap, and brings the activity back to the front so the map finds it on
            // return.
            ui.pause().stop()
            request()
            PreferenceHelper.requestMap(app)
            ui.restart().start().resume()
            waitUntil { true }
        }
        handOver { PreferenceHelper.setNavigatingRouteId(app, loop.id) }
        // Following shows the route's title with the following status and turns tracking on.
        assertEquals(listOf("Canal loop", app.getString(R.string.nav_following)), listOf(map.b.textNavTitle.text, map.b.textNavStatus.text).map { it.toString() })
        assertTrue(PreferenceHelper.isTrackingEnabled(app))
        handOver { PreferenceHelper.setPendingSelectRoute(app, far.id) }
        waitUntil("the far route selected") { map.b.textNavTitle.text.toString() == "Far hike" }
        // settle runs the camera animation before the bounds are checked.
        settle()
        assertTrue(map.b.mapView.boundingBox.contains(52.0, 5.0))
        // 51.005, 4.005 lies midway between the box's bounds, so the fit must bring it into view.
        handOver { PreferenceHelper.setPendingFit(app, Related.Fit(Related.Box(51.0, 51.01, 4.0, 4.01), photos = true, places = false)) }
        settle()
        assertTrue(map.b.mapView.boundingBox.contains(51.005, 4.005))
    }

    /**
     * Route filters come from the catalogue sheet and show up as chips in the map's search bar.
     * The fit chip frames what remains, and the reset chip brings every route back and hides the
     * bar.
     */
    @Test
    fun M8_mapFilters() {
        val alice = signIn()
        store.createRoute(alice, "Canal loop", samplesAlong(52.0 to 5.0, 52.01 to 5.01))
        store.createRoute(alice, "Dike ride", samplesAlong(start, 52.3690 to 4.9060), type = "cycle")
        val (_, map) = openMap()
        waitUntil { map.routesController?.routeCount() == 2 }
        map.b.fabFilter.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(app.getString(R.string.filter_sheet_routes), popup.menu.getItem(0).title.toString())
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(0))
        waitUntil { map.childFragmentManager.findFragmentByTag("catalog_filters")?.view != null }
        val sheet = map.childFragmentManager.findFragmentByTag("catalog_filters")!!.requireView()
        sheet.findViewById<EditText>(R.id.filter_name).setText("canal")
        val presets = sheet.findViewById<ChipGroup>(R.id.filter_date_presets)
        (0 until presets.childCount).map(presets::getChildAt).first { (it as Chip).text == app.getString(R.string.filter_last_30_days) }.performClick()
        val today = LocalDate.now()
        // Last 30 days spans today and the 29 days before it, joined by an en dash.
        assertEquals("${DateLabels.day(today.minusDays(29))} – ${DateLabels.day(today)}", sheet.findViewById<TextView>(R.id.filter_dates).text.toString())
        sheet.findViewById<View>(R.id.filter_apply).performClick()
        // Only Canal loop contains canal, matched whatever the case, so one route stays.
        waitUntil("only the matching route") { map.routesController?.routeCount() == 1 }
        assertTrue(map.b.mapSearchBar.isVisible())
        // Chip order in the bar: fit first, reset last, and at least one chip in between naming
        // the term.
        val chips = map.b.mapSearchChips.chipTexts()
        assertEquals(app.getString(R.string.map_search_fit), chips.first())
        assertEquals(app.getString(R.string.list_reset), chips.last())
        assertTrue(chips.toString(), chips.any { "canal" in it })
        searchChip(map, R.string.map_search_fit).performClick()
        settle()
        // 52.005, 5.005 is the middle of the remaining route, so the fit must bring it into view.
        assertTrue(map.b.mapView.boundingBox.contains(52.005, 5.005))
        searchChip(map, R.string.list_reset).performClick()
        waitUntil("both routes back") { map.routesController?.routeCount() == 2 }
        assertFalse(map.b.mapSearchBar.isVisible())
    }

    /**
     * Own photos show as pins and as an in-view strip. Both open the viewer, and show on map zooms
     * to at least 17 centred within near() of the photo.
     */
    @Test
    fun M9_photosLayer() {
        val alice = signIn()
        // The Tower caption is what the strip item is found by, as its content description.
        val near = store.createPhoto(alice, jpeg(), 52.3690, 4.9030).also { it.caption = "Tower" }
        store.createPhoto(alice, jpeg(), 52.3665, 4.9060)
        val (_, map) = openMap()
        // Two photos, so two strip items and two pins.
        waitUntil("the strip") { map.b.inviewStrip.childCount == 2 && markers(map.b.mapView).size == 2 }
        assertEquals(app.getString(R.string.photos_in_view), map.b.textInviewTitle.text.toString())
        // A photo pin opens the viewer on that photo.
        assertTrue(tap(map.b.mapView, GeoPoint(52.3690, 4.9030)))
        val viewer = waitFor { map.childFragmentManager.findFragmentByTag("PhotoViewer")?.view }
        viewer.findViewById<View>(R.id.photo_viewer_close).performClick()
        waitUntil { map.childFragmentManager.findFragmentByTag("PhotoViewer") == null }
        // The strip opens it too; "show on map" brings the map to the photo.
        (0 until 2).map(map.b.inviewStrip::getChildAt).single { it.contentDescription == "Tower" }.performClick()
        waitFor { map.childFragmentManager.findFragmentByTag("PhotoViewer")?.view }.findViewById<View>(R.id.photo_viewer_show_on_map).performClick()
        settle()
        assertTrue(map.b.mapView.zoomLevelDouble >= 17.0)
        assertTrue(map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(near.lat, near.lng))
    }

    /**
     * A friend's photo, route, walk and place show when all four friend layers are on. The photo
     * opens the viewer naming the owner, the route and walk open SharedItemActivity with their
     * ids, and the place opens PoiPageActivity; zoomed out, the photos merge into a cluster that
     * zooms in when tapped.
     */
    @Test
    fun M12_friendsLayer() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret")
        store.content.befriend(alice.id, bob.id, Instant.now())
        // All four friend layers are switched on for the user, so every friend item is drawn.
        store.content.layerSwitches[alice.id] = hashMapOf("photos" to true, "routes" to true, "pois" to true, "activities" to true)
        store.createPhoto(bob, jpeg(), 52.3690, 4.9015)
        store.createPhoto(bob, jpeg(), 52.3694, 4.9035)
        val route = store.createRoute(bob, "Bob's loop", samplesAlong(52.3660 to 4.9015, 52.3640 to 4.8990))
        val walk = store.createActivity(bob, "Bob's walk", samplesAlong(52.3660 to 4.9065, 52.3640 to 4.9090, start = Instant.now()))
        val poi = store.createPoi(bob, "Bob's bench", 52.3675, 4.9060, category = "bench")
        val (ui, map) = openMap()
        // Five pins (two photos, route, walk, place); waitAhead advances the looper's clock while
        // waiting.
        waitAhead("the friends' items") { markers(map.b.mapView).size == 5 }
        assertTrue(tap(map.b.mapView, GeoPoint(52.3690, 4.9015)))
        val viewer = waitFor { map.childFragmentManager.findFragmentByTag("PhotoViewer")?.view }
        assertEquals(app.getString(R.string.shared_owner, "bob"), viewer.findViewById<TextView>(R.id.photo_viewer_belongs).text.toString())
        // Taps at the route's start, the walk's start and the place open their pages in this
        // order, which the list below checks.
        assertTrue(tap(map.b.mapView, GeoPoint(52.3660, 4.9015)))
        assertTrue(tap(map.b.mapView, GeoPoint(52.3660, 4.9065)))
        assertTrue(tap(map.b.mapView, GeoPoint(52.3675, 4.9060)))
        // Permission prompts are among the started intents and are left out.
        val pages = started(ui).filter { it.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        assertEquals(listOf(SharedItemActivity::class.java.name, SharedItemActivity::class.java.name, PoiPageActivity::class.java.name),
            pages.map { it.component?.className })
        // The id may sit under any extra, so every key is checked.
        assertTrue(pages[0].extras.toString(), pages[0].extras!!.keySet().any { pages[0].extras!!.get(it) == route.id })
        assertTrue(pages[1].extras!!.keySet().any { pages[1].extras!!.get(it) == walk.id })
        // Zoomed out the server sends clusters; a tap zooms into one.
        map.b.mapView.controller.setZoom(9.0)
        waitAhead("the clusters") { markers(map.b.mapView).size < 5 }
        // 52.3692, 4.9025 is the midpoint of the two photos at 52.3690, 4.9015 and 52.3694,
        // 4.9035, where the cluster is expected.
        assertTrue(tap(map.b.mapView, GeoPoint(52.3692, 4.9025)))
        settle()
        assertTrue(map.b.mapView.zoomLevelDouble > 12.0)
    }

    /**
     * A recording stores good readings and drops vague, stale and jumping ones. Pausing stores the
     * pending point and stops storing, resuming from the notification starts segment 1 at the
     * paused spot, and stopping ends the service and clears the tracking flag.
     */
    @Test
    fun S16_recordSession() {
        signIn()
        grantLocation()
        val (ui, map) = openMap()
        map.b.fabTracking.performClick()
        // The map's start request is taken from the recorded service starts and run as the
        // service.
        val service = startService(ui, LocationTrackingService.ACTION_START)
        // Reads the service's current foreground notification on each call.
        val shown = { shadowOf(service.get()).lastForegroundNotification }
        assertEquals(app.getString(R.string.notification_text), shown().text())
        val session = PreferenceHelper.getSessionId(app)
        // Good fixes every 20 m, one too vague, one stale and one spike between them.
        walk(0..3)
        // walk(0..3) ends at 52.37014. This reading has 80 m accuracy, the next is stamped 60 s
        // behind the clock, and the later jump to 52.3760 lies about 835 m beyond step 5 at
        // 52.3685.
        location(52.3690, 4.9041, accuracy = 80f)
        location(52.3691, 4.9041, stale = true)
        walk(4..5)
        location(52.3760, 4.9041)
        walk(6..8)
        val stored = { runBlocking { app.database.trackPointDao().getSession(session) } }
        waitUntil { stored().size >= 7 }
        // The highest good point, step 8, is at 52.37004; the bound of 52.37022 sits below the
        // jump, so a stored jump fails this.
        assertTrue(stored().all { it.latitude < 52.3676 + 9 * 0.00018 })
        // Pause from the map button, resume from the notification.
        map.b.fabPause.performClick()
        // clock still holds the time of the last walked point, step 8.
        val lastFix = clock
        deliver(ui, service, LocationTrackingService.ACTION_PAUSE)
        assertEquals(app.getString(R.string.notification_text_paused), shown().text())
        // Pausing stores the fix still pending; its write ends before the count is taken.
        waitUntil("the pending fix") { stored().any { it.timeMillis == lastFix } }
        val pausedAt = stored().size
        walk(9..10)
        // walk(9..10) during the pause must add no rows.
        assertEquals(pausedAt, stored().size)
        // The paused notification carries exactly one action; its PendingIntent's saved intent is
        // replayed into the service with start id 3.
        val resume = shown().actions.single()
        assertEquals(app.getString(R.string.tracking_resume), resume.title.toString())
        service.withIntent(shadowOf(resume.actionIntent).savedIntent).startCommand(0, 3)
        // The new segment starts on the spot where the pause left off.
        walk(8..8)
        // resumedAt is the time of that repeat of step 8, which must be segment 1's first stored
        // point.
        val resumedAt = clock
        walk(11..14)
        waitUntil { stored().any { it.segment == 1 } }
        waitUntil("the new segment's first fix") { stored().any { it.segment == 1 && it.timeMillis == resumedAt } }
        map.b.fabTracking.performClick()
        deliver(ui, service, LocationTrackingService.ACTION_STOP)
        // isStoppedBySelf is true once the service has called stopSelf.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
        assertFalse(PreferenceHelper.isTrackingEnabled(app))
    }

    /**
     * Points written straight to the track database feed the tracking bar and the session card,
     * with no service involved.
     */
    @Test
    fun M14_trackingBar() {
        signIn()
        grantLocation()
        val (_, map) = openMap()
        map.b.fabTracking.performClick()
        assertTrue(map.b.cardTrackingBar.isVisible())
        // What the recording service stores: 1.2 km with heights.
        val session = PreferenceHelper.getSessionId(app)
        val t0 = System.currentTimeMillis() - 900_000
        runBlocking {
            // 31 points 0.00036° (about 40 m) apart: 30 gaps make about 1.20 km, and at 28 s apart
            // the last is stamped 60 s ago; heights climb from 10 to 40 m.
            for (i in 0..30) app.database.trackPointDao().insert(TrackPoint(sessionId = session, latitude = 52.3676 + i * 0.00036,
                longitude = 4.9041, altitude = 10.0 + i, timeMillis = t0 + i * 28_000L))
        }
        // The map may first draw the points stored so far; the trail is whole once it shows all 31.
        waitUntil("the whole trail") { lines(map.b.mapView).let { it.size == 2 && it.last().actualPoints.size == 31 } }
        val tiles = map.b.trackingBarStats
        // The second tile is the distance, formatted from 1.20.
        assertEquals(app.getString(R.string.track_distance_value, 1.20), tiles.texts(R.id.stat_value)[1])
        map.b.cardTrackingBar.performClick()
        assertTrue(map.b.cardSessionDetail.isShown)
        // 1.2 km gives two split rows.
        assertEquals(2, map.b.sessionSplits.childCount)
        // The climbing heights give a profile and a gain line.
        assertTrue(map.b.sessionElevation.isVisible() && map.b.textSessionElevationGain.isVisible())
    }

    /**
     * Stopping a recording offers an upload dialog with title, type, audience, trimming of a still
     * tail and photos. The upload sends the trimmed samples and the photo linked to the new
     * activity, then no local track points remain.
     */
    @Test
    fun M15_uploadSession() {
        signIn()
        grantLocation()
        val (ui, map) = openMap()
        map.b.fabTracking.performClick()
        // What the recording left: 20 moving points, then two and a half minutes standing still.
        val session = PreferenceHelper.getSessionId(app)
        val t0 = System.currentTimeMillis() - 600_000
        runBlocking {
            // Latitude grows only up to i = 19, so points 20 to 34 repeat step 19's spot: 15
            // points 10 s apart, 150 s standing still.
            for (i in 0..34) app.database.trackPointDao().insert(TrackPoint(sessionId = session, latitude = 52.3676 + minOf(i, 19) * 0.00036,
                longitude = 4.9041, altitude = 3.0, timeMillis = t0 + i * 10_000L))
        }
        // The second press stops recording and brings up the upload dialog.
        map.b.fabTracking.performClick()
        val d = uploadDialog()
        // The still tail makes the dialog offer trimming.
        assertTrue(d.findViewById<View>(R.id.group_stationary_tail)!!.isVisible())
        d.findViewById<EditText>(R.id.edit_activity_title)!!.setText("Evening loop")
        d.findViewById<AutoCompleteTextView>(R.id.spinner_activity_type)!!.setText("Run", false)
        d.findViewById<AutoCompleteTextView>(R.id.spinner_activity_visibility)!!.setText(app.getString(AudienceUi.label(Visibility.PRIVATE)), false)
        d.findViewById<RadioButton>(R.id.radio_trim_tail)!!.isChecked = true
        val add = d.findViewById<Button>(R.id.button_add_photos)!!
        add.performClick()
        clickItem(latestDialog(), app.getString(R.string.photo_source_gallery))
        // Answers the gallery request with media photo 201.
        pick(ui, mediaPhoto(201, jpeg()))
        assertEquals(app.resources.getQuantityString(R.plurals.upload_photos_selected, 1, 1), add.text.toString())
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the activity and its photo") { store.content.photos.values.any { it.activityId != null } }
        val uploaded = store.content.activities.values.single()
        assertEquals(listOf("Evening loop", "run", "private"), listOf(uploaded.title, uploaded.type, uploaded.visibility))
        // About 20 moving points remain after trimming; the range allows for the edge.
        assertTrue(uploaded.samples.size in 20..22) // the tail is trimmed
        val photo = store.content.photos.values.single()
        assertEquals(uploaded.id, photo.activityId)
        // The photo lands within near() of the activity's last sample.
        assertTrue(GeoPoint(photo.lat, photo.lng).near(uploaded.samples.last().lat, uploaded.samples.last().lng))
        assertEquals(0, runBlocking { app.database.trackPointDao().countAll() })
    }

    /**
     * Three photo sources each end in a server upload: the gallery, the files picker and the
     * device grid. A photo without a location asks where it was taken, and the choices are an
     * existing place, a spot picked on the map, or a new place at the map centre.
     */
    @Test
    fun M16_loosePhotos() {
        val alice = signIn()
        val bench = store.createPoi(alice, "Bench", 52.3680, 4.9045)
        grantLocation()
        // Granted for the paths that read photos and their location.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION)
        val (ui, map) = openMap()
        waitUntil { map.viewModel.pois.value.isNotEmpty() }
        // finished(n) holds when the server has n photos and the upload state is Done;
        // PhotoUploads.clear() precedes each later path.
        val finished = { n: Int -> store.content.photos.size == n && PhotoUploads.state.value is PhotoUploads.State.Done }
        // Gallery: one photo knows where it was taken, the other goes to a nearby place.
        map.b.fabPhoto.performClick()
        clickItem(latestDialog(), app.getString(R.string.photo_source_gallery))
        // Photo 301 carries a location at 52.3685, 4.9050 and 302 has none, so only 302 asks where
        // it was taken.
        pick(ui, mediaPhoto(301, jpeg(52.3685, 4.9050)), mediaPhoto(302, jpeg()))
        clickItem(waitFor { whereTaken() }, "Bench")
        waitUntil("the gallery photos") { finished(2) }
        // poiId is null for the photo that knew its spot and the bench's id for the other.
        assertEquals(setOf(null, bench.id), store.content.photos.values.map { it.poiId }.toSet())
        // Files: a spot picked on the map becomes a new place.
        PhotoUploads.clear()
        map.b.fabPhoto.performClick()
        clickItem(latestDialog(), app.getString(R.string.photo_source_files))
        // A documents-provider uri whose id is encoded.
        pick(ui, documentPhoto("image:303", jpeg()))
        clickItem(waitFor { whereTaken() }, app.getString(R.string.photo_place_on_map))
        assertTrue(tap(map.b.mapView, GeoPoint(52.3665, 4.9060)))
        savePlace("Cafe")
        waitUntil("the file photo") { finished(3) }
        // The phone's own photos: a new place at the map centre.
        PhotoUploads.clear()
        // Photo 304 goes both into the provider's table and behind its content uri, so the grid
        // lists one item and can read its bytes.
        MediaStoreStandIn.photos[304] = jpeg().also { mediaPhoto(304, it) }
        map.b.fabPhoto.performClick()
        clickItem(latestDialog(), app.getString(R.string.photo_source_device))
        val grid = waitFor { map.childFragmentManager.findFragmentByTag("PhotoGridSheet")?.view?.findViewById<RecyclerView>(R.id.photoGrid)?.takeIf { it.adapter?.itemCount == 1 } }
        // The grid is laid out at 1080×1080 so its one cell exists as a child to click.
        layout(grid, 1080, 1080).also { grid.getChildAt(0).performClick() }
        map.childFragmentManager.findFragmentByTag("PhotoGridSheet")!!.requireView().findViewById<View>(R.id.confirm).performClick()
        clickItem(waitFor { whereTaken() }, app.getString(R.string.photo_place_new))
        savePlace("Tree")
        waitUntil("the phone's photo") { finished(4) }
        val places = store.content.pois.values.associate { it.title to it.id }
        // The store's order is kept, and past the first photo come the bench, Cafe and Tree
        // places.
        assertEquals(listOf(bench.id, places["Cafe"], places["Tree"]), store.content.photos.values.drop(1).map { it.poiId })
        // Cafe sits within near() of the tapped point.
        assertTrue(store.content.pois.values.single { it.title == "Cafe" }.let { GeoPoint(it.lat, it.lng).near(52.3665, 4.9060) })
    }

    /**
     * Following a route reports progress, an off-track distance and arrival in the notification,
     * then clears the navigating route. A ring whose end is its start must still count as passed
     * halfway and arrive only when back at the end.
     */
    @Test
    fun S17_followRoute() {
        val alice = signIn()
        store.createRoute(alice, "Canal loop", samplesAlong(start, end))
        // A closed ring from end: north, then east, then back to end.
        val ring = listOf(end, 52.3710 to 4.9100, 52.3710 to 4.9116, end).toTypedArray()
        val ringRoute = store.createRoute(alice, "Ring", samplesAlong(*ring))
        grantLocation()
        val (ui, map) = openMap()
        waitUntil { markers(map.b.mapView).any { it.title == "Canal loop" } }
        assertTrue(tap(map.b.mapView, GeoPoint(start.first, start.second)))
        map.b.buttonNavAction.performClick()
        assertEquals(app.getString(R.string.nav_following), map.b.textNavStatus.text.toString())
        val service = startService(ui, LocationTrackingService.ACTION_START)
        // Notification 1 from the notification manager; its text carries the progress.
        val text = { shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(1)?.text() }
        // The first fifth of the line, at 0, 5, 10, 15 and 20 per cent.
        listOf(0.0, 0.05, 0.1, 0.15, 0.2).forEach { along(it) }
        waitUntil("progress") { text()!!.matches(Regex("0\\.\\d of 0\\.5 km")) }
        // Off to the side and back.
        listOf(0.25 to 20.0, 0.3 to 45.0, 0.35 to 70.0, 0.4 to 95.0, 0.45 to 95.0).forEach { (f, off) -> along(f, off) }
        // Formats the string with 999 and swaps that for a digit group, so the metres can be
        // pulled out of the text.
        val offTrack = Regex(app.getString(R.string.nav_off_track, 999).replace("999", "(\\d+)"))
        waitUntil("off track") { offTrack.matchEntire(text()!!)?.groupValues?.get(1)?.toInt()?.let { it in 60..100 } == true }
        // Back onto the line and on past its end, to 103 per cent.
        listOf(0.55 to 70.0, 0.65 to 45.0, 0.75 to 20.0, 0.85 to 0.0, 0.95 to 0.0, 1.0 to 0.0, 1.03 to 0.0).forEach { (f, off) -> along(f, off) }
        waitUntil("arrival") { text() == app.getString(R.string.nav_arrived, "Canal loop") }
        // Arrival resets the navigating route id to 0.
        assertEquals(0L, PreferenceHelper.getNavigatingRouteId(app))
        location(52.3702, 4.9105)
        assertEquals(app.getString(R.string.nav_arrived_toast), ShadowToast.getTextOfLatestToast())
        // Round a loop, whose end is its start: the fix back there lies on its first leg too.
        PreferenceHelper.setNavigatingRouteId(app, ringRoute.id)
        // 40 m steps round the ring, leaving out the last sample, which is end itself.
        samplesAlong(*ring, stepM = 40.0).dropLast(1).forEach { location(it.lat, it.lng) }
        waitUntil("past halfway") { text()!!.matches(Regex("0\\.3 of 0\\.\\d km")) }
        location(end.first, end.second)
        // A second reading about 5.6 m north of end.
        location(end.first + 0.00005, end.second)
        waitUntil("arrival back at the start") { text() == app.getString(R.string.nav_arrived, "Ring") }
        service.destroy()
    }

    /**
     * With the server stopped, the upload fails with its reason and the recorded points stay, and
     * saving a place fails with its own message.
     */
    @Test
    fun offlineSavesSayWhyAndKeepTheRecording() {
        signIn()
        grantLocation()
        val (_, map) = openMap()
        map.b.fabTracking.performClick()
        val session = PreferenceHelper.getSessionId(app)
        runBlocking {
            // Five points 0.0004° (about 45 m) apart, stamped from 100 s to 20 s ago, without
            // heights.
            for (i in 0..4) app.database.trackPointDao().insert(TrackPoint(sessionId = session, latitude = 52.3676 + i * 0.0004,
                longitude = 4.9041, altitude = null, timeMillis = System.currentTimeMillis() - (5 - i) * 20_000L))
        }
        map.b.fabTracking.performClick()
        val upload = uploadDialog()
        // Stopped after the dialog appears but before the upload is sent.
        server.stop()
        upload.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the failed upload") { ShadowToast.getTextOfLatestToast()?.startsWith(app.getString(R.string.upload_failed, "")) == true }
        // All five points remain after the failed upload.
        assertEquals(5, runBlocking { app.database.trackPointDao().countSession(session) })
        assertTrue(tap(map.b.mapView, GeoPoint(52.3690, 4.9060), long = true))
        savePlace("Lookout")
        waitUntil("the failed save") { ShadowToast.getTextOfLatestToast()?.startsWith(app.getString(R.string.poi_save_failed, "")) == true }
    }

    // ---- helpers ----

    private val MapFragment.b: FragmentMapBinding get() = _binding!!

    /** MainActivity as the launcher starts it, with the map tab it opens on. */
    private fun openMap(): Pair<ActivityController<MainActivity>, MapFragment> {
        // Photos from an earlier test are dropped first, and the provider is registered under the
        // media store's authority so its queries go to MediaStoreStandIn.
        MediaStoreStandIn.photos.clear()
        Robolectric.setupContentProvider(MediaStoreStandIn::class.java, MediaStore.AUTHORITY)
        // setup() takes the activity through create, start and resume to visible.
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The cast fails if the activity opens on another tab.
        val map = ui.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as MapFragment
        // osmdroid fetches no tiles here.
        map.b.mapView.setUseDataConnection(false)
        waitUntil { true }
        return ui to map
    }

    private fun View.isVisible() = visibility == View.VISIBLE

    /**
     * A tolerance of 2e-4° on each axis is about 22 m north–south and about 14 m east–west at this
     * latitude.
     */
    private fun GeoPoint.near(lat: Double, lng: Double) = Math.abs(latitude - lat) < 2e-4 && Math.abs(longitude - lng) < 2e-4

    /** Every line drawn on the map (own routes and activities, trails), inside folders too. */
    private fun lines(map: MapView): List<Polyline> = overlays(map).filterIsInstance<Polyline>()

    /** Every overlay the map shows, inside folders too. */
    private fun overlays(map: MapView): List<Overlay> {
        // A disabled overlay drops out with everything inside it; folders are flattened
        // recursively, depth first in the map's overlay order.
        fun flat(o: Overlay): List<Overlay> = if (!o.isEnabled) emptyList() else if (o is FolderOverlay) o.items.flatMap(::flat) else listOf(o)
        return map.overlays.flatMap(::flat)
    }

    private fun chip(map: MapFragment, label: Int) = chip(map, app.getString(label))

    /**
     * Exact text match; first throws if no chip matches.
     */
    private fun chip(map: MapFragment, label: String): Chip {
        val group = map.b.browseRoot.browseChips
        return (0 until group.childCount).map { group.getChildAt(it) as Chip }.first { it.text.toString() == label }
    }

    /** As waitUntil, with the main looper's clock running (debounces, delayed listeners). */
    private fun waitAhead(what: String, done: () -> Boolean) = waitUntil(what) {
        // Each check first advances the main looper 100 ms, so delayed posts come due while
        // waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done()
    }

    /** Runs the main looper past animations (camera moves). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun grantLocation() {
        // Grants fine, coarse and background location and notifications together, then switches
        // the GPS provider on in the shadow location manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A GPS fix, as the receiver hands it to whoever asked for updates; fixes come 2 s apart. */
    private fun location(lat: Double, lng: Double, accuracy: Float = 5f, stale: Boolean = false) {
        // The clock starts 25 s in the past and gains 2 s per call: the first reading is stamped
        // 23 s ago, the twelfth 1 s ago, and later ones run ahead of the wall clock.
        if (clock == 0L) clock = System.currentTimeMillis() - 25_000
        clock += 2000
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; speed = 10f
            // A stale reading keeps its elapsed-realtime stamp but carries a wall-clock time 60 s
            // older.
            time = if (stale) clock - 60_000 else clock
            // The same millisecond clock in nanoseconds, so both stamps agree except on stale
            // readings.
            elapsedRealtimeNanos = clock * 1_000_000
        }
        // Hands the reading to the listeners registered with the shadow location manager.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitUntil { true }
    }

    /**
     * JUnit builds a new instance for each test, so every test starts at 0, which location() takes
     * as unset.
     */
    private var clock = 0L

    /**
     * Casts each child to TextView; a child of any other kind throws.
     */
    private fun ChipGroup.chipTexts() = (0 until childCount).map { (getChildAt(it) as TextView).text.toString() }

    private fun searchChip(map: MapFragment, label: Int): View {
        val group = map.b.mapSearchChips
        // Matches the chip's text against the string resource; first throws if none matches.
        return (0 until group.childCount).map(group::getChildAt).first { (it as TextView).text.toString() == app.getString(label) }
    }

    /** Waits until [get] gives something and returns it. */
    private fun <T : Any> waitFor(get: () -> T?): T {
        // found keeps the last value get() returned, which is the non-null one the wait stopped
        // on.
        var found: T? = null
        waitUntil { get().also { found = it } != null }
        return found!!
    }

    private fun Notification.text() = extras.getCharSequence(Notification.EXTRA_TEXT)?.toString()

    /** Runs the recording service as the system would on the map's start request. */
    private fun startService(ui: ActivityController<*>, action: String): ServiceController<LocationTrackingService> {
        // Takes the next recorded service start, checks its action and builds the service with
        // that intent; this is start id 1, and later deliveries use 2 and 3.
        val intent = shadowOf(ui.get()).nextStartedService
        assertEquals(action, intent.action)
        return Robolectric.buildService(LocationTrackingService::class.java, intent).create().startCommand(0, 1)
    }

    /** Hands the service the next request the map sent it. */
    private fun deliver(ui: ActivityController<*>, service: ServiceController<LocationTrackingService>, action: String) {
        // Drains every recorded service start and keeps the last one aimed at
        // LocationTrackingService; last throws if none is.
        val intent = generateSequence { shadowOf(ui.get()).nextStartedService }.last { it.component?.className == LocationTrackingService::class.java.name }
        assertEquals(action, intent.action)
        service.withIntent(intent).startCommand(0, 2)
        waitUntil { true }
    }

    /** Good fixes northwards from the map centre, 20 m apart. */
    private fun walk(steps: IntRange) = steps.forEach { location(52.3676 + it * 0.00018, 4.9041) }

    /**
     * Initialised with the instance, so S17 can read it though it comes later in the class.
     */
    private val end = 52.3700 to 4.9100

    /** A fix at [f] of the way along the start–end line, [off] metres to its left. */
    private fun along(f: Double, off: Double = 0.0) {
        // Here dLat is 0.0024 and dLng 0.0059.
        val (dLat, dLng) = end.first - start.first to end.second - start.second
        // Turns degree differences into metres, 111 320 m per degree with longitude scaled by the
        // cosine of the latitude: north ≈ 267 m, east ≈ 401 m, so len ≈ 482 m, which the progress
        // text shows as 0.5 km.
        val north = dLat * 111_320.0
        val east = dLng * 111_320.0 * Math.cos(Math.toRadians(start.first))
        val len = Math.hypot(north, east)
        // The offset turns the unit direction (east, north) a quarter turn left: latitude gains
        // off·east/len and longitude loses off·north/len, each turned back into degrees; for this
        // line, left is north-west.
        location(start.first + f * dLat + off * east / len / 111_320.0,
            start.second + f * dLng - off * north / len / (111_320.0 * Math.cos(Math.toRadians(start.first))))
    }

    /** The "where was this taken?" dialog, once it shows. */
    private fun whereTaken(): AlertDialog? = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { d ->
        d.isShowing && d.listView != null && (0 until d.listView.count).any { d.listView.adapter.getItem(it).toString() == app.getString(R.string.photo_place_new) }
    }

    /** Taps the list item of [d] that starts with [label]. */
    private fun clickItem(d: AlertDialog, label: String) {
        // Compares only the start of each item's text, so trailing text after the label still
        // matches; first throws if no item does.
        val i = (0 until d.listView.count).first { d.listView.adapter.getItem(it).toString().startsWith(label) }
        // Clicks with the index as both position and id.
        d.listView.performItemClick(null, i, i.toLong())
        waitUntil { true }
    }

    /** The upload offer the map makes once a recording stops. */
    private fun uploadDialog() =
        waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.findViewById<View>(R.id.edit_activity_title) != null } }

    /** Names the new place in the add-place dialog and saves it. */
    private fun savePlace(title: String) {
        // Waits for a showing dialog that has the place-title field.
        val d = waitFor { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.findViewById<View>(R.id.edit_poi_title) != null } }
        d.findViewById<EditText>(R.id.edit_poi_title)!!.setText(title)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
    }

    /** The picker (gallery or files) answers its latest request with [uris]. */
    private fun pick(ui: ActivityController<*>, vararg uris: Uri) {
        // Idles first so the picker launch is recorded before the queue is read.
        shadowOf(Looper.getMainLooper()).idle()
        // Drains the queued result requests and answers the last one that is not a permission
        // prompt.
        val request = generateSequence { shadowOf(ui.get()).nextStartedActivityForResult }
            .last { it.intent.action != "android.content.pm.action.REQUEST_PERMISSIONS" }
        // The first uri goes in as data and every uri in clipData, so single and multiple picks
        // both find them.
        val data = Intent().setData(uris.first())
        data.clipData = ClipData.newRawUri(null, uris.first()).apply { uris.drop(1).forEach { addItem(ClipData.Item(it)) } }
        // Delivers RESULT_OK for that request's intent.
        shadowOf(ui.get()).receiveResult(request.intent, Activity.RESULT_OK, data)
        waitUntil { true }
    }

    /** A photo in the phone's media store, readable by the app. */
    private fun mediaPhoto(id: Long, bytes: ByteArray): Uri =
        Uri.parse("content://media/external/images/media/$id").also { registerBytes(it, bytes) }

    /**
     * Uri.encode escapes the colon in ids such as image:303.
     */
    private fun documentPhoto(id: String, bytes: ByteArray): Uri =
        Uri.parse("content://com.android.providers.media.documents/document/" + Uri.encode(id)).also { registerBytes(it, bytes) }

    /**
     * Each open of the uri gets a new stream over the same bytes.
     */
    private fun registerBytes(uri: Uri, bytes: ByteArray) =
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }

    /** The media store's image table as the device grid reads it (the photos the phone holds). */
    class MediaStoreStandIn : ContentProvider() {
        override fun onCreate() = true
        /**
         * Ignores projection, selection and sort, and returns one row per stored photo.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN)).apply {
                // Highest id first, with the id also used as DATE_TAKEN, so the row order is by
                // id.
                photos.keys.sortedDescending().forEach { addRow(arrayOf<Any>(it, "IMG_$it.jpg", it)) }
            }
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes are refused: insert returns null, and delete and update touch 0 rows.
         */
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0

        companion object {
            /**
             * Shared by every provider instance and the test; openMap clears it and M16 fills it.
             */
            val photos = LinkedHashMap<Long, ByteArray>()
        }
    }

    /** The screens the activity started since the last look (the system's permission prompt among them). */
    private fun started(ui: ActivityController<*>): List<Intent> {
        // Idles so pending starts are recorded, then drains all of them; reversed turns the popped
        // order end to front.
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(ui.get()).nextStartedActivity }.toList().reversed()
    }

    /** Every marker on the map, inside folders too. */
    private fun markers(map: MapView): List<Marker> = overlays(map).filterIsInstance<Marker>()

    /**
     * A tap (or long press) at [p], handed to the overlays as the map view does once its gesture
     * detector has confirmed it (the detector's timing is not played); a draw first places the
     * markers where their hit tests look.
     */
    private fun tap(map: MapView, p: GeoPoint, long: Boolean = false): Boolean {
        // A layout and one draw into an off-screen bitmap give the markers screen bounds; the
        // point is then projected to pixels and sent as ACTION_UP straight to the overlay manager.
        layout(map)
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val px = map.projection.toPixels(p, null)
        val now = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px.x.toFloat(), px.y.toFloat(), 0)
        return if (long) map.overlayManager.onLongPress(e, map) else map.overlayManager.onSingleTapConfirmed(e, map)
    }

    private fun layout(v: View, w: Int = 1080, h: Int = 1920) {
        // Skipped when the view already has a width and no pending layout request, so repeat calls
        // leave it alone.
        if (v.width > 0 && !v.isLayoutRequested) return
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
    }

    /** The titles a list shows, laid out as on screen. */
    private fun rows(list: RecyclerView): List<String> {
        // Lays the root out, then gives the list a height of 4000 px, taller than the 1920
        // default, so more rows are bound as children; rows beyond that are not counted.
        layout(list.rootView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        // Children without a row_title view are skipped.
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.row_title)?.text?.toString() }
    }

    /**
     * Looks only at bound children, so it relies on an earlier rows() call having laid the list
     * out.
     */
    private fun row(list: RecyclerView, title: String): View = (0 until list.childCount).map(list::getChildAt)
        .first { it.findViewById<TextView?>(R.id.row_title)?.text?.toString() == title }

    /**
     * Every child must hold a TextView with that id.
     */
    private fun ViewGroup.texts(id: Int): List<String> =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
}
