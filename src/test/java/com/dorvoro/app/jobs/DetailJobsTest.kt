/*
 * Robolectric UI tests of the detail screens and sheets, built on ServerTest. Each test signs in
 * and seeds users, routes, activities, places and photos straight into the server's store. It then
 * opens a screen with the intent the app would send and clicks its views. waitUntil keeps idling
 * the main looper until the screen or the store shows the result. Started intents are read from
 * the activity shadow, toasts from ShadowToast and dialogs from ShadowDialog. Hand-offs to the map
 * are read through PreferenceHelper's consume calls.
 */
package com.dorvoro.app.jobs

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.database.MatrixCursor
import android.graphics.ImageDecoder
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.util.Size
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.ServerTest
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.SharedCountsDto
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.ui.ActivityDetailActivity
import com.dorvoro.app.ui.AvatarActivity
import com.dorvoro.app.ui.GpxImportActivity
import com.dorvoro.app.ui.PhotoViewer
import com.dorvoro.app.ui.PoiPageActivity
import com.dorvoro.app.ui.RouteDetailActivity
import com.dorvoro.app.ui.SharedContentActivity
import com.dorvoro.app.ui.SharedItemActivity
import com.dorvoro.app.ui.SharingActivity
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.stub.Comment
import com.dorvoro.stub.Kudos
import com.dorvoro.stub.Sample
import com.dorvoro.stub.Store
import com.dorvoro.stub.createActivity
import com.dorvoro.stub.createPhoto
import com.dorvoro.stub.createPoi
import com.dorvoro.stub.createRoute
import com.dorvoro.stub.imageType
import com.dorvoro.stub.samplesAlong
import com.google.android.material.button.MaterialButton
import com.google.android.material.tabs.TabLayout
import java.io.File
import java.time.Duration
import java.time.Instant
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowContentResolver
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowImageDecoder
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The detail screens and sheets (D1–D26), each started the way the app or the system starts it. */
@RunWith(RobolectricTestRunner::class)
class DetailJobsTest : ServerTest() {

    // ---- seeding ----

    private val north = arrayOf(51.50 to -0.10, 51.51 to -0.10)

    /** A straight route of about 1.1 km going north, its heights rising 0 → 50 m. */
    private fun route(owner: Store.User, title: String = "Ridge loop", type: String? = "hike") =
        store.createRoute(owner, title, samplesAlong(*north).let { l -> l.mapIndexed { i, s -> Sample(s.lat, s.lng, i * 50.0 / l.size) } }, type)

    /** An activity walking the same line at 1.4 m/s, with heights, heart rate and cadence. */
    private fun walk(owner: Store.User, title: String = "Morning walk") =
        store.createActivity(owner, title, samplesAlong(*north, start = Instant.parse("2024-05-01T08:00:00Z")).let { l ->
            l.mapIndexed { i, s -> Sample(s.lat, s.lng, i * 50.0 / l.size, s.time, 100.0 + i % 20, 80.0) }
        })

    /** [name] (display name [display]), a friend of [me]. */
    private fun friend(me: Store.User, name: String = "bob", display: String = "Bob"): Store.User =
        store.createUser(name, "secret", display).also { store.content.befriend(me.id, it.id, store.now) }

    /**
     * The SharedItemActivity factories build the extras. open then sets the component itself, so
     * whatever class the factory put on the intent is overridden.
     */
    private fun openShared(intent: Intent) = open(SharedItemActivity::class.java, intent)

    /** Picks the reason at [index] in the report sheet [sheet] and sends it. */
    private fun report(sheet: DialogFragment, index: Int = 0) {
        // Reasons are report_reasons' children in order, so index picks by position. D18 picks 1,
        // which the store records as harassment.
        val view = sheet.requireView()
        view.findViewById<ViewGroup>(R.id.report_reasons).getChildAt(index).performClick()
        // Clearing earlier toasts makes the wait see the toast from this send, not an older one
        // with the same text.
        ShadowToast.reset()
        view.findViewById<View>(R.id.report_send).performClick()
        waitUntil("the report") { lastToast() == "Thanks, the report was sent." }
    }

    // ---- driving screens ----

    /** FileProvider keeps each authority's roots for the process, and each test has its own cache folder. */
    @Before
    fun forgetExportRoots() = (FileProvider::class.java.getDeclaredField("sCache")
        .apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()

    /**
     * setup takes the screen through create, start, post-create, resume and visible, so it is
     * resumed on return. setClass overrides any component already on the intent.
     */
    private fun <T : Activity> open(cls: Class<T>, intent: Intent = Intent()): T =
        Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get()

    /**
     * The detail screens read their id from the route_id and activity_id extras.
     */
    private fun openRoute(id: Long) = open(RouteDetailActivity::class.java, Intent().putExtra("route_id", id))
    private fun openActivity(id: Long) = open(ActivityDetailActivity::class.java, Intent().putExtra("activity_id", id))

    /**
     * waitUntil { true } idles the main looper once, so work the click posted runs before the test
     * goes on. It does not wait for network answers; those tests wait on their own condition.
     */
    private fun Activity.click(id: Int) { findViewById<View>(id).performClick(); waitUntil { true } }

    /** The row of [list] (item_route_walk rows) whose title is [title]. */
    private fun Activity.row(list: Int, title: String): View {
        // Only direct children of list are searched, by their walk_title text. first throws
        // NoSuchElementException when no row matches, and children without a walk_title are
        // skipped.
        val parent = findViewById<ViewGroup>(list)
        return (0 until parent.childCount).map(parent::getChildAt)
            .first { it.findViewById<TextView>(R.id.walk_title)?.text?.toString() == title }
    }

    /**
     * nextStartedActivity removes the intent it returns, so each started intent is read once. The
     * waits use peekNextStartedActivity so the intent stays for this call.
     */
    private fun started(a: Activity): Intent = shadowOf(a).nextStartedActivity ?: error("nothing started")

    /** The chooser's inner intent. */
    private fun chosen(a: Activity): Intent {
        // Shares go through a chooser, so the real send intent is the chooser's EXTRA_INTENT.
        val chooser = started(a)
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT)!!
    }

    /** The exported file behind a FileProvider [uri], as the receiving app learns its name and size. */
    private fun exported(uri: Uri, name: String): ByteArray {
        // The query checks the DISPLAY_NAME and SIZE columns a receiving app reads, against the
        // file in cache/exports. The bytes are then read from that file directly, not through the
        // URI.
        val file = File(app.cacheDir, "exports/$name")
        app.contentResolver.query(uri, null, null, null, null)!!.use { c ->
            assertTrue(c.moveToFirst())
            assertEquals(name, c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(file.length(), c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        return file.readBytes()
    }

    /**
     * Latest toast text, or null when no toast was shown since the last reset.
     */
    private fun lastToast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun <T : DialogFragment> AppCompatActivity.sheet(tag: String): T {
        // Sheets appear through a fragment transaction, so a wait is needed until the tagged
        // fragment exists and has a view; requireView would throw earlier. The cast to T is
        // unchecked, so a wrong T fails only where the caller uses it.
        waitUntil("sheet $tag") { supportFragmentManager.findFragmentByTag(tag)?.view != null }
        @Suppress("UNCHECKED_CAST")
        return supportFragmentManager.findFragmentByTag(tag) as T
    }

    /** Opens the audience row and picks [label] in the sheet. */
    private fun AppCompatActivity.pickAudience(label: String) {
        // The audience row opens VisibilitySheet. The option is matched by its option_label text,
        // and first throws if no option has that label.
        click(R.id.visibility_row)
        val sheet = sheet<DialogFragment>("VisibilitySheet")
        val options = sheet.requireView().findViewById<ViewGroup>(R.id.sheet_visibility_options)
        (0 until options.childCount).map(options::getChildAt)
            .first { it.findViewById<TextView>(R.id.option_label).text.toString() == label }.performClick()
    }

    /**
     * Looks the Material snackbar action up under the decor view. It is null while no snackbar is
     * shown, which D22 waits on.
     */
    private fun Activity.snackbarAction() =
        window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action)

    /** Runs the main looper for [ms] of its clock, so layout passes and posted frames happen. */
    private fun frames(ms: Long = 100) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The laid-out rows of a RecyclerView, once [count] are there. */
    private fun Activity.rows(list: Int, count: Int): List<View> {
        // frames runs inside the wait because idle alone only runs tasks already due. idleFor
        // moves the looper clock, so RecyclerView gets its layout pass. childCount counts laid-out
        // children, not adapter items.
        val rv = findViewById<RecyclerView>(list)
        waitUntil("$count rows") { frames(); rv.visibility == View.VISIBLE && rv.childCount == count }
        return (0 until rv.childCount).map(rv::getChildAt)
    }

    /** Hands [bytes] to the content resolver under a fresh content URI, as a picker or file app would. */
    private fun file(name: String, bytes: ByteArray): Uri =
        Uri.parse("content://com.example.files/$name").also { shadowOf(app.contentResolver).registerInputStream(it, bytes.inputStream()) }

    /** The first view of type [T] under [root], depth first. */
    private inline fun <reified T : View> find(root: View): T? = find(root, T::class.java)

    /**
     * Checks root first and then each child's subtree in order, giving the first match in
     * depth-first pre-order, or null.
     */
    private fun <T : View> find(root: View, type: Class<T>): T? = when {
        type.isInstance(root) -> type.cast(root)
        root is ViewGroup -> (0 until root.childCount).firstNotNullOfOrNull { find(root.getChildAt(it), type) }
        else -> null
    }

    /** The signed-in app's main screen, switched to [tab]. */
    private fun mainOn(tab: Int): MainActivity = open(MainActivity::class.java).also {
        // Selecting the item switches the tab through the bottom navigation's listener, and the
        // wait lets the fragment transaction run.
        it.binding.bottomNav.selectedItemId = tab
        waitUntil { true }
    }

    // ---- jobs ----

    @Test
    fun D1_routeDetail() {
        val me = signIn()
        val r = route(me)
        val page = openRoute(r.id)
        // Waiting on both the title and the walks note means the route and its walks have loaded
        // before the meta and card checks.
        waitUntil("the route") { page.text(R.id.text_detail_title) == "Ridge loop" && page.text(R.id.text_detail_walks_note).isNotEmpty() }
        assertEquals("Hike", page.text(R.id.text_detail_type))
        // The meta text is also the failure message. The seeded heights rise by 50/n per sample
        // from 0, so the last one is 50·(n−1)/n, just under 50; the climb shows as 49 m.
        assertTrue(page.text(R.id.text_detail_meta), page.text(R.id.text_detail_meta).startsWith("1.1 km · 49 m up · General"))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.card_elevation).visibility)
        assertEquals(View.GONE, page.findViewById<View>(R.id.text_detail_offline).visibility)

        // Cached by a sync, then offline: the copy on the phone is shown and said to be offline.
        runBlocking { app.routeRepository.refresh(app) }
        server.stop()
        // A new page instance, which cannot reach the stopped server and has only the cached copy.
        val offline = openRoute(r.id)
        waitUntil("the cached route") { offline.findViewById<View>(R.id.text_detail_offline).visibility == View.VISIBLE }
        assertEquals("Ridge loop", offline.text(R.id.text_detail_title))
    }

    @Test
    fun D2_walksOnARoute() {
        val me = signIn()
        val r = route(me)
        val a = walk(me)
        val page = openRoute(r.id)
        waitUntil("the walks") { page.findViewById<ViewGroup>(R.id.list_detail_walks).childCount == 1 }
        assertTrue(page.text(R.id.text_detail_walk_badge).isNotEmpty())
        // Tapping a walk does not start a screen. It leaves the activity id and a map request for
        // the main screen and finishes this page.
        page.row(R.id.list_detail_walks, "Morning walk").performClick()
        assertEquals(a.id, PreferenceHelper.consumePendingSelectActivity(app))
        assertTrue(PreferenceHelper.consumeMapRequest(app))
        assertTrue(page.isFinishing)
    }

    @Test
    fun D3_relatedCards() {
        val me = signIn()
        val r = route(me)
        val place = store.createPoi(me, "Old oak", 51.505, -0.1001)
        store.createPhoto(me, jpeg(), 51.506, -0.1001)
        val page = openRoute(r.id)
        // Each group is a TextView header followed by its rows, so one photo and one place make at
        // least 4 children. Rows are not TextViews, which is how groups keeps only the headers.
        waitUntil("the related card") { page.findViewById<ViewGroup>(R.id.list_related).childCount >= 4 }
        val groups = (0 until page.findViewById<ViewGroup>(R.id.list_related).childCount)
            .mapNotNull { (page.findViewById<ViewGroup>(R.id.list_related).getChildAt(it) as? TextView)?.text?.toString() }
        assertEquals(listOf("Photos (1)", "Places (1)"), groups)

        page.row(R.id.list_related, "Old oak").performClick()
        val opened = started(page)
        assertEquals(PoiPageActivity::class.java.name, opened.component?.className)
        assertEquals(place.id, opened.getLongExtra("id", 0))

        // Show on map leaves a fit box covering the place (51.505) and the photo (51.506), with
        // both the photo and place layers on, then finishes the page.
        page.click(R.id.button_related_show_on_map)
        val fit = PreferenceHelper.consumePendingFit(app)!!
        assertTrue(fit.box.minLat <= 51.505 && fit.box.maxLat >= 51.506 && fit.photos && fit.places)
        assertTrue(PreferenceHelper.consumeMapRequest(app) && page.isFinishing)
    }

    @Test
    fun D4_changeRouteType() {
        val me = signIn()
        val r = route(me)
        val page = openRoute(r.id)
        waitUntil("the route") { page.text(R.id.text_detail_type) == "Hike" }
        page.click(R.id.text_detail_type)
        // Position 2 in the type list is run and position 0 is hike; the store's route object
        // shows the saved value.
        latestDialog().listView.performItemClick(null, 2, 2)
        waitUntil("the saved type") { page.text(R.id.text_detail_type) == "Run" }
        assertEquals("run", r.type)
        // A route with no type has the first entry checked, and picking that entry sets it.
        val untyped = route(me, "Canal path", type = null)
        val plain = openRoute(untyped.id)
        // A route with no type shows the detail_type_set text in place of a type name.
        waitUntil("the untyped route") { plain.text(R.id.text_detail_type) == app.getString(R.string.detail_type_set) }
        plain.click(R.id.text_detail_type)
        latestDialog().listView.performItemClick(null, 0, 0)
        waitUntil("the first type") { plain.text(R.id.text_detail_type) == "Hike" }
        assertEquals("hike", untyped.type)
    }

    @Test
    fun D5_shareRouteLink() {
        val me = signIn()
        val r = route(me)
        val page = openRoute(r.id)
        waitUntil("the route") { page.text(R.id.text_detail_title) == "Ridge loop" }
        page.click(R.id.button_detail_share)
        waitUntil("the share sheet") { shadowOf(page).peekNextStartedActivity() != null }
        val send = chosen(page)
        assertEquals("text/plain", send.type)
        // single also checks that the click created exactly one share.
        val share = store.content.shares.values.single()
        assertEquals(r.id, share.targetId)
        assertEquals("${server.url}/s/${share.token}", send.getStringExtra(Intent.EXTRA_TEXT))
        // Whoever gets the link sees the route's page.
        val shown = okhttp3.OkHttpClient().newCall(okhttp3.Request.Builder().url(send.getStringExtra(Intent.EXTRA_TEXT)!!).build()).execute()
        assertTrue(shown.use { it.isSuccessful && it.body!!.string().contains("<h1>Ridge loop</h1>") })
    }

    @Test
    fun D6_exportRoute() {
        val me = signIn()
        val r = route(me)
        val page = openRoute(r.id)
        waitUntil("the route") { page.text(R.id.text_detail_title) == "Ridge loop" }
        page.click(R.id.button_detail_export)
        waitUntil("the GPX share") { shadowOf(page).peekNextStartedActivity() != null }
        val gpx = chosen(page)
        assertEquals("application/gpx+xml", gpx.type)
        @Suppress("DEPRECATION")
        val uri = gpx.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The file is named after the route title; the space shows as %20 in the content URI.
        assertEquals("content://com.dorvoro.app.fileprovider/exports/Ridge%20loop.gpx", uri.toString())
        // Granting read on the inner send intent lets the app chosen in the chooser open the
        // content URI.
        assertTrue(gpx.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val text = exported(uri, "Ridge loop.gpx").toString(Charsets.UTF_8)
        assertTrue(text.contains("<gpx") && text.contains("Ridge loop"))

        page.click(R.id.button_detail_export_fit)
        waitUntil("the FIT share") { shadowOf(page).peekNextStartedActivity() != null }
        val fit = chosen(page)
        assertEquals("application/vnd.ant.fit", fit.type)
        @Suppress("DEPRECATION")
        val fitUri = fit.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertTrue(fitUri.toString().endsWith("/exports/Ridge%20loop.fit"))
        assertEquals(".FIT", String(exported(fitUri, "Ridge loop.fit"), 8, 4, Charsets.US_ASCII))
    }

    @Test
    fun D7_navigateToStartOrEnd() {
        val me = signIn()
        val r = route(me)
        val page = openRoute(r.id)
        waitUntil("the route") { page.text(R.id.text_detail_title) == "Ridge loop" }
        page.click(R.id.button_detail_navigate)
        // No navigation app here, so the web directions open.
        val start = started(page)
        assertEquals(Intent.ACTION_VIEW, start.action)
        // With no navigation app to resolve, the page falls back to web directions to the route's
        // first point. That point, 51.50,-0.10, prints as 51.5,-0.1.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=51.5,-0.1", start.dataString)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.button_detail_navigate_end).visibility)
        page.click(R.id.button_detail_navigate_end)
        // The end button uses the last seeded point; its longitude is the same -0.1 because the
        // line runs due north.
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=${r.points.last().lat},-0.1", started(page).dataString)
    }

    @Test
    fun D8_followOrShowOnMap() {
        val me = signIn()
        val r = route(me)
        val a = walk(me)
        val page = openRoute(r.id)
        page.click(R.id.button_detail_follow)
        // Follow sets the navigating route rather than a pending selection; Show on map below sets
        // the pending selection instead.
        assertEquals(r.id, PreferenceHelper.getNavigatingRouteId(app))
        assertTrue(PreferenceHelper.consumeMapRequest(app) && page.isFinishing)

        val again = openRoute(r.id)
        again.click(R.id.button_detail_show_on_map)
        assertEquals(r.id, PreferenceHelper.consumePendingSelectRoute(app))
        assertTrue(PreferenceHelper.consumeMapRequest(app) && again.isFinishing)

        val activity = openActivity(a.id)
        waitUntil("the activity") { activity.text(R.id.text_activity_title) == "Morning walk" }
        activity.click(R.id.button_activity_show_on_map)
        assertEquals(a.id, PreferenceHelper.consumePendingSelectActivity(app))
        assertTrue(PreferenceHelper.consumeMapRequest(app) && activity.isFinishing)
    }

    @Test
    fun D9_changeWhoSees() {
        val me = signIn()
        val r = route(me)
        val page = openRoute(r.id) as AppCompatActivity
        // A new route's audience starts as Friends in the store.
        waitUntil("the route") { page.text(R.id.visibility_value) == "Friends" }
        page.pickAudience("Everyone")
        waitUntil("the saved audience") { page.text(R.id.visibility_value) == "Everyone" }
        assertEquals("public", r.visibility)
        // The snackbar action undoes the change, so both the store and the row go back to friends.
        page.snackbarAction().performClick()
        waitUntil("the undo") { r.visibility == "friends" && page.text(R.id.visibility_value) == "Friends" }

        // An item locked meanwhile stays as it is, and the row locks.
        r.shareLock = "strava"
        page.pickAudience("Only me")
        // The row shows the lock's label and the note explains it, while the store keeps friends.
        waitUntil("the lock") { page.text(R.id.visibility_value) == "Only me (Strava)" }
        assertEquals("friends", r.visibility)
        assertEquals("This item comes from Strava and stays private", page.text(R.id.visibility_note))

        // An activity and a place change the same way.
        val a = walk(me)
        val activity = openActivity(a.id) as AppCompatActivity
        waitUntil("the activity") { activity.text(R.id.visibility_value) == "Friends" }
        activity.pickAudience("Only me")
        waitUntil("the activity's audience") { a.visibility == "private" }
        val place = store.createPoi(me, "Old oak", 51.505, -0.1)
        // The refresh puts the new place in the phone's cache. Each ownIntent page in these tests
        // is opened after such a refresh.
        runBlocking { app.routeRepository.refresh(app) }
        val poi = open(PoiPageActivity::class.java, PoiPageActivity.ownIntent(app, place.id))
        waitUntil("the place") { poi.text(R.id.visibility_value) == "Friends" }
        poi.pickAudience("Everyone")
        waitUntil("the place's audience") { place.visibility == "public" && poi.text(R.id.visibility_value) == "Everyone" }
    }

    @Test
    fun D10_activityDetail() {
        val me = signIn()
        val a = walk(me)
        val r = route(me)
        val page = openActivity(a.id)
        // The splits and the list of routes on the activity fill only after the track has loaded.
        waitUntil("the track") { page.findViewById<ViewGroup>(R.id.activity_splits).childCount > 0 && page.findViewById<ViewGroup>(R.id.list_activity_routes).childCount > 0 }
        assertEquals("Morning walk", page.text(R.id.text_activity_title))
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.card_elevation).visibility)
        assertEquals(View.VISIBLE, page.findViewById<View>(R.id.sensors).visibility)
        val tiles = page.findViewById<ViewGroup>(R.id.activity_stats)
        val labels = (0 until tiles.childCount).map { tiles.getChildAt(it).findViewById<TextView>(R.id.stat_label).text.toString() }
        // containsAll rather than equality, so other stat tiles may appear too; the labels are the
        // failure message.
        assertTrue(labels.toString(), labels.containsAll(listOf("Distance", "Duration")))
        // The route and the walk follow the same seeded line, and the route's row opens
        // RouteDetailActivity with its id.
        page.row(R.id.list_activity_routes, "Ridge loop").performClick()
        val opened = started(page)
        assertEquals(RouteDetailActivity::class.java.name, opened.component?.className)
        assertEquals(r.id, opened.getLongExtra("route_id", 0))
    }

    @Test
    fun D11_kudosOnMyOwnItems() {
        val me = signIn()
        val bob = friend(me)
        val r = route(me)
        val a = walk(me)
        // The store keeps kudos per item under kind:id keys, here routes: and activities: with the
        // item's id.
        store.content.kudos["routes:${r.id}"] = mutableListOf(Kudos(bob.id, store.now))
        store.content.kudos["activities:${a.id}"] = mutableListOf(Kudos(bob.id, store.now), Kudos(friend(me, "cat", "Cat").id, store.now))
        val page = openRoute(r.id)
        waitUntil("the kudos") { page.text(R.id.text_kudos_people) == "Kudos from Bob" }
        val button = page.findViewById<MaterialButton>(R.id.button_kudos)
        assertEquals("1", button.text.toString())
        // On your own item the kudos button is disabled and only shows the count.
        assertTrue(!button.isEnabled)
        val activity = openActivity(a.id)
        waitUntil("the activity's kudos") { activity.text(R.id.button_kudos) == "2" }
        // The people line lists Cat before Bob, although Bob's kudos was added first.
        assertEquals("Kudos from Cat, Bob", activity.text(R.id.text_kudos_people))
    }

    @Test
    fun D12_commentsOnAnActivity() {
        val me = signIn()
        val bob = friend(me)
        val a = walk(me)
        // The comment is put straight into the store under id 99, which the final key check relies
        // on.
        store.content.comments[99] = Comment(99, a.id, bob.id, "Lovely route", store.now)
        val page = openActivity(a.id) as AppCompatActivity
        waitUntil("the comment count") { page.text(R.id.button_comments) == "1" }
        page.click(R.id.button_comments)
        val sheet = page.sheet<DialogFragment>("CommentsSheet")
        val view = sheet.requireView()
        val list = view.findViewById<ViewGroup>(R.id.comments_list)
        waitUntil("the comments") { list.childCount == 1 }

        // Add one, edit it, then delete it.
        view.findViewById<TextView>(R.id.comments_input).text = "Thanks!"
        view.findViewById<View>(R.id.comments_send).performClick()
        waitUntil("the new comment") { list.childCount == 2 && page.text(R.id.button_comments) == "2" }
        val mine = store.content.comments.values.single { it.authorId == me.id }
        assertEquals("Thanks!", mine.text)
        // Row 1 is the new comment. Edit loads its text into the input, and send then saves an
        // edit, not a new comment: the count stays 2 and editedAt is set.
        list.getChildAt(1).findViewById<View>(R.id.comment_edit).performClick()
        view.findViewById<TextView>(R.id.comments_input).text = "Thanks, Bob!"
        view.findViewById<View>(R.id.comments_send).performClick()
        waitUntil("the edit") { mine.text == "Thanks, Bob!" && mine.editedAt != null && list.childCount == 2 }
        list.getChildAt(1).findViewById<View>(R.id.comment_delete).performClick()
        // Delete asks first; the positive button confirms.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the delete") { list.childCount == 1 && page.text(R.id.button_comments) == "1" }
        assertEquals(listOf(99L), store.content.comments.keys.toList())

        // Bob's comment can be reported, not edited.
        val bobs = list.getChildAt(0)
        assertEquals(View.GONE, bobs.findViewById<View>(R.id.comment_edit).visibility)
        bobs.findViewById<View>(R.id.comment_report).performClick()
        // The report sheet is a child of the comments sheet, so it is looked up in the sheet's
        // childFragmentManager, not the activity's.
        waitUntil("the report sheet") { sheet.childFragmentManager.findFragmentByTag("ReportSheet")?.view != null }
        report(sheet.childFragmentManager.findFragmentByTag("ReportSheet") as DialogFragment)
        assertEquals("comment" to 99L, store.content.reports.single().let { it.targetKind to it.targetId })
    }

    @Test
    fun D13_friendsItem() {
        val me = signIn()
        val bob = friend(me)
        val a = walk(bob, "Bob's walk")
        val r = route(bob, "Bob's ridge")
        // The intent carries the friend's username, display name and the activity id.
        val activity = openShared(SharedItemActivity.activity(app, "bob", "Bob", a.id))
        waitUntil("the friend's activity") { activity.text(R.id.text_activity_title) == "Bob's walk" && activity.findViewById<ViewGroup>(R.id.activity_splits).childCount > 0 }
        assertTrue(activity.text(R.id.text_activity_date).endsWith("by Bob"))
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.card_map).visibility)
        val route = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id))
        waitUntil("the friend's route") { route.text(R.id.text_activity_title) == "Bob's ridge" }
        assertEquals(View.VISIBLE, route.findViewById<View>(R.id.card_elevation).visibility)

        // An item no longer shared shows the not-found page.
        r.visibility = "private"
        val gone = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id))
        waitUntil("the not-found page") { gone.findViewById<View>(R.id.not_found).visibility == View.VISIBLE }
        // isShown is false while the title or one of its parents is hidden behind the not-found
        // page.
        assertTrue(!gone.findViewById<View>(R.id.text_activity_title).isShown)
        gone.click(R.id.not_found_back)
        assertTrue(gone.isFinishing)
    }

    @Test
    fun D14_kudosOnAFriendsItem() {
        val me = signIn()
        val bob = friend(me)
        val a = walk(bob, "Bob's walk")
        val page = openShared(SharedItemActivity.activity(app, "bob", "Bob", a.id))
        waitUntil("the kudos button") { page.text(R.id.button_kudos) == "0" }
        page.click(R.id.button_kudos)
        val button = page.findViewById<MaterialButton>(R.id.button_kudos)
        waitUntil("the kudos given") { button.text.toString() == "1" && button.isChecked }
        // signIn creates alice with no display name, so the people line shows the username.
        assertEquals("Kudos from alice", page.text(R.id.text_kudos_people))
        assertEquals(listOf(me.id), store.content.kudos["activities:${a.id}"]!!.map { it.userId })
        page.click(R.id.button_kudos)
        waitUntil("the kudos taken back") { button.text.toString() == "0" && !button.isChecked }
        // Taking kudos back leaves an empty list under the key, not a missing key.
        assertTrue(store.content.kudos["activities:${a.id}"]!!.isEmpty())
    }

    @Test
    fun D15_copyAFriendsItem() {
        val me = signIn()
        val bob = friend(me)
        val r = route(bob, "Bob's ridge")
        val page = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id))
        waitUntil("the copy button") { page.findViewById<View>(R.id.button_copy_route).visibility == View.VISIBLE }
        assertEquals("Copy to my routes", page.text(R.id.button_copy_route))
        page.click(R.id.button_copy_route)
        // After copying, the same button turns into Open my copy.
        waitUntil("the copy") { page.text(R.id.button_copy_route) == "Open my copy" }
        assertEquals("Copied “Bob's ridge” to your routes", lastToast())
        val copy = store.content.routes.values.single { it.ownerId == me.id }
        // The copy's copiedItem records the source as route: and Bob's route id.
        assertEquals("route:${r.id}", copy.copiedItem)
        page.click(R.id.button_copy_route)
        // The second click opens the copy's own detail page, not Bob's route.
        val opened = started(page)
        assertEquals(RouteDetailActivity::class.java.name, opened.component?.className)
        assertEquals(copy.id, opened.getLongExtra("route_id", 0))
    }

    @Test
    fun D16_followAFriendsRoute() {
        val me = signIn()
        val bob = friend(me)
        val r = route(bob, "Bob's ridge")
        val page = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id))
        waitUntil("the follow button") { page.findViewById<View>(R.id.button_item_follow).visibility == View.VISIBLE }
        page.click(R.id.button_item_follow)
        // Follow saves a copy to my routes, hands the copy's id (not Bob's) to the map, then
        // finishes.
        waitUntil("the route to follow") { page.isFinishing }
        val copy = store.content.routes.values.single { it.ownerId == me.id }
        assertEquals(copy.id, PreferenceHelper.getNavigatingRouteId(app))
        assertTrue(PreferenceHelper.consumeMapRequest(app))
        assertEquals("Saved to your routes.", lastToast())
        // The copy is in the phone's route cache without any refresh from the test.
        assertEquals("Bob's ridge", runBlocking { app.routeRepository.cachedRoute(copy.id) }?.title)
    }

    @Test
    fun D17_exportAFriendsRoute() {
        val me = signIn()
        val bob = friend(me)
        val r = route(bob, "Bob's ridge")
        val page = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id))
        waitUntil("the export buttons") { page.findViewById<View>(R.id.button_item_gpx).visibility == View.VISIBLE }
        page.click(R.id.button_item_gpx)
        waitUntil("the GPX share") { shadowOf(page).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val gpx = chosen(page).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // In the export name the apostrophe becomes an underscore, unlike the space in D6.
        assertTrue(exported(gpx, "Bob_s ridge.gpx").toString(Charsets.UTF_8).contains("<gpx"))
        page.click(R.id.button_item_fit)
        waitUntil("the FIT share") { shadowOf(page).peekNextStartedActivity() != null }
        @Suppress("DEPRECATION")
        val fit = chosen(page).getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals(".FIT", String(exported(fit, "Bob_s ridge.fit"), 8, 4, Charsets.US_ASCII))
    }

    @Test
    fun D18_reportAnItemOrAPerson() {
        val me = signIn()
        val bob = friend(me)
        val r = route(bob, "Bob's ridge")
        val page = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id)) as AppCompatActivity
        waitUntil("the report button") { page.findViewById<View>(R.id.button_item_report).visibility == View.VISIBLE }
        page.click(R.id.button_item_report)
        // Reason index 1 is stored as harassment, and the report targets Bob's route.
        report(page.sheet("ReportSheet"), 1)
        assertEquals(Triple("route", r.id, "harassment"), store.content.reports.last().let { Triple(it.targetKind, it.targetId, it.reason) })

        val profile = open(SharedContentActivity::class.java, SharedContentActivity.intent(app, "bob", "Bob"))
        // Reporting a person goes through SharedContentActivity's action_report menu item.
        shadowOf(profile).clickMenuItem(R.id.action_report)
        report(profile.sheet("ReportSheet"))
        assertEquals("user" to bob.id, store.content.reports.last().let { it.targetKind to it.targetId })
    }

    @Test
    fun D19_friendsPlacePage() {
        val me = signIn()
        val bob = friend(me)
        val place = store.createPoi(bob, "Old oak", 51.505, -0.1, "nature", "A huge tree")
        store.createPhoto(bob, jpeg(), 51.505, -0.1, poiId = place.id)
        val r = route(bob, "Bob's ridge")
        // The page is opened from ItemRouting.sharedPlace with the place's fields, so title and
        // owner are checked at once without a wait. Photos and related routes load afterwards.
        val page = open(PoiPageActivity::class.java, PoiPageActivity.intent(app, ItemRouting.sharedPlace(
            PersonDto("bob", "Bob"), SharedPoiDto(place.id, place.title, place.category, place.description, place.lat, place.lng))))
        assertEquals("Old oak", page.text(R.id.poi_title))
        assertEquals("by Bob", page.text(R.id.poi_owner))
        waitUntil("the photos and related routes") {
            // The photo is attached to the place through poiId.
            page.findViewById<ViewGroup>(R.id.poi_photos).childCount == 1 && page.findViewById<ViewGroup>(R.id.list_related).childCount == 2
        }
        page.row(R.id.list_related, "Bob's ridge").performClick()
        val opened = started(page)
        assertEquals(SharedItemActivity::class.java.name, opened.component?.className)
        // A friend's related route opens SharedItemActivity with the id extra, not
        // RouteDetailActivity.
        assertEquals(r.id, opened.getLongExtra("id", 0))

        page.click(R.id.poi_open_maps)
        // The place opens in maps with its coordinates formatted to six decimals.
        assertEquals("https://www.google.com/maps/search/?api=1&query=51.505000,-0.100000", started(page).dataString)
        page.click(R.id.poi_report)
        report((page as AppCompatActivity).sheet("ReportSheet"))
        assertEquals("poi" to place.id, store.content.reports.single().let { it.targetKind to it.targetId })
    }

    @Test
    fun D20_myPlacePage() {
        val me = signIn()
        val place = store.createPoi(me, "Old oak", 51.505, -0.1, "nature")
        runBlocking { app.routeRepository.refresh(app) }
        val page = open(PoiPageActivity::class.java, PoiPageActivity.ownIntent(app, place.id))
        waitUntil("the place") { page.text(R.id.poi_title) == "Old oak" }

        page.click(R.id.poi_edit)
        val edit = latestDialog()
        edit.findViewById<TextView>(R.id.edit_poi_title)!!.text = "Old oak tree"
        edit.findViewById<TextView>(R.id.edit_poi_description)!!.text = "By the gate"
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the edit") { page.text(R.id.poi_title) == "Old oak tree" }
        assertEquals("Place updated", lastToast())
        // The edit changed the title and description only; the category stays nature.
        assertEquals("By the gate" to "nature", place.description to place.category)

        // Photos picked in the system picker are uploaded onto the place.
        page.click(R.id.poi_add_photo)
        val pick = shadowOf(page).nextStartedActivityForResult
        // A picker returning several images sets ClipData; each item is a content URI registered
        // with the resolver.
        val picked = Intent().apply { clipData = ClipData.newRawUri(null, file("a.jpg", jpeg())).apply { addItem(ClipData.Item(file("b.jpg", jpeg()))) } }
        // receiveResult delivers the picker's answer to the request the page started, as the
        // system would.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, picked)
        waitUntil("the uploads") { page.findViewById<ViewGroup>(R.id.poi_photos).childCount == 2 }
        assertEquals(listOf(place.id, place.id), store.content.photos.values.map { it.poiId })

        page.click(R.id.poi_delete)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the delete") { page.isFinishing }
        // Deleting the place removes it from the store and leaves its photos with poiId null
        // rather than deleting them.
        assertTrue(place.id !in store.content.pois && store.content.photos.values.all { it.poiId == null })
    }

    @Test
    fun D21_browseWhatAFriendShares() {
        val me = signIn()
        val bob = friend(me)
        val a = walk(bob, "Bob's walk")
        route(bob, "Bob's ridge")
        val place = store.createPoi(bob, "Old oak", 51.505, -0.1)
        store.createPhoto(bob, jpeg(), 51.505, -0.1)
        // The counts passed in the intent are one of each kind, one per tab.
        val page = open(SharedContentActivity::class.java, SharedContentActivity.intent(app, "bob", "Bob", SharedCountsDto(1, 1, 1, 1)))
        assertEquals("Shared by Bob", page.title.toString())
        val activity = page.rows(R.id.list, 1).single()
        assertEquals("Bob's walk", activity.findViewById<TextView>(R.id.row_title).text.toString())
        activity.performClick()
        // An activity row starts a screen with the item id in the id extra.
        assertEquals(a.id, started(page).getLongExtra("id", 0))

        val tabs = page.findViewById<TabLayout>(R.id.tabs)
        // Tabs 0 to 3 show activities, routes, places and photos.
        tabs.getTabAt(1)!!.select()
        assertEquals("Bob's ridge", page.rows(R.id.list, 1).single().findViewById<TextView>(R.id.row_title).text.toString())
        tabs.getTabAt(2)!!.select()
        page.rows(R.id.list, 1).single().performClick()
        val poi = started(page)
        assertEquals(PoiPageActivity::class.java.name to place.id, poi.component?.className to poi.getLongExtra("id", 0))
        tabs.getTabAt(3)!!.select()
        page.rows(R.id.list, 1).single().performClick()
        // A photo row opens PhotoViewer as a fragment on this screen rather than as a new
        // activity.
        waitUntil("the photo viewer") { (page as AppCompatActivity).supportFragmentManager.findFragmentByTag("PhotoViewer") != null }
    }

    @Test
    fun D22_defaultAudiencePerKind() {
        val me = signIn()
        val page = open(SharingActivity::class.java, Intent())
        val rows = page.findViewById<ViewGroup>(R.id.sharing_rows)
        // Row 1 of sharing_rows holds the route default.
        val routes = rows.getChildAt(1)
        assertEquals("Routes", routes.findViewById<TextView>(R.id.default_title).text.toString())
        // The route default starts at friends, so the friends button is checked once the defaults
        // load.
        waitUntil("the defaults") { routes.findViewById<MaterialButton>(R.id.choice_friends).isChecked }
        routes.findViewById<View>(R.id.choice_public).performClick()
        waitUntil("the saved default") { store.content.defaultFor(me.id, "route") == "public" }
        waitUntil("the snackbar") { page.snackbarAction() != null }
        page.snackbarAction().performClick()
        waitUntil("the undo") { store.content.defaultFor(me.id, "route") == "friends" }
        // The server holds it before the answer reaches the screen.
        waitUntil("the undone choice") { routes.findViewById<MaterialButton>(R.id.choice_friends).isChecked }
    }

    @Test
    fun D23_importAGpxFile() {
        val me = signIn()
        // Three track points on one meridian, about 0.01° of latitude in all, which the preview
        // reads as 1.1 km · 3 points.
        val gpx = """<?xml version="1.0"?><gpx version="1.1" creator="t" xmlns="http://www.topografix.com/GPX/1/1"><trk><name>Canal path</name><trkseg>
            <trkpt lat="51.5" lon="-0.1"/><trkpt lat="51.505" lon="-0.1"/><trkpt lat="51.51" lon="-0.1"/></trkseg></trk></gpx>""".toByteArray()
        val page = open(GpxImportActivity::class.java, Intent(Intent.ACTION_VIEW, file("canal.gpx", gpx)))
        waitUntil("the preview") { page.text(R.id.edit_route_title) == "Canal path" }
        assertEquals("1.1 km · 3 points", page.text(R.id.text_route_info))
        page.click(R.id.button_save)
        waitUntil("the import") { page.isFinishing }
        val r = store.content.routes.values.single()
        assertEquals("Canal path" to "hike", r.title to r.type)
        // After saving, the import starts MainActivity and leaves the new route selected with a
        // map request.
        val main = started(page)
        assertEquals(MainActivity::class.java.name, main.component?.className)
        assertEquals(r.id, PreferenceHelper.consumePendingSelectRoute(app))
        assertTrue(PreferenceHelper.consumeMapRequest(app))

        // The same file again is refused.
        val again = open(GpxImportActivity::class.java, Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, file("canal2.gpx", gpx)))
        waitUntil("the preview") { again.text(R.id.edit_route_title) == "Canal path" }
        again.click(R.id.button_save)
        waitUntil("the refusal") { lastToast() == "You already have this route." }
        assertEquals(1, store.content.routes.size)
        assertTrue(!again.isFinishing)
    }

    /**
     * Robolectric's ImageDecoder (legacy graphics; the native runtime has no Linux Arm build) can't
     * work out a sampled size; this answers it as the platform does, from the decoder's image size.
     */
    @Implements(ImageDecoder::class)
    class SampledImageDecoder : ShadowImageDecoder() {
        /**
         * Robolectric injects the real ImageDecoder here, so its private size fields can be read.
         */
        @RealObject private lateinit var real: ImageDecoder

        /**
         * Divides the private mWidth and mHeight by sampleSize with integer division. For example,
         * the 40×30 test JPEG at 2 gives 20×15, and at 3 gives 13×10.
         */
        @Implementation
        protected fun getSampledSize(sampleSize: Int): Size = Size(
            ReflectionHelpers.getField<Int>(real, "mWidth") / sampleSize, ReflectionHelpers.getField<Int>(real, "mHeight") / sampleSize,
        )
    }

    @Test
    @Config(shadows = [SampledImageDecoder::class])
    fun D24_setOrRemoveMyPicture() {
        val me = signIn()
        val main = mainOn(R.id.nav_profile)
        main.click(R.id.profile_edit_picture)
        // No picture yet: straight to the system picker, whose pick goes to the crop screen.
        val pick = shadowOf(main).nextStartedActivityForResult
        // A single pick comes back as the intent's data.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(file("me.jpg", jpeg())))
        val crop = shadowOf(main).nextStartedActivityForResult
        assertEquals(AvatarActivity::class.java.name, crop.intent.component?.className)
        // startActivity under Robolectric only records the intent, so the crop screen is opened
        // here with the intent the main screen asked for.
        val screen = open(AvatarActivity::class.java, crop.intent)
        // The crop enables save only after its image is decoded and laid out, hence the frames in
        // the wait.
        waitUntil("the crop") { frames(); screen.findViewById<View>(R.id.avatar_save).isEnabled }
        screen.click(R.id.avatar_save)
        waitUntil("the upload") { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        // The avatar reaches the store as PNG, although the picked file was a JPEG.
        assertEquals("image/png", imageType(store.content.avatars[me.id]!!))
        // Hands the main screen the crop screen's OK, as the system would when the crop finishes.
        shadowOf(main).receiveResult(crop.intent, Activity.RESULT_OK, null)

        // With a picture, the same button offers to remove it.
        waitUntil("the profile with its picture") { main.click(R.id.profile_edit_picture); ShadowDialog.getLatestDialog()?.isShowing == true }
        // The first dialog's position 1 leads to a confirmation, whose positive button removes the
        // picture.
        latestDialog().listView.performItemClick(null, 1, 1)
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the removal") { me.id !in store.content.avatars }
    }

    @Test
    fun D25_photoViewer() {
        val me = signIn()
        val place = store.createPoi(me, "Old oak", 51.505, -0.1)
        val first = store.createPhoto(me, jpeg(), 51.505, -0.1, poiId = place.id)
        val second = store.createPhoto(me, jpeg(), 51.5051, -0.1, poiId = place.id)
        runBlocking { app.routeRepository.refresh(app) }
        val page = open(PoiPageActivity::class.java, PoiPageActivity.ownIntent(app, place.id)) as AppCompatActivity
        waitUntil("the photos") { page.findViewById<ViewGroup>(R.id.poi_photos).childCount == 2 }
        page.findViewById<ViewGroup>(R.id.poi_photos).getChildAt(0).performClick()
        val viewer = page.sheet<PhotoViewer>("PhotoViewer")
        val v = viewer.requireView()
        fun footer(id: Int) = v.findViewById<TextView>(id).text.toString()
        // The position label counts from 1 over the place's two photos.
        assertEquals("1 / 2", footer(R.id.photo_viewer_position))
        // The related strip's text lives in a view of unknown id below photo_viewer_related, so
        // find takes its first TextView.
        waitUntil("the related strip") { find<TextView>(v.findViewById(R.id.photo_viewer_related))?.text?.toString() == "Place: Old oak" }

        // Swipe to the second photo and caption it.
        v.findViewById<RecyclerView>(R.id.photo_pager).smoothScrollToPosition(1)
        // smoothScrollToPosition animates, so frames advance the clock until the pager settles on
        // page two.
        waitUntil("the second page") { frames(); footer(R.id.photo_viewer_position) == "2 / 2" }
        v.findViewById<View>(R.id.photo_viewer_caption_edit).performClick()
        // The caption dialog's input is found by type under its decor view.
        find<EditText>(latestDialog().window!!.decorView)!!.setText("Acorns")
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("the caption") { footer(R.id.photo_viewer_caption) == "Acorns" }
        assertEquals("Acorns", second.caption)

        // Its own audience, apart from the place's.
        v.findViewById<View>(R.id.photo_viewer_visibility).performClick()
        waitUntil("the audience sheet") { viewer.childFragmentManager.findFragmentByTag("VisibilitySheet")?.view != null }
        val options = viewer.childFragmentManager.findFragmentByTag("VisibilitySheet")!!.requireView().findViewById<ViewGroup>(R.id.sheet_visibility_options)
        (0 until options.childCount).map(options::getChildAt).first { it.findViewById<TextView>(R.id.option_label).text.toString() == "Only me" }.performClick()
        // Choosing an audience on the photo stops it following its parent, while the first photo
        // keeps friends.
        waitUntil("the audience") { second.visibility == "private" && !second.followsParent }
        assertEquals("friends", first.visibility)

        // Deleted, the viewer falls back on the first photo.
        v.findViewById<View>(R.id.photo_viewer_delete).performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // With one photo left, the position label is hidden.
        waitUntil("the delete") { second.id !in store.content.photos && v.findViewById<View>(R.id.photo_viewer_position).visibility == View.GONE }

        // Show on map: the spot goes to the map, shown in place of the place page.
        v.findViewById<View>(R.id.photo_viewer_show_on_map).performClick()
        waitUntil("the map") { page.isFinishing }
        val fit = PreferenceHelper.consumePendingFit(app)!!
        // The fit box covers the remaining photo's spot with the photo layer on, and the place
        // page finishes.
        assertTrue(fit.photos && fit.box.minLat <= 51.505 && fit.box.maxLat >= 51.505)
        assertTrue(PreferenceHelper.consumeMapRequest(app))

        // A friend's photo offers a report instead of the owner's actions.
        val bob = friend(me)
        val theirs = store.createPhoto(bob, jpeg(), 51.5, -0.1)
        val shared = open(SharedContentActivity::class.java, SharedContentActivity.intent(app, "bob", "Bob"))
        shared.findViewById<TabLayout>(R.id.tabs).getTabAt(3)!!.select()
        shared.rows(R.id.list, 1).single().performClick()
        val friendViewer = (shared as AppCompatActivity).sheet<PhotoViewer>("PhotoViewer").requireView()
        assertEquals(View.GONE, friendViewer.findViewById<View>(R.id.photo_viewer_delete).visibility)
        friendViewer.findViewById<View>(R.id.photo_viewer_report).performClick()
        // The viewer is looked up again as a Fragment, to reach its childFragmentManager where the
        // report sheet is added.
        val viewerOfBob = shared.supportFragmentManager.findFragmentByTag("PhotoViewer") as Fragment
        waitUntil("the report sheet") { viewerOfBob.childFragmentManager.findFragmentByTag("ReportSheet")?.view != null }
        report(viewerOfBob.childFragmentManager.findFragmentByTag("ReportSheet") as DialogFragment)
        assertEquals("photo" to theirs.id, store.content.reports.single().let { it.targetKind to it.targetId })
    }

    /** The phone's media store as the photo grid reads it: one image row per entry of [photos]. */
    class MediaStoreStandIn(private val photos: List<Pair<String, Long>>) : ContentProvider() {
        override fun onCreate() = true
        /**
         * Every row is returned whatever the projection, selection, arguments or sort, with ids 1,
         * 2 … in list order.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            MatrixCursor(arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_TAKEN)).apply {
                photos.forEachIndexed { i, (name, taken) -> addRow(arrayOf<Any>(i + 1L, name, taken)) }
            }
        override fun getType(uri: Uri) = "image/jpeg"
        override fun insert(uri: Uri, values: ContentValues?) = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }

    @Test
    fun D26_devicePhotoGrid() {
        signIn()
        // The grid reads the media store and photo locations only with these permissions granted.
        shadowOf(app).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.ACCESS_MEDIA_LOCATION)
        val names = listOf("IMG_1.jpg" to 2_000L, "IMG_2.jpg" to 1_000L)
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, MediaStoreStandIn(names))
        names.indices.forEach { i ->
            val uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, i + 1L)
            // Each image carries its own EXIF latitude, 51.5 for id 1 and 51.501 for id 2, which
            // the final check reads back from the store.
            val bytes = jpeg(51.5 + i / 1000.0, -0.1)
            // The bytes are served both for the plain URI and for its setRequireOriginal form, so
            // either way of opening the image gets the JPEG.
            listOf(uri, MediaStore.setRequireOriginal(uri)).forEach { shadowOf(app.contentResolver).registerInputStreamSupplier(it) { bytes.inputStream() } }
        }
        val main = mainOn(R.id.nav_map)
        main.click(R.id.fab_photo)
        // Position 2 in the photo dialog opens the device grid.
        latestDialog().listView.performItemClick(null, 2, 2)
        val map = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
        waitUntil("the grid") { frames(); map.childFragmentManager.findFragmentByTag("PhotoGridSheet")?.view?.findViewById<RecyclerView>(R.id.photoGrid)?.childCount == 2 }
        val sheet = map.childFragmentManager.findFragmentByTag("PhotoGridSheet")!!.requireView()
        val grid = sheet.findViewById<RecyclerView>(R.id.photoGrid)
        val confirm = sheet.findViewById<MaterialButton>(R.id.confirm)
        // Confirm stays disabled until at least one photo is chosen.
        assertTrue(!confirm.isEnabled)
        grid.getChildAt(0).performClick()
        grid.getChildAt(1).performClick()
        assertEquals(View.VISIBLE, grid.getChildAt(1).findViewById<View>(R.id.selectedMark).visibility)
        // The button text counts the selection: two taps give Add 2 photos.
        assertEquals("Add 2 photos", confirm.text.toString())
        confirm.performClick()
        waitUntil("the uploads") { store.content.photos.size == 2 }
        assertEquals(listOf(51.5, 51.501), store.content.photos.values.map { it.lat }.sorted())
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    fun routePageFallbacks() {
        // A private-only account gets no share link and can't choose "Everyone".
        val me = signIn(status = "pending_verification")
        // An account pending verification is the private-only case.
        val page = openRoute(route(me).id) as AppCompatActivity
        waitUntil("the route") { page.text(R.id.text_detail_title) == "Ridge loop" }
        page.click(R.id.button_detail_share)
        assertEquals("Confirm your email address to share links.", lastToast())
        assertTrue(store.content.shares.isEmpty())
        page.click(R.id.visibility_row)
        val options = page.sheet<DialogFragment>("VisibilitySheet").requireView().findViewById<ViewGroup>(R.id.sheet_visibility_options)
        val labels = (0 until options.childCount).mapNotNull { options.getChildAt(it).findViewById<TextView>(R.id.option_label)?.text?.toString() }
        // Everyone is missing from the options, not just disabled.
        assertEquals(listOf("Friends", "Only me"), labels)

        // Offline with no copy on the phone, the page says so and closes.
        server.stop()
        // Id 42 was never created and the server is stopped, so the page has neither a copy nor an
        // answer.
        val missing = openRoute(42)
        waitUntil("the failure") { missing.isFinishing }
        assertEquals("Could not load this route.", lastToast())
    }

    @Test
    fun friendItemRefusals() {
        val me = signIn()
        val bob = friend(me)
        val a = walk(bob, "Bob's walk")
        val r = route(bob, "Bob's ridge")

        // Kudos refused (the item went private meanwhile): the old state is put back.
        val activity = openShared(SharedItemActivity.activity(app, "bob", "Bob", a.id))
        waitUntil("the kudos button") { activity.text(R.id.button_kudos) == "0" }
        // Made private in the store after the page loaded, so only the kudos call is refused.
        a.visibility = "private"
        activity.click(R.id.button_kudos)
        waitUntil("the refusal") { lastToast() == "Could not update kudos." }
        val kudos = activity.findViewById<MaterialButton>(R.id.button_kudos)
        // After the refusal the button shows the old count and state and can be used again.
        assertTrue(kudos.text.toString() == "0" && !kudos.isChecked && kudos.isEnabled)

        // A copy made meanwhile elsewhere: the existing copy is offered, no second one made.
        val page = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id)) as AppCompatActivity
        waitUntil("the copy button") { page.findViewById<View>(R.id.button_copy_route).visibility == View.VISIBLE }
        assertEquals("Copy to my routes", page.text(R.id.button_copy_route))
        // The copy is made through the API client directly, as another device would, while the
        // page still offers to copy.
        runBlocking { ApiClient.social(app).copyRoute("bob", r.id) }
        page.click(R.id.button_copy_route)
        waitUntil("the existing copy") { page.text(R.id.button_copy_route) == "Open my copy" }
        assertEquals("You already have a copy of this.", lastToast())
        // Exactly one route owned by me, so the click made no second copy.
        assertEquals(1, store.content.routes.values.count { it.ownerId == me.id })

        // A second report of the same item is refused and the sheet stays open to say so.
        page.click(R.id.button_item_report)
        report(page.sheet("ReportSheet"))
        // Waits for the first sheet to close, so the next lookup finds the new sheet.
        waitUntil { page.supportFragmentManager.findFragmentByTag("ReportSheet") == null }
        page.click(R.id.button_item_report)
        val sheet = page.sheet<DialogFragment>("ReportSheet")
        sheet.requireView().findViewById<ViewGroup>(R.id.report_reasons).getChildAt(0).performClick()
        ShadowToast.reset()
        sheet.requireView().findViewById<View>(R.id.report_send).performClick()
        waitUntil("the refusal") { lastToast() == "You reported this already" }
        // The refused sheet stays added with its send button enabled, and the store still has one
        // report.
        assertTrue(sheet.isAdded && sheet.requireView().findViewById<View>(R.id.report_send).isEnabled)
        assertEquals(1, store.content.reports.size)

        // Without a connection: following waits for one, and a friend's item that can't load closes.
        server.stop()
        page.click(R.id.button_item_follow)
        waitUntil("the refusal") { lastToast() == "Following a friend’s route needs a connection." }
        // Follow stays enabled and the page open when there is no connection.
        assertTrue(page.findViewById<View>(R.id.button_item_follow).isEnabled && !page.isFinishing)
        val gone = openShared(SharedItemActivity.route(app, "bob", "Bob", r.id))
        waitUntil("the failure") { gone.isFinishing }
        assertEquals("Could not load what was shared.", lastToast())
    }

    @Test
    fun commentsAndImportRefusals() {
        // Someone who isn't a friend reads a public activity's comments but can't write one.
        signIn()
        // Cat is created without befriending alice, so only a public item of Cat's can be opened.
        val cat = store.createUser("cat", "secret", "Cat")
        val a = walk(cat, "Cat's walk").apply { visibility = "public" }
        val page = openShared(SharedItemActivity.activity(app, "cat", "Cat", a.id)) as AppCompatActivity
        waitUntil("the comments button") { page.text(R.id.button_comments) == "0" }
        page.click(R.id.button_comments)
        val v = page.sheet<DialogFragment>("CommentsSheet").requireView()
        // The progress view hides once the comment list has loaded, even an empty one.
        waitUntil("the comments") { v.findViewById<View>(R.id.comments_progress).visibility == View.GONE }
        assertEquals(View.GONE, v.findViewById<View>(R.id.comments_composer).visibility)
        assertEquals("No comments yet. Only friends can comment.", v.findViewById<TextView>(R.id.comments_note).text.toString())

        // A file that isn't GPX is refused before anything is sent.
        val import = open(GpxImportActivity::class.java, Intent(Intent.ACTION_VIEW, file("notes.gpx", "hello".toByteArray())))
        // Content that does not parse as GPX hides the save button and puts the refusal in the
        // info line.
        waitUntil("the refusal") { import.findViewById<View>(R.id.button_save).visibility == View.GONE }
        assertEquals("This is not a GPX file.", import.text(R.id.text_route_info))
        assertTrue(store.content.routes.isEmpty())
    }
}
