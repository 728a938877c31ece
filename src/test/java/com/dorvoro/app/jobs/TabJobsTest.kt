/*
 * Drives MainActivity and FriendsActivity under Robolectric against the test server from
 * ServerTest, checking the stats, profile, friends, feed, routes and activities screens end to
 * end. Each test seeds the server's `store` directly, launches a screen, then acts through real
 * views and waits for the views, the store or a toast to show the expected outcome. The private
 * helpers at the end locate list rows, dialogs and fragments and run the main looper so posted UI
 * work completes before assertions. Several tests stop and restart `server` to reach offline and
 * retry paths, so data seeded after a restart must be loaded by a fresh screen or a Retry click.
 */
package com.dorvoro.app.jobs

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider
import androidx.preference.Preference
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.ServerTest
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.NotificationKinds
import com.dorvoro.app.data.FriendLayer
import com.dorvoro.app.data.FriendLayerSwitches
import com.dorvoro.app.settings.SettingsFragment
import com.dorvoro.app.ui.ActivityDetailActivity
import com.dorvoro.app.ui.ActivitySort
import com.dorvoro.app.ui.CatalogFilterSheet
import com.dorvoro.app.ui.CommentsSheet
import com.dorvoro.app.ui.FeedFragment
import com.dorvoro.app.ui.FriendsActivity
import com.dorvoro.app.ui.MapFragment
import com.dorvoro.app.ui.MapSearchViewModel
import com.dorvoro.app.ui.PhotoViewer
import com.dorvoro.app.ui.PoiPageActivity
import com.dorvoro.app.ui.RouteDetailActivity
import com.dorvoro.app.ui.RouteSort
import com.dorvoro.app.ui.RoutesFragment
import com.dorvoro.app.ui.SharedContentActivity
import com.dorvoro.app.ui.SharedItemActivity
import com.dorvoro.app.ui.SharingActivity
import com.dorvoro.app.ui.StatsFragment
import com.dorvoro.stub.Block
import com.dorvoro.stub.FriendRequest
import com.dorvoro.stub.Store
import com.dorvoro.stub.createActivity
import com.dorvoro.stub.createPhoto
import com.dorvoro.stub.createPoi
import com.dorvoro.stub.createRoute
import com.dorvoro.stub.notification
import com.dorvoro.stub.samplesAlong
import com.google.android.material.chip.Chip
import com.google.android.material.tabs.TabLayout
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.Duration
import java.time.Instant
import java.time.YearMonth
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The jobs of the tabs other than the map: stats, profile, friends, feed, routes and activities (T1–T13). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h914dp")
class TabJobsTest : ServerTest() {

    /**
     * Two walks a year apart: the first spans 0.05 degrees of latitude, about 5.6 km, and the
     * second 0.01 degrees, about 1.1 km, so this year shows 5.6, last year 1.1 and all time 6.7.
     */
    @Test
    fun T1_stats() {
        // `signIn` comes before `main()`, so the activity starts already signed in.
        val alice = signIn()
        val now = Instant.now()
        // Starts ten minutes ago so the walk falls inside this week, this month and this year
        // alike, which is why every period but all time reads 5.6.
        val walk = store.createActivity(alice, "Long walk", samplesAlong(52.0 to 5.0, 52.05 to 5.0, start = now.minus(Duration.ofMinutes(10))))
        store.createActivity(alice, "Short walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0, start = ZonedDateTime.now().minusYears(1).toInstant()))
        val main = main()
        openStats(main)
        // `waitUntil` polls until the report arrives from the server; asserting at once would read
        // the view before the load.
        waitUntil("the year's report") { main.text(R.id.hero_value).startsWith("5.6") }
        // Only one activity lies in the current year, so the count tile reads 1.
        assertEquals("1", main.view<View>(R.id.tile_count).findViewById<TextView>(R.id.tile_value).text.toString())

        // Previous shows last year's walk, Next comes back.
        main.click(R.id.stats_previous)
        // Previous steps one year back, where only the 1.1 km walk lies.
        waitUntil("last year") { main.text(R.id.hero_value).startsWith("1.1") }
        main.click(R.id.stats_next)
        waitUntil("this year again") { main.text(R.id.hero_value).startsWith("5.6") }
        val month = YearMonth.now().format(DateTimeFormatter.ofPattern("MMMM yyyy", Locale.ENGLISH))
        // Each triple is a period button, a text expected in the hero label and the expected
        // distance prefix; all time adds both walks, 5.6 + 1.1 = 6.7.
        for ((period, label, km) in listOf(Triple(R.id.period_week, "the week of", "5.6"), Triple(R.id.period_month, month, "5.6"), Triple(R.id.period_all, "all time", "6.7"))) {
            main.click(period)
            waitUntil("period $label") { main.text(R.id.hero_label).contains(label) && main.text(R.id.hero_value).startsWith(km) }
        }
        // All time is the last period clicked, and with it the previous/next stepper is hidden.
        assertEquals(View.GONE, main.view<View>(R.id.stats_stepper).visibility)

        // Chart ⇄ table.
        assertEquals(View.VISIBLE, main.view<View>(R.id.volume_chart).visibility)
        // The toggle swaps the two views: the table becomes visible and the chart is hidden.
        main.click(R.id.volume_table_toggle)
        assertEquals(View.VISIBLE, main.view<View>(R.id.volume_table).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.volume_chart).visibility)

        // A record opens its activity.
        val records = main.view<ViewGroup>(R.id.records_list)
        (1 until records.childCount).map { records.getChildAt(it) }.first { it.hasOnClickListeners() }.performClick()
        // `nextStartedActivity` pops the intent the record's click listener started; the scan
        // above starts at child 1 and clicks the first child that has a listener.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(ActivityDetailActivity::class.java.name, opened.component?.className)
        // The record belongs to the 5.6 km walk, so its id travels in the `activity_id` extra.
        assertEquals(walk.id, opened.getLongExtra("activity_id", 0))

        // Offline: the same report comes from the cache with a note.
        server.stop()
        // The server stopped just above, so reselecting the week must fall back to the report
        // cached by the earlier load; the note tells the user it is offline.
        main.click(R.id.period_week)
        waitUntil("the cached week") { main.view<View>(R.id.text_stats_note).visibility == View.VISIBLE && main.text(R.id.hero_value).startsWith("5.6") }
        assertTrue(main.text(R.id.text_stats_note).startsWith("Offline"))
    }

    /**
     * Runs the profile tab twice: signed out, then signed in with a display name, avatar, one
     * friend, one pending request and one activity.
     */
    @Test
    fun T2_profile() {
        // Signed out: the sign-in card, which starts the browser sign-in.
        var main = main()
        main.tab(R.id.nav_profile)
        assertEquals(View.VISIBLE, main.view<View>(R.id.profile_sign_in).visibility)
        assertEquals(View.GONE, main.view<View>(R.id.profile_header).visibility)
        main.click(R.id.profile_sign_in)
        // The browser sign-in is started asynchronously, so the test waits until an intent is
        // queued before popping it.
        waitUntil("the browser") { shadowOf(main).peekNextStartedActivity() != null }
        assertTrue(shadowOf(main).nextStartedActivity.dataString!!.contains("/oauth/authorize"))

        // Signing in does not rebuild the first activity; a second `main()` below is launched to
        // show the signed-in profile.
        val alice = signIn()
        alice.displayName = "Alice Archer"
        store.content.avatars[alice.id] = png()
        // Bob is a friend and Carol only a requester, so the meta says 1 friend while the friends
        // row adds 1 request.
        store.content.befriend(alice.id, store.createUser("bob", "secret").id, store.now)
        val carol = store.createUser("carol", "secret")
        store.content.requests += FriendRequest(carol.id, alice.id, store.now)
        store.createActivity(alice, "Walk", samplesAlong(52.0 to 5.0, 52.02 to 5.0, start = Instant.now()))
        main = main()
        main.tab(R.id.nav_profile)
        // The avatar is drawn as the initial view's foreground, so a non-null foreground shows it
        // loaded.
        waitUntil("the profile") { main.text(R.id.profile_name) == "Alice Archer" && main.view<TextView>(R.id.profile_initial).foreground != null }
        assertEquals("@alice · 1 friend", main.text(R.id.profile_meta))
        waitUntil("the counts") { main.view<View>(R.id.profile_friends).text(R.id.row_summary) == "1 friend · 1 request" }
        val tiles = main.view<ViewGroup>(R.id.profile_stats)
        // The first tile counts activities (one) and the second totals distance: 0.02 degrees of
        // latitude is about 2.2 km, shown as 2 km.
        waitUntil("the totals") { tiles.getChildAt(0).text(R.id.stat_value) == "1" }
        assertEquals("2 km", tiles.getChildAt(1).text(R.id.stat_value))

        // The rows: Friends and Sharing open their screens, Stats and Settings open over the tab.
        main.view<View>(R.id.profile_friends).performClick()
        assertEquals(FriendsActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.view<View>(R.id.profile_sharing).performClick()
        assertEquals(SharingActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)
        main.click(R.id.profile_stats_row)
        assertTrue(main.shown() is StatsFragment)
        // Back pops StatsFragment off the tab, and the idle lets the pop finish before the
        // Settings row is clicked.
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        main.click(R.id.profile_settings)
        assertTrue(main.shown() is SettingsFragment)
    }

    /**
     * The friends tab lists friends, then a Blocked section and an Invites section, each headed by
     * a bare TextView.
     */
    @Test
    fun T3_friendsList() {
        val alice = signIn()
        befriend(alice, store.createUser("bob", "secret", displayName = "Bob Baker"))
        store.content.blocks += Block(alice.id, store.createUser("dave", "secret").id, store.now)
        store.createInvite(alice)
        val friends = friends()
        // Five rows: Bob, the Blocked header, Dave, the Invites header and the one invite link.
        waitUntil("the friends list") { friends.rowTexts().size == 5 }
        assertEquals(listOf("Bob Baker", "Blocked", "dave", "Invites", "Invite link"), friends.rowTexts())
        assertEquals("Unblock", friends.row("dave").text(R.id.row_action_primary))
        // `createInvite` leaves the link unused, with one allowed use.
        assertTrue(friends.row("Invite link").text(R.id.row_meta).startsWith("used 0 of 1 times"))
        assertEquals("Revoke", friends.row("Invite link").text(R.id.row_action_primary))
    }

    /**
     * Two received requests and one sent; Dave's is 60 seconds older and is listed after Carol's.
     */
    @Test
    fun T4_requests() {
        val alice = signIn()
        val (carol, dave, erin) = listOf("carol", "dave", "erin").map { store.createUser(it, "secret") }
        store.content.requests += listOf(FriendRequest(carol.id, alice.id, store.now), FriendRequest(dave.id, alice.id, store.now.minusSeconds(60)))
        store.content.requests += FriendRequest(alice.id, erin.id, store.now)
        val friends = friends(FriendsActivity.TAB_REQUESTS)
        waitUntil("the requests") { friends.rowTexts() == listOf("Received", "carol", "dave", "Sent", "erin") }
        assertEquals("wants to be your friend", friends.row("carol").text(R.id.row_meta))

        // Accept is the primary action on a received row and Decline the secondary; on a sent row
        // the primary cancels.
        friends.tap(friends.row("carol").findViewById(R.id.row_action_primary), "You are now friends.")
        assertTrue(store.content.areFriends(alice.id, carol.id))
        friends.tap(friends.row("dave").findViewById(R.id.row_action_secondary), "Request declined.")
        friends.tap(friends.row("erin").findViewById(R.id.row_action_primary), "Request cancelled.")
        assertTrue(store.content.requests.isEmpty())
        // With every request handled, the tab falls back to its empty message.
        waitUntil("the emptied tab") { friends.text(R.id.message_text) == "No friend requests." }
    }

    /**
     * Searching "fran" must match both users by username prefix, and Franz's row marks him as an
     * existing friend.
     */
    @Test
    fun T5_findPeople() {
        val alice = signIn()
        val frank = store.createUser("frank", "secret", displayName = "Frank Fell")
        store.createUser("franz", "secret")
        befriend(alice, store.userByName("franz")!!)
        val friends = friends(FriendsActivity.TAB_FIND)
        assertEquals("Search for people by username.", friends.text(R.id.message_text))
        friends.findViewById<EditText>(R.id.search_input).setText("fran")
        // Advances the main looper's clock by 500 ms so delayed work posted by the text change
        // runs before the results are awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitUntil("the hits") { friends.rowTexts() == listOf("Frank Fell", "franz") }
        assertEquals("@franz · already friends", friends.row("franz").text(R.id.row_meta))
        friends.tap(friends.row("Frank Fell").findViewById(R.id.row_action_primary), "Friend request sent.")
        assertTrue(store.content.requests.any { it.fromId == alice.id && it.toId == frank.id })
        // After the request the row is rebound with the sent state; `rows().isNotEmpty()` keeps
        // `row` from being called while the list is empty.
        waitUntil("the hit as sent") { friends.rows().isNotEmpty() && friends.row("Frank Fell").text(R.id.row_meta) == "@frank · request sent" }
    }

    /**
     * Covers the three invite flows: share a new link, redeem a friend's link by pasting it, and
     * revoke the own link.
     */
    @Test
    fun T6_invites() {
        val alice = signIn()
        val friends = friends()
        // Share a new invite link.
        friends.findViewById<View>(R.id.button_share_invite).performClick()
        // The share sheet starts asynchronously after the invite is created on the server.
        waitUntil("the share sheet") { shadowOf(friends).peekNextStartedActivity() != null }
        val chooser = shadowOf(friends).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val invite = store.invites.values.single { it.inviterId == alice.id }
        // The chooser wraps the share intent in EXTRA_INTENT; its text must carry the token of the
        // single invite the click created for Alice.
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.contains("/invite/${invite.token}"))

        // Redeem one a friend sent.
        val bob = store.createUser("bob", "secret")
        val bobs = store.createInvite(bob)
        // `paste` fills the invite dialog with a full invite URL and waits for the success toast.
        friends.paste("${server.url}/invite/${bobs.token}", "You are now friends.")
        assertTrue(store.content.areFriends(alice.id, bob.id))

        // Revoke the own one.
        waitUntil("the invite row") { "Invite link" in friends.rowTexts() }
        friends.row("Invite link").findViewById<View>(R.id.row_action_primary).performClick()
        // Revoking asks for confirmation first; the positive button of that dialog performs the
        // revoke.
        friends.tap((ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE), "Invite revoked.")
        assertTrue(store.invites.values.none { it.inviterId == alice.id })
    }

    /**
     * Seeds three unread notifications of different kinds, so the feed badge shows 3.
     */
    @Test
    fun T7_notifications() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret", displayName = "Bob")
        befriend(alice, bob)
        // Bob's route is friends-only; it becomes the target of the FRIEND_SHARED notification.
        val route = store.createRoute(bob, "Ridge", samplesAlong(52.0 to 5.0, 52.01 to 5.0), visibility = "friends")
        val carol = store.createUser("carol", "secret")
        store.content.requests += FriendRequest(carol.id, alice.id, store.now)
        store.notification(alice, NotificationKinds.FRIEND_REQUEST, carol)
        store.notification(alice, NotificationKinds.KUDOS, bob, store.createActivity(alice, "Morning", samplesAlong(52.0 to 5.0, 52.01 to 5.0)))
        store.notification(alice, NotificationKinds.FRIEND_SHARED, bob, route)
        val main = main()
        // `getOrCreateBadge` returns the badge bound to the feed item, which the app updates as
        // the unread count changes.
        val badge = main.binding.bottomNav.getOrCreateBadge(R.id.nav_feed)
        waitUntil("the badge") { badge.isVisible && badge.number == 3 }

        // The Feed's notifications button opens the list; showing them marks them read.
        main.tab(R.id.nav_feed)
        main.click(R.id.feed_notifications)
        // The notifications button starts FriendsActivity by intent; `launch` builds that activity
        // from the same intent.
        val friends = launch(FriendsActivity::class.java, shadowOf(main).nextStartedActivity)
        waitUntil("the notifications") { friends.rows().size == 3 }
        // The newest notification is still drawn bold as unread even though opening the list marks
        // all of them read on the server.
        assertEquals(Typeface.BOLD, friends.rows()[0].findViewById<TextView>(R.id.row_title).typeface?.style ?: 0)
        waitUntil("marked read") { store.content.notifications.all { it.read } }
        // Once the server reports none unread, the badge on the main activity hides.
        waitUntil("the badge to clear") { !badge.isVisible }

        // The newest opens Bob's route.
        friends.rows()[0].performClick()
        // The list is newest first, so row 0 is the FRIEND_SHARED notification, created last, and
        // opens the shared route.
        val opened = shadowOf(friends).nextStartedActivity
        assertEquals(SharedItemActivity::class.java.name, opened.component?.className)
        assertEquals(route.id, opened.getLongExtra("id", 0))
        // The `route` extra tells SharedItemActivity that the id is a route and not an activity.
        assertTrue(opened.getBooleanExtra("route", false))
        // A friend request opens the Requests tab.
        friends.rows()[2].performClick()
        // Row 2 is the friend request, created first; `row` waits until Carol appears, proving the
        // Requests tab loaded.
        friends.row("carol")
        assertEquals(FriendsActivity.TAB_REQUESTS, friends.findViewById<TabLayout>(R.id.tabs).selectedTabPosition)
    }

    /**
     * Drives every action the person profile dialog offers: for a friend, for received and sent
     * requests, and for a found stranger.
     */
    @Test
    fun T8_personProfile() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret", displayName = "Bob")
        befriend(alice, bob)
        store.createRoute(bob, "Ridge", samplesAlong(52.0 to 5.0, 52.01 to 5.0), visibility = "friends")
        // Three friends-only activities and one route feed the "Shares 3 activities · 1 route with
        // you" line.
        repeat(3) { store.createActivity(bob, "Walk $it", samplesAlong(52.0 to 5.0, 52.01 to 5.0), visibility = "friends") }
        val (carol, dave, erin) = listOf("carol", "dave", "erin").map { store.createUser(it, "secret") }
        store.content.requests += listOf(FriendRequest(carol.id, alice.id, store.now), FriendRequest(dave.id, alice.id, store.now))
        store.content.requests += FriendRequest(alice.id, erin.id, store.now)
        val friends = friends()
        waitUntil("the friends list") { "Bob" in friends.rowTexts() }

        // Bob's profile: what he shares, then unfriend and block.
        var profile = friends.profile("Bob")
        assertEquals("@bob", profile.findViewById<TextView>(R.id.profile_handle).text.toString())
        assertTrue(profile.findViewById<TextView>(R.id.profile_meta).text.endsWith("Shares 3 activities · 1 route with you"))
        // A friend's profile offers Unfriend and Block, in that order.
        assertEquals(listOf("Unfriend", "Block"), profile.actions())
        profile.findViewById<View>(R.id.profile_shared).performClick()
        val shared = shadowOf(friends).nextStartedActivity
        assertEquals(SharedContentActivity::class.java.name, shared.component?.className)
        assertEquals("bob", shared.getStringExtra("username"))
        friends.profile("Bob").action("Unfriend").performClick()
        // Unfriending asks for confirmation; `confirmButton` is that dialog's positive button.
        friends.tap(confirmButton(), "Removed from your friends.")
        assertTrue(!store.content.areFriends(alice.id, bob.id))

        // Requests: accept, decline, cancel from the profile.
        friends.findViewById<TabLayout>(R.id.tabs).getTabAt(FriendsActivity.TAB_REQUESTS)!!.select()
        // Each triple names a requester, the profile button to press and the toast it produces;
        // Erin's request was sent by Alice, so hers offers Cancel request.
        for ((who, action, done) in listOf(Triple("carol", "Accept", "You are now friends."), Triple("dave", "Decline", "Request declined."), Triple("erin", "Cancel request", "Request cancelled."))) {
            waitUntil("$who's row") { who in friends.rowTexts() }
            friends.tap(friends.profile(who).action(action), done)
        }
        // Accepting Carol made her a friend, and all three requests are gone.
        assertTrue(store.content.areFriends(alice.id, carol.id) && store.content.requests.isEmpty())

        // Find Bob again: add him, block him, and unblock him from the list.
        friends.findViewById<TabLayout>(R.id.tabs).getTabAt(FriendsActivity.TAB_FIND)!!.select()
        friends.findViewById<EditText>(R.id.search_input).setText("bob")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        waitUntil("bob found") { "Bob" in friends.rowTexts() }
        profile = friends.profile("Bob")
        // Bob is no longer a friend, so his profile now offers Add instead of Unfriend.
        assertEquals(listOf("Add", "Block"), profile.actions())
        friends.tap(profile.action("Add"), "Friend request sent.")
        friends.profile("Bob").action("Block").performClick()
        friends.tap(confirmButton(), "Blocked.")
        // Blocking Bob also removed the request Alice had just sent him.
        assertTrue(store.content.blocked(alice.id, bob.id) && store.content.requests.isEmpty())
        friends.findViewById<TabLayout>(R.id.tabs).getTabAt(FriendsActivity.TAB_FRIENDS)!!.select()
        // The Friends tab lists Bob under its Blocked header, where his primary action unblocks.
        waitUntil("bob blocked") { friends.rowTexts().contains("Blocked") }
        friends.tap(friends.row("Bob").findViewById(R.id.row_action_primary), "Unblocked.")
        assertTrue(!store.content.blocked(alice.id, bob.id))
    }

    /**
     * Walks the feed through its states: signed out, empty, failed, paged, and reloaded on return
     * to the tab.
     */
    @Test
    fun T9_feed() {
        // Signed out: the feed offers sign-in.
        val main = main()
        main.tab(R.id.nav_feed)
        assertEquals("Sign in to see what your friends share.", main.text(R.id.feed_message))
        assertEquals(View.VISIBLE, main.view<View>(R.id.feed_sign_in).visibility)

        // Signed in with nothing shared yet: the empty state.
        val alice = signIn()
        // Signing in while the tab is open reloads it; with no friends it shows the empty message.
        waitUntil("the empty feed") { main.text(R.id.feed_message).startsWith("Nothing in your feed yet") }

        // The server away: the failure, with Retry.
        server.stop()
        // Leaving the tab and coming back triggers a new load, which now fails because the server
        // is stopped.
        main.tab(R.id.nav_map)
        main.tab(R.id.nav_feed)
        waitUntil("the failure") { main.text(R.id.feed_message) == "Could not load the feed." }
        assertEquals(View.VISIBLE, main.view<View>(R.id.feed_retry).visibility)

        // Back with 25 shared walks: Retry shows the first page, scrolling adds the rest.
        server.start(port())
        val bob = store.createUser("bob", "secret", displayName = "Bob")
        befriend(alice, bob)
        // Each walk is named by its creation order, so the newest is Walk 25.
        repeat(25) { store.createActivity(bob, "Walk ${it + 1}", samplesAlong(52.0 to 5.0, 52.001 to 5.0), visibility = "friends") }
        main.click(R.id.feed_retry)
        val list = main.view<RecyclerView>(R.id.feed_list)
        // The first page holds 20 items, newest first, leaving 5 for the next page.
        waitUntil("the first page") { list.adapter?.itemCount == 20 }
        assertEquals(View.GONE, main.view<View>(R.id.feed_message_block).visibility)
        assertEquals("Walk 25", list.getChildAt(0).text(R.id.feed_title))
        // Scrolling far past the end reaches the bottom, which asks for the next page: 20 + 5 =
        // 25.
        list.scrollBy(0, 100_000)
        waitUntil("the next page") { list.adapter?.itemCount == 25 }

        // Coming back to the tab loads it afresh, with what was shared since.
        store.createActivity(bob, "Evening walk", samplesAlong(52.0 to 5.0, 52.001 to 5.0), visibility = "friends")
        main.tab(R.id.nav_map)
        main.tab(R.id.nav_feed)
        // The view is looked up again because returning to the tab may replace the earlier list.
        val fresh = main.view<RecyclerView>(R.id.feed_list)
        waitUntil("the refreshed feed") { fresh.childCount > 0 && fresh.getChildAt(0).text(R.id.feed_title) == "Evening walk" }
    }

    /**
     * Toggles the routes switch from the feed's own dialog and then from Settings, checking both
     * read and write the same server state.
     */
    @Test
    fun T10_feedSwitches() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret", displayName = "Bob")
        befriend(alice, bob)
        store.createRoute(bob, "Ridge", samplesAlong(52.0 to 5.0, 52.01 to 5.0), visibility = "friends")
        val main = main()
        main.tab(R.id.nav_feed)
        val list = main.view<RecyclerView>(R.id.feed_list)
        // Bob's one shared route is the only card while the routes switch is on.
        waitUntil("the route card") { list.childCount == 1 }

        // From the feed: friends' routes off, and the feed follows.
        main.click(R.id.feed_switches)
        var dialog = switchesDialog()
        // Item 2 is the routes switch, checked because it is on.
        assertTrue(dialog.listView.isItemChecked(2))
        // Clicking item 2 turns routes off; the store shows the saved state and the feed reloads
        // without the route.
        dialog.listView.performItemClick(dialog.listView.getChildAt(2), 2, 2)
        waitUntil("the switch saved") { store.content.feedSwitches[alice.id]?.get("routes") == false }
        waitUntil("the feed without the route") { main.text(R.id.feed_message).startsWith("Nothing in your feed yet") }
        dialog.dismiss()

        // From Settings: the same switches, Routes shown off; turned on again.
        main.showSettings()
        shadowOf(Looper.getMainLooper()).idle()
        (main.shown() as SettingsFragment).findPreference<Preference>("feed_switches")!!.performClick()
        dialog = switchesDialog()
        // The dialog from Settings reflects the saved state: routes off while item 1 stays on.
        assertTrue(!dialog.listView.isItemChecked(2) && dialog.listView.isItemChecked(1))
        dialog.listView.performItemClick(dialog.listView.getChildAt(2), 2, 2)
        waitUntil("the switch saved") { store.content.feedSwitches[alice.id]?.get("routes") == true }
    }

    /**
     * Seeds one walk with a photo, two places and two routes, which the feed groups into three
     * cards: the walk, a places bundle and a routes bundle.
     */
    @Test
    fun T11_feedEntry() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret", displayName = "Bob")
        befriend(alice, bob)
        val ridges = listOf("North ridge", "South ridge").map { store.createRoute(bob, it, samplesAlong(52.0 to 5.0, 52.01 to 5.0), visibility = "friends") }
        listOf("Bench", "View").forEach { store.createPoi(bob, it, 52.0, 5.0, visibility = "friends") }
        val walk = store.createActivity(bob, "Coast walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0), visibility = "friends")
        store.createPhoto(bob, png(), 52.0, 5.0, activityId = walk.id)
        val main = main()
        main.tab(R.id.nav_feed)
        val feed = main.shown() as FeedFragment
        val list = main.view<RecyclerView>(R.id.feed_list)
        // Three cards, not five: the two places share one card and the two routes share another.
        waitUntil("the feed") { list.adapter?.itemCount == 3 }

        // The walk: a map preview or its sketch, and its photo strip.
        val card = list.card(0)
        assertEquals("Coast walk", card.text(R.id.feed_title))
        // The card shows either a map preview or a sketch of the track, and the test accepts
        // either.
        waitUntil("the sketch or map") { card.findViewById<View>(R.id.feed_sketch).isVisible || card.findViewById<View>(R.id.feed_map).isVisible }
        waitUntil("the photo strip") { card.findViewById<View>(R.id.feed_photos_scroll).isVisible }
        card.findViewById<ViewGroup>(R.id.feed_photos).getChildAt(0).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Tapping a photo opens PhotoViewer as a child of the feed fragment; it is dismissed at
        // once so it does not cover later clicks.
        assertTrue(feed.childFragmentManager.findFragmentByTag(PhotoViewer.TAG) is PhotoViewer)
        (feed.childFragmentManager.findFragmentByTag(PhotoViewer.TAG) as DialogFragment).dismissNow()

        // Kudos.
        list.card(0).findViewById<View>(R.id.button_kudos).performClick()
        // Kudos are keyed by kind and id, here `activities:<walk id>`.
        waitUntil("the kudos") { store.content.kudos["activities:${walk.id}"]?.any { it.userId == alice.id } == true }
        // The kudos button's own text is the count.
        waitUntil("the count") { list.card(0).text(R.id.button_kudos) == "1" }

        // Comments: the sheet, a comment written, the card's count.
        list.card(0).findViewById<View>(R.id.button_comments).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val sheet = feed.childFragmentManager.findFragmentByTag(CommentsSheet.TAG) as DialogFragment
        // The sheet loads before its composer becomes visible, so the test waits before typing.
        waitUntil("the comment box") { sheet.view?.findViewById<View>(R.id.comments_composer)?.isVisible == true }
        sheet.requireView().findViewById<EditText>(R.id.comments_input).setText("Lovely coast")
        sheet.requireView().findViewById<View>(R.id.comments_send).performClick()
        waitUntil("the comment") { store.content.comments.values.any { it.activityId == walk.id && it.text == "Lovely coast" } }
        // After a comment is sent, the card's comments button shows the new count.
        waitUntil("the comment count") { list.card(0).text(R.id.button_comments) == "1" }
        sheet.dismissNow()

        // Open the walk.
        list.card(0).performClick()
        // A friend's walk opens SharedItemActivity with its id, not the own-activity detail
        // screen.
        val opened = shadowOf(main).nextStartedActivity
        assertEquals(SharedItemActivity::class.java.name, opened.component?.className)
        assertEquals(walk.id, opened.getLongExtra("id", 0))

        // The places' bundle: unfold it and open a place.
        list.card(1).findViewById<View>(R.id.feed_bundle_toggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        list.card(1).findViewById<ViewGroup>(R.id.feed_bundle_items).getChildAt(0).performClick()
        // The place page opens asynchronously, so the test waits for the intent.
        waitUntil("the place") { shadowOf(main).peekNextStartedActivity() != null }
        assertEquals(PoiPageActivity::class.java.name, shadowOf(main).nextStartedActivity.component?.className)

        // The routes' bundle: unfold it and open the newest route.
        list.card(2).findViewById<View>(R.id.feed_bundle_toggle).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val rows = list.card(2).findViewById<ViewGroup>(R.id.feed_bundle_items)
        // South ridge was created second and is listed first, so newest first puts `ridges[1]` at
        // the top of the unfolded bundle.
        assertEquals("South ridge", rows.getChildAt(0).text(R.id.bundle_row_title))
        rows.getChildAt(0).performClick()
        val route = shadowOf(main).nextStartedActivity
        assertEquals(SharedItemActivity::class.java.name, route.component?.className)
        assertEquals(ridges[1].id, route.getLongExtra("id", 0))
    }

    /**
     * Exercises the routes catalog: search, folder and place filters with removable chips, sort,
     * opening routes and handing the query to the map.
     */
    @Test
    fun T12_routesTab() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret", displayName = "Bob")
        befriend(alice, bob)
        store.createPoi(alice, "Harbour", 52.0, 5.0)
        val beach = store.createRoute(alice, "Beach loop", samplesAlong(52.0 to 5.0, 52.01 to 5.01, 52.0 to 5.0), folder = "Coast")
        store.createRoute(alice, "Hill climb", samplesAlong(53.0 to 6.0, 53.05 to 6.0), type = "cycle", folder = "Hills")
        val ridge = store.createRoute(bob, "Ridge", samplesAlong(52.0 to 5.0, 52.02 to 5.0), visibility = "friends")
        // Friends' routes show while their map layer is on.
        runBlocking { FriendLayerSwitches(FriendLayerSwitches.PrefsStore(app), ApiClient.social(app)).set(FriendLayer.ROUTES, true) }
        val main = main()
        main.tab(R.id.nav_routes)
        val all = listOf("Beach loop", "Hill climb", "Ridge")
        waitUntil("the routes") { main.catalogTitles().containsAll(all) }
        // The count starts with 2 routes while three titles show; only Ridge is Bob's.
        assertTrue(main.text(R.id.catalog_count).startsWith("2 routes"))

        // Search.
        main.view<EditText>(R.id.catalog_search).setText("beach")
        waitUntil("the search") { main.catalogTitles() == listOf("Beach loop") }
        main.view<EditText>(R.id.catalog_search).setText("")
        waitUntil("all again") { main.catalogTitles().containsAll(all) }

        // The filter sheet: a folder, applied; then near a place; each chip removes its filter.
        main.click(R.id.catalog_filters)
        var sheet = (main.shown() as RoutesFragment).childFragmentManager.findFragmentByTag(CatalogFilterSheet.TAG) as DialogFragment
        val folders = sheet.requireView().findViewById<ViewGroup>(R.id.filter_folder)
        (0 until folders.childCount).map { folders.getChildAt(it) }.first { it.tag == "Hills" }.performClick()
        sheet.requireView().findViewById<View>(R.id.filter_apply).performClick()
        waitUntil("the folder") { main.catalogTitles() == listOf("Hill climb") }
        (main.view<ViewGroup>(R.id.catalog_chips).getChildAt(0) as Chip).performCloseIconClick()
        waitUntil("all again") { main.catalogTitles().containsAll(all) }
        main.click(R.id.catalog_filters)
        sheet = (main.shown() as RoutesFragment).childFragmentManager.findFragmentByTag(CatalogFilterSheet.TAG) as DialogFragment
        // The place filter looks Harbour up by name; only Beach loop is expected near it, and its
        // meta names the place.
        sheet.requireView().findViewById<EditText>(R.id.filter_place).setText("Harbour")
        sheet.requireView().findViewById<View>(R.id.filter_place_search).performClick()
        waitUntil("the routes near Harbour") { main.catalogTitles() == listOf("Beach loop") }
        assertTrue(main.catalogRow("Beach loop").text(R.id.row_meta).endsWith("from Harbour"))
        val chip = main.view<ViewGroup>(R.id.catalog_chips).getChildAt(0) as Chip
        assertEquals("Near Harbour", chip.text.toString())
        chip.performCloseIconClick()
        waitUntil("all again") { main.catalogTitles().containsAll(all) }

        // Sort: longest first.
        main.click(R.id.catalog_sort)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, RouteSort.LONGEST.ordinal, 0)
        // Hill climb spans 0.05 degrees of latitude, about 5.6 km, longer than Ridge (about 2.2
        // km) or Beach loop (out and back over about 0.01 degrees each way), so it leads.
        waitUntil("the longest first") { main.catalogTitles().firstOrNull() == "Hill climb" }
        assertEquals("Longest", main.text(R.id.catalog_sort))

        // Open an own route and a friend's.
        main.catalogRow("Beach loop").performClick()
        // An own route opens RouteDetailActivity with its id under EXTRA_ROUTE_ID.
        assertEquals(beach.id, shadowOf(main).nextStartedActivity.getLongExtra(RouteDetailActivity.EXTRA_ROUTE_ID, 0))
        main.catalogRow("Ridge").performClick()
        // A friend's route opens SharedItemActivity instead.
        val shared = shadowOf(main).nextStartedActivity
        assertEquals(SharedItemActivity::class.java.name, shared.component?.className)
        assertEquals(ridge.id, shared.getLongExtra("id", 0))

        // Show on map hands the query to the map tab.
        main.click(R.id.catalog_show_on_map)
        assertTrue(main.shown() is MapFragment)
        // The query lives in a MapSearchViewModel scoped to the activity, so the map tab reads the
        // same sort.
        assertEquals(RouteSort.LONGEST, ViewModelProvider(main)[MapSearchViewModel::class.java].routeQuery.value.sort)

        // The map strip: shown with the count, hidden and shown again, opening the map.
        main.tab(R.id.nav_routes)
        // The strip counts all three listed routes, including Bob's.
        waitUntil("the strip") { main.findViewById<View>(R.id.catalog_map_strip)?.isVisible == true && main.text(R.id.strip_count) == "3 routes on the map" }
        main.click(R.id.catalog_map_toggle)
        // The toggle hides the strip; a second press shows it again so its open button can be
        // clicked.
        assertTrue(!main.view<View>(R.id.catalog_map_strip).isVisible)
        main.click(R.id.catalog_map_toggle)
        main.click(R.id.strip_open)
        assertTrue(main.shown() is MapFragment)
    }

    /**
     * Two own activities a day apart: the run started later, so it heads the default newest-first
     * list.
     */
    @Test
    fun T13_activitiesTab() {
        val alice = signIn()
        val start = Instant.now().minus(Duration.ofDays(2))
        val walk = store.createActivity(alice, "Dune walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0, start = start))
        store.createActivity(alice, "River run", samplesAlong(52.0 to 5.0, 52.03 to 5.0, start = start.plus(Duration.ofDays(1))), type = "run")
        val main = main()
        main.tab(R.id.nav_activities)
        waitUntil("the activities") { main.catalogTitles() == listOf("River run", "Dune walk") }

        // Search.
        main.view<EditText>(R.id.catalog_search).setText("dune")
        waitUntil("the search") { main.catalogTitles() == listOf("Dune walk") }
        main.view<EditText>(R.id.catalog_search).setText("")

        // Filter to runs, then drop the filter by its chip.
        main.click(R.id.catalog_filters)
        // Here the sheet is found through whatever fragment is showing, by the literal tag
        // `catalog_filters`.
        val sheet = main.shown()!!.childFragmentManager.findFragmentByTag("catalog_filters") as DialogFragment
        val types = sheet.requireView().findViewById<ViewGroup>(R.id.filter_type)
        (0 until types.childCount).map { types.getChildAt(it) }.first { it.tag == "run" }.performClick()
        sheet.requireView().findViewById<View>(R.id.filter_apply).performClick()
        waitUntil("the runs") { main.catalogTitles() == listOf("River run") }
        (main.view<ViewGroup>(R.id.catalog_chips).getChildAt(0) as Chip).performCloseIconClick()
        waitUntil("all again") { main.catalogTitles().size == 2 }

        // Sort: oldest first.
        main.click(R.id.catalog_sort)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, ActivitySort.OLDEST.ordinal, 0)
        // Oldest first swaps the default order.
        waitUntil("the oldest first") { main.catalogTitles() == listOf("Dune walk", "River run") }

        // Open one; show them on the map.
        main.catalogRow("Dune walk").performClick()
        // An own activity opens with its id in the `activity_id` extra.
        assertEquals(walk.id, shadowOf(main).nextStartedActivity.getLongExtra("activity_id", 0))
        main.click(R.id.catalog_show_on_map)
        assertTrue(main.shown() is MapFragment)
        // As with routes, the map tab reads the activity query, including its sort, from the
        // shared view model.
        assertEquals(ActivitySort.OLDEST, ViewModelProvider(main)[MapSearchViewModel::class.java].activityQuery.value.sort)
    }

    // ---- rules and error paths the jobs rest on ----

    @Test
    fun friendsFailuresSayWhatWentWrong() {
        // Covers the friends screen's failure messages: offline, a used invite, text with no
        // invite and the invite quota.
        val alice = signIn()
        // Offline: the list says so and offers Retry, which loads once the server is back.
        server.stop()
        val friends = friends()
        // With the server stopped before launch, the list shows the offline message and a Retry
        // button.
        waitUntil("the offline note") { friends.text(R.id.message_text) == "No connection. Try again when online." }
        assertTrue(friends.findViewById<View>(R.id.button_retry).isVisible)
        server.start(port())
        val bob = store.createUser("bob", "secret")
        befriend(alice, bob)
        friends.findViewById<View>(R.id.button_retry).performClick()
        // Bob was befriended while the list was offline, so his row appearing proves Retry loaded
        // again.
        friends.row("bob")

        // A used invite gets the server's words; text holding no invite gets ours.
        val used = store.createInvite(bob).apply { uses = 1 }
        friends.paste("${server.url}/invite/${used.token}", "This invite is not valid or has expired.")
        // This text holds no invite path, so the app rejects it with its own message without
        // asking the server.
        friends.paste("https://example.org/nothing", "This invite is not valid any more.")

        // Past the invite quota, sharing says so in the server's words.
        repeat(5) { store.createInvite(alice) }
        // Five open invites already exist; sharing a sixth fails with the server's quota message
        // and creates nothing.
        friends.tap(friends.findViewById(R.id.button_share_invite), "You have 5 open invites; revoke one first.")
        assertEquals(5, store.invites.values.count { it.inviterId == alice.id })
    }

    /**
     * Checks that a failed next-page load keeps the loaded page and reports the failure by toast.
     */
    @Test
    fun feedKeepsItsPageWhenTheNextFails() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret")
        befriend(alice, bob)
        repeat(25) { store.createActivity(bob, "Walk ${it + 1}", samplesAlong(52.0 to 5.0, 52.001 to 5.0), visibility = "friends") }
        val main = main()
        main.tab(R.id.nav_feed)
        val list = main.view<RecyclerView>(R.id.feed_list)
        // 25 walks give a full first page of 20, leaving a next page to request.
        waitUntil("the first page") { list.adapter?.itemCount == 20 }
        server.stop()
        // Clears earlier toasts so the wait below sees only the failure toast.
        ShadowToast.reset()
        list.scrollBy(0, 100_000)
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast() == "Could not load more." }
        // The failed load adds nothing and removes nothing.
        assertEquals(20, list.adapter?.itemCount)
    }

    /**
     * With no report ever cached, the offline path has nothing to show: a note and the content
     * hidden.
     */
    @Test
    fun statsOfflineWithNothingSaved() {
        signIn()
        server.stop()
        val main = main()
        openStats(main)
        waitUntil("the offline note") { main.text(R.id.text_stats_note) == "Stats are not available offline." }
        // The stats content stays hidden because there is no report to fill it.
        assertEquals(View.GONE, main.view<View>(R.id.stats_content).visibility)
    }

    // ---- helpers ----

    /** The titles of the catalog list's rows (not its headers), top to bottom. */
    private fun MainActivity.catalogTitles(): List<String> = view<ViewGroup>(R.id.catalog_list).let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView?>(R.id.row_title)?.text?.toString() }
    }

    /**
     * Returns the first attached row whose title equals [title]; `first` throws if none matches,
     * and header rows without a title view are skipped.
     */
    private fun MainActivity.catalogRow(title: String): View = view<ViewGroup>(R.id.catalog_list).let { list ->
        (0 until list.childCount).map { list.getChildAt(it) }.first { it.findViewById<TextView?>(R.id.row_title)?.text?.toString() == title }
    }

    /** The card at [position], scrolled into view. */
    private fun RecyclerView.card(position: Int): View {
        // Only attached children have view holders, so the list is scrolled and the looper idled
        // before the holder is looked up.
        scrollToPosition(position)
        shadowOf(Looper.getMainLooper()).idle()
        return findViewHolderForAdapterPosition(position)!!.itemView
    }

    /** The feed switches dialog, once it shows with its items. */
    private fun switchesDialog(): AlertDialog {
        // The cast is nullable because another dialog may be the latest one; five items is the
        // full set of feed switches.
        waitUntil("the feed switches") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.let { it.isShowing && it.listView?.adapter?.count == 5 } == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Befriends directly in the store, timestamped with the store's clock.
     */
    private fun befriend(a: Store.User, b: Store.User) = store.content.befriend(a.id, b.id, store.now)

    /**
     * Launches FriendsActivity on [tab], passed through EXTRA_TAB.
     */
    private fun friends(tab: Int = FriendsActivity.TAB_FRIENDS): FriendsActivity =
        launch(FriendsActivity::class.java, Intent(app, FriendsActivity::class.java).putExtra(FriendsActivity.EXTRA_TAB, tab))

    /**
     * Lists only the children the RecyclerView has attached, which are the rows laid out on
     * screen.
     */
    private fun Activity.rows(): List<View> = findViewById<RecyclerView>(R.id.list).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }

    /**
     * Section headers are bare TextViews and are read directly; other rows are read by their title
     * view.
     */
    private fun Activity.rowTexts(): List<String> = rows().map { (it as? TextView ?: it.findViewById(R.id.row_title)).text.toString() }

    /** The row titled [title], once the list shows it. */
    private fun Activity.row(title: String): View {
        // The lookup is repeated after the wait because the rows can be rebound in between.
        fun find() = rows().firstOrNull { it.findViewById<TextView?>(R.id.row_title)?.text?.toString() == title }
        waitUntil("the row $title") { find() != null }
        return find()!!
    }

    /** Clicks [view] and waits for the toast that says [done]. */
    private fun Activity.tap(view: View, done: String) {
        // Clearing first keeps an earlier toast with the same text from satisfying the wait before
        // the click has acted.
        ShadowToast.reset()
        view.performClick()
        waitUntil("\"$done\"") { ShadowToast.getTextOfLatestToast() == done }
    }

    /** Opens [title]'s profile dialog from the list. */
    private fun Activity.profile(title: String): View {
        // Remembering the previous dialog lets the wait tell the new profile dialog apart from one
        // already shown.
        val before = ShadowDialog.getLatestDialog()
        row(title).performClick()
        waitUntil("$title's profile") { ShadowDialog.getLatestDialog().let { it != before && it?.isShowing == true } }
        // The dialog's decor view is returned so callers can find the profile's views inside it.
        return ShadowDialog.getLatestDialog().window!!.decorView
    }

    /**
     * Reads the labels of the profile's action buttons in layout order; each child is cast to
     * TextView.
     */
    private fun View.actions(): List<String> = findViewById<ViewGroup>(R.id.profile_actions).let { a -> (0 until a.childCount).map { (a.getChildAt(it) as TextView).text.toString() } }

    /** The profile's button labelled [label]. */
    private fun View.action(label: String): View = findViewById<ViewGroup>(R.id.profile_actions).let { a ->
        (0 until a.childCount).map { a.getChildAt(it) }.first { (it as TextView).text == label }
    }

    /** The positive button of the confirmation now showing. */
    private fun confirmButton(): View = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE)

    /** Pastes [text] into the invite dialog, accepts, and waits for the toast that says [said]. */
    private fun FriendsActivity.paste(text: String, said: String) {
        // Opens the paste dialog; it is then the latest dialog.
        findViewById<View>(R.id.button_paste_invite).performClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // The dialog's input is found by searching its views instead of by id.
        findEditText(dialog.window!!.decorView)!!.setText(text)
        tap(dialog.getButton(DialogInterface.BUTTON_POSITIVE), said)
    }

    /**
     * Searches depth first and returns the first EditText, or null if the tree holds none.
     */
    private fun findEditText(view: View): EditText? = when (view) {
        is EditText -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findEditText(view.getChildAt(it)) }
        else -> null
    }

    /**
     * Robolectric's `setup` takes the activity through create, start and resume before it is
     * returned.
     */
    private fun <T : Activity> launch(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent).setup().get()

    /** MainActivity as the launcher starts it, with its start-up permission requests set aside. */
    private fun main(): MainActivity = launch(MainActivity::class.java).also {
        // Lets start-up work posted to the main looper run first.
        shadowOf(Looper.getMainLooper()).idle()
        // Pops every intent MainActivity started at launch, so later `nextStartedActivity` calls
        // see only intents from the test's own clicks.
        while (shadowOf(it).nextStartedActivity != null) Unit
    }

    private fun MainActivity.tab(id: Int) {
        // Setting the selected item runs the bottom navigation's listener, which switches the tab;
        // the idle lets the switch complete.
        binding.bottomNav.selectedItemId = id
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Opens stats the way a user does: the Profile tab, then its Stats row.
     */
    private fun openStats(main: MainActivity) {
        main.tab(R.id.nav_profile)
        main.view<View>(R.id.profile_stats_row).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Throws on a missing view instead of returning null.
     */
    private fun <T : View> MainActivity.view(id: Int): T = findViewById<T>(id)!!

    /**
     * Reads the text of the TextView [id] within this view.
     */
    private fun View.text(id: Int): String = findViewById<TextView>(id).text.toString()

    /**
     * Returns the fragment in the main container, or null when none is there.
     */
    private fun MainActivity.shown() = supportFragmentManager.findFragmentById(R.id.fragment_container)

    /** A small PNG, as a picture or photo. */
    private fun png(color: Int = 0x3366cc): ByteArray {
        // A 64 by 64 image filled with [color] by setting every pixel, then written as PNG bytes.
        val image = BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 64) for (y in 0 until 64) image.setRGB(x, y, color)
        return ByteArrayOutputStream().also { ImageIO.write(image, "png", it) }.toByteArray()
    }

    /**
     * Clicks the view [id] and runs the main looper, so work the click posted finishes before the
     * caller continues.
     */
    private fun MainActivity.click(id: Int) {
        view<View>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
