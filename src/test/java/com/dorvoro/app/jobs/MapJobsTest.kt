package com.dorvoro.app.jobs

import android.Manifest
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.ServerTest
import com.dorvoro.app.databinding.FragmentMapBinding
import com.dorvoro.app.ui.ActivityDetailActivity
import com.dorvoro.app.ui.MapFragment
import com.dorvoro.app.ui.RouteDetailActivity
import com.dorvoro.app.util.Related
import com.dorvoro.app.util.EsriWorldImagery
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.stub.Sample
import com.dorvoro.stub.createActivity
import com.dorvoro.stub.createPhoto
import com.dorvoro.stub.createPoi
import com.dorvoro.stub.createRoute
import com.dorvoro.stub.samplesAlong
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import javax.imageio.ImageIO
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
import org.robolectric.android.controller.ActivityController
import com.google.android.material.chip.Chip
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** The map tab's jobs (M1–M17) and the recording (S16, S17), run from MainActivity against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class MapJobsTest : ServerTest() {

    private val start = 52.3676 to 4.9041

    @Test
    fun M1_openMapWithOwnData() {
        val alice = signIn()
        store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        store.createActivity(alice, "Morning walk", samplesAlong(52.3670 to 4.9030, 52.3690 to 4.9060, start = Instant.now()))
        store.createPoi(alice, "Bench", 52.3680, 4.9050, category = "bench")
        store.createPhoto(alice, jpeg(), 52.3677, 4.9042)
        var (ui, map) = openMap()
        val shown = { b: FragmentMapBinding ->
            rows(b.browseRoot.browseList).containsAll(listOf("Canal loop", "Morning walk")) &&
                markers(b.mapView).any { it.title == "Canal loop" } && b.inviewStrip.childCount == 1
        }
        waitUntil("the server's items on the map") { shown(map.b) }
        assertEquals(listOf("1", "1"), map.b.sheetStats.texts(R.id.stat_value))
        assertEquals(4, markers(map.b.mapView).size) // route, activity, place and photo pins
        // Offline, the next open shows the same from the cache.
        ui.pause().stop().destroy()
        server.stop()
        openMap().also { ui = it.first; map = it.second }
        waitUntil("the cached items") { shown(map.b) }
    }

    @Test
    fun M2_baseLayer() {
        val (_, map) = openMap()
        map.b.fabBase.performClick()
        val popup = ShadowPopupMenu.getLatestPopupMenu()
        assertEquals(listOf("Street map", "Satellite"), (0 until popup.menu.size()).map { popup.menu.getItem(it).title.toString() })
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(popup.menu.getItem(1))
        assertEquals(EsriWorldImagery.name(), map.b.mapView.tileProvider.tileSource.name())
        assertEquals(com.dorvoro.app.util.MapBaseLayer.SATELLITE, PreferenceHelper.getMapBaseLayer(app))
    }


    @Test
    fun M3_layers() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret")
        store.content.befriend(alice.id, bob.id, Instant.now())
        store.content.layerSwitches[alice.id] = hashMapOf("pois" to true)
        store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        val (_, map) = openMap()
        waitUntil("the friends' switches") { map.friendSwitches != null && markers(map.b.mapView).any { it.title == "Canal loop" } }
        map.b.fabRoutes.performClick()
        val d = dialog()
        layout(d.window!!.decorView)
        val labels = listOf(R.string.layer_routes, R.string.layer_pois, R.string.layer_activities, R.string.layer_photos,
            R.string.friends_layer_photos, R.string.friends_layer_routes, R.string.friends_layer_activities, R.string.friends_layer_places)
        assertEquals(labels.map(app::getString), (0 until d.listView.count).map { d.listView.adapter.getItem(it).toString() })
        // Own layers start on, the friends' as the server keeps them (photos by default, places set there).
        assertEquals(listOf(true, true, true, true, true, false, false, true), (0 until 8).map { d.listView.isItemChecked(it) })
        d.listView.performItemClick(null, 0, 0) // own routes off
        d.listView.performItemClick(null, 5, 5) // friends' routes on
        waitUntil("the switch saved on the server") { store.content.layerSwitches[alice.id]?.get("routes") == true }
        assertFalse(PreferenceHelper.isShowRoutesEnabled(app))
        assertTrue(markers(map.b.mapView).none { it.title == "Canal loop" })
        assertTrue(map.viewModel.friendRoutesOn.value)
    }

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
        val firsts = lines(map.b.mapView).map { it.actualPoints.first() }
        assertTrue(firsts.any { it.near(route.points.first().lat, route.points.first().lng) })
        assertTrue(firsts.any { it.near(walk.samples.first().lat, walk.samples.first().lng) })
        assertEquals(app.getString(R.string.map_draw_pins), map.b.fabLines.contentDescription)
        map.b.fabLines.performClick()
        assertTrue(lines(map.b.mapView).isEmpty())
    }

    @Test
    fun M5_routeCard() {
        val alice = signIn()
        val points = samplesAlong(start, 52.3700 to 4.9100).mapIndexed { i, p -> Sample(p.lat, p.lng, ele = 5.0 + i) }
        val route = store.createRoute(alice, "Canal loop", points)
        store.createPhoto(alice, jpeg(), 52.3690, 4.9070)
        val (ui, map) = openMap()
        waitUntil { markers(map.b.mapView).any { it.title == "Canal loop" } }
        assertTrue(tap(map.b.mapView, GeoPoint(start.first, start.second)))
        assertTrue(map.b.cardNavigation.isShown)
        assertEquals("Canal loop", map.b.textNavTitle.text.toString())
        assertEquals(app.getString(R.string.nav_start), map.b.buttonNavAction.text.toString())
        assertEquals(listOf(app.getString(R.string.sheet_distance), app.getString(R.string.sheet_type)), map.b.navStats.texts(R.id.stat_label))
        try { waitUntil("the elevation profile and nearby photos") { map.b.navElevation.isVisible() && map.b.navPhotos.childCount == 1 } }
        finally { println("DBG ele=" + map.b.navElevation.visibility + " photos=" + map.b.navPhotos.childCount + " scroll=" + map.b.navPhotosScroll.visibility) }
        map.b.navPhotos.getChildAt(0).performClick()
        waitUntil { map.childFragmentManager.findFragmentByTag("PhotoViewer") != null }
        map.b.cardNavigation.performClick()
        val next = started(ui).single { it.component?.className == RouteDetailActivity::class.java.name }
        assertEquals(route.id, next.getLongExtra("route_id", 0))
    }

    @Test
    fun M6_activityCard() {
        val alice = signIn()
        val samples = samplesAlong(52.3670 to 4.9030, 52.3790 to 4.9060, start = Instant.now().minusSeconds(3600))
            .mapIndexed { i, p -> Sample(p.lat, p.lng, ele = 2.0 + i % 7, time = p.time) }
        val walk = store.createActivity(alice, "Morning walk", samples)
        store.createPhoto(alice, jpeg(), 52.3700, 4.9040, activityId = walk.id)
        val (ui, map) = openMap()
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

    @Test
    fun M7_browseList() {
        val alice = signIn()
        val loop = samplesAlong(start, 52.3690 to 4.9060)
        store.createRoute(alice, "Canal loop", loop, folder = "City")
        store.createRoute(alice, "Dike ride", samplesAlong(52.3665 to 4.9020, 52.3650 to 4.9000), type = "cycle", folder = "Rides")
        store.createRoute(alice, "Far hike", samplesAlong(52.0 to 5.0, 52.01 to 5.01), type = "hike", folder = "City")
        store.createActivity(alice, "Morning walk", loop.map { Sample(it.lat, it.lng, time = Instant.now()) })
        grantLocation()
        val (_, map) = openMap()
        val list = map.b.browseRoot.browseList
        waitUntil { rows(list).size == 3 }
        assertEquals(setOf("Canal loop", "Dike ride", "Morning walk"), rows(list).toSet())
        chip(map, R.string.browse_scope_in_view).performClick() // the whole catalogue
        waitUntil { rows(list).size == 4 }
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
        map.b.browseRoot.browseSearch.setText("")
        // A fix brings "Near me": distances are then told from the user.
        location(52.3651, 4.9001)
        chip(map, R.string.browse_origin_near_me).performClick()
        waitUntil { rows(list).firstOrNull() == "Dike ride" }
        row(list, "Dike ride").performClick()
        assertTrue(map.b.cardNavigation.isShown)
        assertEquals("Dike ride", map.b.textNavTitle.text.toString())
    }

    @Test
    fun M10_addPlace() {
        signIn()
        val (_, map) = openMap()
        val at = GeoPoint(52.3690, 4.9060)
        assertTrue(tap(map.b.mapView, at, long = true))
        val d = dialog()
        d.findViewById<EditText>(R.id.edit_poi_title)!!.setText("Lookout")
        d.findViewById<AutoCompleteTextView>(R.id.spinner_poi_category)!!.setText("Viewpoint", false)
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the place on the map") {
            markers(map.b.mapView).any { it.position.near(at.latitude, at.longitude) } && ShadowToast.getTextOfLatestToast() == app.getString(R.string.poi_saved)
        }
        val poi = store.content.pois.values.single()
        assertEquals(listOf("Lookout", "viewpoint"), listOf(poi.title, poi.category))
    }

    @Test
    fun M11_openInMaps() {
        val (ui, map) = openMap()
        assertTrue(tap(map.b.mapView, GeoPoint(52.3690, 4.9060)))
        val d = dialog()
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val view = started(ui).single { it.action == Intent.ACTION_VIEW }
        val (lat, lng) = view.data!!.getQueryParameter("query")!!.split(",").map(String::toDouble)
        assertTrue(GeoPoint(lat, lng).near(52.3690, 4.9060))
    }

    @Test
    fun M13_myPositionAndFollow() {
        grantLocation()
        val (_, map) = openMap()
        location(52.3700, 4.9100)
        waitUntil("the camera on the first fix") { map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(52.3700, 4.9100) }
        assertEquals(app.getString(R.string.follow_location_on), map.b.fabFollow.contentDescription)
        // A finger on the map hands the camera back.
        val now = SystemClock.uptimeMillis()
        map.b.mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        assertEquals(app.getString(R.string.follow_location_off), map.b.fabFollow.contentDescription)
        location(52.3720, 4.9130)
        assertFalse(map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(52.3720, 4.9130))
        map.b.fabFollow.performClick()
        location(52.3740, 4.9160)
        waitUntil("the camera following") { map.b.mapView.mapCenter.let { GeoPoint(it.latitude, it.longitude) }.near(52.3740, 4.9160) }
    }

    @Test
    fun M17_requestsFromOtherScreens() {
        val alice = signIn()
        val loop = store.createRoute(alice, "Canal loop", samplesAlong(start, 52.3700 to 4.9100))
        val far = store.createRoute(alice, "Far hike", samplesAlong(52.0 to 5.0, 52.01 to 5.01))
        grantLocation()
        val (ui, map) = openMap()
        waitUntil { map.routesController?.routeCount() == 2 }
        // Another screen covers the map, leaves its request (as the route page's Follow and Show on
        // map, a related card's or the photo viewer's fit do) and closes.
        fun handOver(request: () -> Unit) {
            ui.pause().stop()
            request()
            PreferenceHelper.requestMap(app)
            ui.restart().start().resume()
            waitUntil { true }
        }
        handOver { PreferenceHelper.setNavigatingRouteId(app, loop.id) }
        assertEquals(listOf("Canal loop", app.getString(R.string.nav_following)), listOf(map.b.textNavTitle.text, map.b.textNavStatus.text).map { it.toString() })
        assertTrue(PreferenceHelper.isTrackingEnabled(app))
        handOver { PreferenceHelper.setPendingSelectRoute(app, far.id) }
        waitUntil("the far route selected") { map.b.textNavTitle.text.toString() == "Far hike" }
        settle()
        assertTrue(map.b.mapView.boundingBox.contains(52.0, 5.0))
        handOver { PreferenceHelper.setPendingFit(app, Related.Fit(Related.Box(51.0, 51.01, 4.0, 4.01), photos = true, places = false)) }
        settle()
        assertTrue(map.b.mapView.boundingBox.contains(51.005, 4.005))
    }

    // ---- helpers ----

    private val MapFragment.b: FragmentMapBinding get() = _binding!!

    /** MainActivity as the launcher starts it, with the map tab it opens on. */
    private fun openMap(): Pair<ActivityController<MainActivity>, MapFragment> {
        val ui = Robolectric.buildActivity(MainActivity::class.java).setup()
        val map = ui.get().supportFragmentManager.findFragmentById(R.id.fragment_container) as MapFragment
        // osmdroid fetches no tiles here.
        map.b.mapView.setUseDataConnection(false)
        waitUntil { true }
        return ui to map
    }

    private fun View.isVisible() = visibility == View.VISIBLE

    private fun GeoPoint.near(lat: Double, lng: Double) = Math.abs(latitude - lat) < 2e-4 && Math.abs(longitude - lng) < 2e-4

    /** Every line drawn on the map (own routes and activities, trails), inside folders too. */
    private fun lines(map: MapView): List<Polyline> {
        fun flat(o: Overlay): List<Overlay> = if (!o.isEnabled) emptyList() else if (o is FolderOverlay) o.items.flatMap(::flat) else listOf(o)
        return map.overlays.flatMap(::flat).filterIsInstance<Polyline>()
    }

    private fun chip(map: MapFragment, label: Int) = chip(map, app.getString(label))

    private fun chip(map: MapFragment, label: String): Chip {
        val group = map.b.browseRoot.browseChips
        return (0 until group.childCount).map { group.getChildAt(it) as Chip }.first { it.text.toString() == label }
    }

    /** Runs the main looper past animations (camera moves). */
    private fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.POST_NOTIFICATIONS)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }

    /** A GPS fix, as the receiver hands it to whoever asked for updates. */
    private fun location(lat: Double, lng: Double, accuracy: Float = 5f, alt: Double? = null, at: Long = System.currentTimeMillis()) {
        val fix = Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat; longitude = lng; this.accuracy = accuracy; time = at; speed = 1.4f
            alt?.let { altitude = it }
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(fix)
        waitUntil { true }
    }

    /** The screens the activity started since the last look (the system's permission prompt among them). */
    private fun started(ui: ActivityController<*>): List<Intent> {
        shadowOf(Looper.getMainLooper()).idle()
        return generateSequence { shadowOf(ui.get()).nextStartedActivity }.toList()
    }

    /** The latest dialog shown (MaterialAlertDialogBuilder builds AppCompat dialogs). */
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /** Every marker on the map, inside folders too. */
    private fun markers(map: MapView): List<Marker> {
        fun flat(o: Overlay): List<Overlay> = if (!o.isEnabled) emptyList() else if (o is FolderOverlay) o.items.flatMap(::flat) else listOf(o)
        return map.overlays.flatMap(::flat).filterIsInstance<Marker>()
    }

    /** A single tap at [p] as the map view hands it to its overlays (after a draw places the markers). */
    private fun tap(map: MapView, p: GeoPoint, long: Boolean = false): Boolean {
        layout(map)
        map.draw(Canvas(Bitmap.createBitmap(map.width, map.height, Bitmap.Config.ARGB_8888)))
        val px = map.projection.toPixels(p, null)
        val now = SystemClock.uptimeMillis()
        val e = MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, px.x.toFloat(), px.y.toFloat(), 0)
        return if (long) map.overlayManager.onLongPress(e, map) else map.overlayManager.onSingleTapConfirmed(e, map)
    }

    private fun layout(v: View, w: Int = 1080, h: Int = 1920) {
        if (v.width > 0 && !v.isLayoutRequested) return
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        v.layout(0, 0, w, h)
    }

    /** The titles a list shows, laid out as on screen. */
    private fun rows(list: RecyclerView): List<String> {
        layout(list.rootView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 4000)
        return (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.row_title)?.text?.toString() }
    }

    private fun row(list: RecyclerView, title: String): View = (0 until list.childCount).map(list::getChildAt)
        .first { it.findViewById<TextView?>(R.id.row_title)?.text?.toString() == title }

    private fun ViewGroup.texts(id: Int): List<String> =
        (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }

    /** A small JPEG; with a position, one that carries it in EXIF as a camera writes it. */
    private fun jpeg(): ByteArray {
        val img = java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB)
        return ByteArrayOutputStream().also { ImageIO.write(img, "jpg", it) }.toByteArray()
    }
}
