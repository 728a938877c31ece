/*
 * Robolectric tests that drive the app's shell, account, settings, update and push flows from
 * their start against the test server and store that ServerTest supplies. Each test launches
 * MainActivity or another screen, acts through views, preferences and dialogs, waits with
 * waitUntil for work that lands later, and then checks the screen, the store and the local
 * database. The browser is played by submit(), which reads a server page, posts its form and
 * returns the redirect, and callBack() hands that redirect to SignInActivity as a deep link.
 * browserUrl() and restartIntent() take started activities off Robolectric's queue and drop any
 * that don't match, so each must be called after the step that starts its intent. Flows that end
 * in a process restart run inside withoutExit(), which makes exit throw.
 */
package com.dorvoro.app.jobs

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.app.Notification
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.ServerTest
import com.dorvoro.app.account.SignInActivity
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.database.AccountDatabases
import com.dorvoro.app.database.TrackPoint
import com.dorvoro.app.push.PushMessagingService
import com.dorvoro.app.settings.SettingsFragment
import com.dorvoro.app.ui.ActivityDetailActivity
import com.dorvoro.app.ui.FeedFragment
import com.dorvoro.app.ui.FriendsActivity
import com.dorvoro.app.ui.MapFragment
import com.dorvoro.app.ui.ProfileFragment
import com.dorvoro.app.ui.RoutesFragment
import com.dorvoro.app.ui.SharedItemActivity
import com.dorvoro.app.ui.StatsFragment
import com.dorvoro.app.update.UpdateInstallReceiver
import com.dorvoro.app.util.PreferenceHelper
import com.dorvoro.stub.createActivity
import com.dorvoro.stub.createPhoto
import com.dorvoro.stub.createPoi
import com.dorvoro.stub.createRoute
import com.dorvoro.stub.notification
import com.dorvoro.stub.samplesAlong
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.nio.file.Files
import java.security.Permission
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The app shell, account, settings, update and push jobs (S1–S15, S18, S19), each from its start. */
@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : ServerTest() {

    @Test
    fun S1_start() {
        // The launch intent comes from the package manager, so this checks that the manifest
        // declares MainActivity as the launcher entry.
        val launcher = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launcher.component!!.className)
        val main = launch(launcher)
        // A cold start shows the map and selects its tab.
        assertTrue(main.shown() is MapFragment)
        assertEquals(R.id.nav_map, main.binding.bottomNav.selectedItemId)
        assertEquals(5, main.binding.bottomNav.menu.size())
        assertTrue(main.binding.bottomNav.isShown)
    }

    @Test
    fun S2_bottomNavigationAndBack() {
        val main = launch()
        main.tab(R.id.nav_routes)
        assertTrue(main.shown() is RoutesFragment)
        main.tab(R.id.nav_feed)
        assertTrue(main.shown() is FeedFragment)
        // Two tab changes leave a single back-stack entry, so the first back below lands on the
        // map and not on routes.
        assertEquals(1, main.supportFragmentManager.backStackEntryCount)
        main.back()
        assertTrue(main.shown() is MapFragment)
        assertEquals(R.id.nav_map, main.binding.bottomNav.selectedItemId)
        // With nothing left on the stack, back finishes the activity.
        main.back()
        assertTrue(main.isFinishing)
    }

    @Test
    fun S3_statsAndSettingsAboveATab() {
        signIn()
        val main = launch()
        main.tab(R.id.nav_profile)
        val profile = main.shown() as ProfileFragment
        profile.requireView().findViewById<View>(R.id.profile_stats_row).performClick()
        // Stats and, below, Settings open above the profile tab; back from either returns to the
        // profile with its tab still selected.
        waitUntil { main.shown() is StatsFragment }
        main.back()
        assertTrue(main.shown() is ProfileFragment)
        (main.shown() as ProfileFragment).requireView().findViewById<View>(R.id.profile_settings).performClick()
        waitUntil { main.shown() is SettingsFragment }
        main.back()
        assertTrue(main.shown() is ProfileFragment)
        assertEquals(R.id.nav_profile, main.binding.bottomNav.selectedItemId)
    }

    @Test
    fun S4_signIn() {
        store.createUser("alice", "secret")
        val screen = signInThroughBrowser("alice")
        assertEquals("Signed in as alice", screen.message())
        // A finished sign-in asks for a restart onto MainActivity in a cleared task.
        assertEquals(MainActivity::class.java.name, restartIntent().component!!.className)
        assertEquals("alice", (ServerConfig.session(app).value as ServerConfig.Session.SignedIn).username)
        // The app registers exactly one OAuth client, and its only redirect URI uses the package
        // name as scheme.
        assertEquals(listOf("${app.packageName}://oauth/callback"), store.clients.values.single().redirectUris)
    }

    @Test
    fun S5_requestAccess() {
        // invite_only with requests allowed makes the create_account entry read "Request an
        // account".
        store.signupMode = "invite_only"
        store.allowRequests = true
        val settings = launch().openSettings()
        val entry = settings.findPreference<Preference>("create_account")!!
        // The entry's visibility depends on the server's sign-up options, which arrive after
        // launch, so it is polled.
        waitUntil("the server's sign-up options") { entry.isVisible }
        assertEquals("Request an account", entry.title)
        settings.click("create_account")
        val register = browserUrl()
        // The register page carries a next= parameter that leads back into the app's sign-in.
        assertTrue(register, register.startsWith(server.url + "/register?next="))
        val screen = callBack(submit(register, "username" to "bob", "password" to "pw"))
        assertEquals("Signed in as bob", screen.message())
        // The new account is still pending approval, yet the app reports it as signed in.
        assertEquals("pending_approval", store.userByName("bob")!!.status)
    }

    @Test
    fun S6_useAnInvite() {
        val alice = store.createUser("alice", "secret", displayName = "Alice A")
        val invite = store.createInvite(alice)
        store.signupMode = "invite_only"
        val settings = launch().openSettings()
        waitUntil("the server's sign-up options") { settings.findPreference<Preference>("use_invite")!!.isVisible }
        settings.click("use_invite")
        val paste = latestDialog()
        // The whole invite URL is pasted, not only the token.
        paste.findEditText().setText("${server.url}/invite/${invite.token}")
        paste.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Dialogs are compared by identity: the wait ends once a new dialog has replaced the paste
        // dialog.
        waitUntil("the invite") { latestDialog() !== paste }
        val invited = latestDialog()
        assertTrue(texts(invited.window!!.decorView).contains("Invite from Alice A"))
        invited.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val signUp = browserUrl()
        assertTrue(signUp, signUp.startsWith(server.url + "/invite/${invite.token}?next="))
        val screen = callBack(submit(signUp, "username" to "carol", "password" to "pw"))
        assertEquals("Signed in as carol", screen.message())
        // Signing up through the invite links carol to alice as her inviter.
        assertEquals(alice.id, store.userByName("carol")!!.invitedBy)
    }

    @Test
    fun S7_signOut() {
        val alice = signIn()
        val file = ServerConfig.databaseFile(app)
        // Registers an OAuth client in the store and saves its id for this server.
        ServerConfig.setClientId(app, server.url, store.registerClient("Dorvoro for Android", listOf("${app.packageName}://oauth/callback")).id)
        // Three unsent points are what the sign-out warning counts below.
        record(3)
        Robolectric.setupService(PushMessagingService::class.java).onNewToken("device-1")
        waitUntil("push registration") { store.content.devices[alice.id]?.containsKey("device-1") == true }
        // The map's start refresh writes photos last; once it has, no write of it is left to reopen the file.
        store.createPhoto(alice, ByteArray(0), 52.0, 5.0)
        val main = launch()
        waitUntil("the map's refresh") { runBlocking { app.database.photoCacheDao().observeAll().first().isNotEmpty() } }
        val settings = main.openSettings()
        settings.click("sign_out")
        // The confirmation shows up only after sign-out has been requested, so the test waits for
        // it.
        waitUntil("the confirmation") { ShadowDialog.getLatestDialog()?.isShowing == true }
        val confirm = latestDialog()
        assertTrue(texts(confirm.window!!.decorView).contains("3 recorded points have not been uploaded yet and will be lost."))
        // The confirm button ends in a restart that would exit the process.
        withoutExit {
            confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            // The restart comes once sign-out has ended, and its exit is refused in the same step.
            assertEquals(MainActivity::class.java.name, restartIntent().component!!.className)
        }
        // After sign-out the session is signed out, the device's push registration and alice's
        // tokens are gone, and her database file is deleted.
        assertEquals(ServerConfig.Session.SignedOut, ServerConfig.session(app).value)
        assertTrue(store.content.devices[alice.id].isNullOrEmpty())
        assertTrue(store.tokens.values.none { it.userId == alice.id })
        assertFalse(app.getDatabasePath(file).exists())
    }

    @Test
    fun S8_apiTokenAndTestConnection() {
        val carol = store.createUser("carol", "secret")
        val settings = launch().openSettings()
        // The spaces around the token check that it still authenticates as carol below.
        settings.enterToken(" " + store.issueAccessToken(carol) + " ")
        assertEquals("A token is set", settings.findPreference<Preference>("api_token")!!.summary)
        settings.click("test_connection")
        waitUntil("the check") { ShadowToast.getTextOfLatestToast() == "Connected as carol" }
        assertEquals(carol.id, ServerConfig.userId(app))
        // With the server stopped, the same check has to end in a failure toast.
        server.stop()
        settings.click("test_connection")
        waitUntil("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("Connection failed: ") == true }
    }

    @Test
    fun S9_refusedRefreshEndsTheSession() {
        signIn()
        // Clearing every token in the store makes the refresh at launch be refused.
        store.tokens.clear()
        val main = launch()
        val bar = "Your session ended. Sign in again to keep syncing."
        waitUntil("the session-ended bar") { bar in texts(main.window.decorView) }
        assertTrue(ServerConfig.session(app).value is ServerConfig.Session.Ended)
        // The snackbar's action restarts sign-in at the server's authorize page.
        main.window.decorView.findViewById<View>(com.google.android.material.R.id.snackbar_action).performClick()
        assertTrue(browserUrl().startsWith(server.url + "/oauth/authorize?"))
    }

    @Test
    fun S10_unconfirmedEmailBanner() {
        // A pending_verification account with an email makes MainActivity show the banner.
        val dave = store.createUser("dave", "secret", status = "pending_verification", email = "dave@example.org")
        signIn("dave")
        val main = launch()
        assertTrue(main.binding.verifyBanner.isShown)
        assertEquals("Confirm your email address (dave@example.org) to share with others.", main.binding.verifyBannerText.text.toString())
        main.binding.verifyBannerResend.performClick()
        waitUntil("the outcome") { "Confirmation email sent." in texts(main.window.decorView) }
        // One resend sends exactly one confirmation mail.
        assertEquals(1, dave.verificationMails)
    }

    @Test
    @Config(instrumentedPackages = ["com.dorvoro.app.data"]) // the poll's wall clock follows the looper's
    fun S11_unreadBadgeAndFriendsSummary() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret")
        store.content.befriend(alice.id, bob.id, store.now)
        val walk = store.createActivity(alice, "Walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0))
        store.notification(alice, "kudos", bob, walk)
        val main = launch()
        // One unread kudos puts the number 1 on the feed tab's badge.
        waitUntil("the badge") { main.binding.bottomNav.getBadge(R.id.nav_feed)?.let { it.isVisible && it.number == 1 } == true }
        store.notification(alice, "comment", bob, walk)
        // Moves the main looper forward five minutes, which also moves the poll's clock (see the
        // Config above), so the next poll picks up the comment.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMinutes(5))
        waitUntil("the next poll") { main.binding.bottomNav.getBadge(R.id.nav_feed)!!.number == 2 }
        val settings = main.openSettings()
        // The friends entry in settings shows the same unread count as the badge.
        assertEquals("2 unread notifications", settings.findPreference<Preference>("friends")!!.summary)
    }

    @Test
    fun S12_syncRoutes() {
        val alice = signIn()
        store.createRoute(alice, "Ridge", samplesAlong(52.0 to 5.0, 52.02 to 5.01))
        store.createRoute(alice, "River", samplesAlong(52.1 to 5.0, 52.12 to 5.01))
        store.createActivity(alice, "Walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0))
        store.createPoi(alice, "Bench", 52.0, 5.0)
        launch().openSettings().click("sync_routes")
        // The toast counts only routes, yet the same sync also caches the one activity and the one
        // POI.
        waitUntil("the sync") { ShadowToast.getTextOfLatestToast() == "2 routes synced" }
        runBlocking {
            assertEquals(1, app.database.activitySummaryDao().observeListed().first().size)
            assertEquals(1, app.database.poiCacheDao().observeAll().first().size)
        }
    }

    @Test
    fun S13_webPages() {
        signIn()
        val settings = launch().openSettings()
        // Each settings key opens its own page on the server.
        for ((key, path) in listOf("web_profile" to "/#/settings/profile", "manage_account" to "/#/settings/data", "terms" to "/terms", "privacy" to "/privacy")) {
            settings.click(key)
            val url = browserUrl()
            assertEquals(server.url + path, url)
            // Redirects are off, so a 200 shows that the URL is served directly and does not
            // redirect.
            assertEquals(200, browser.newCall(Request.Builder().url(url).build()).execute().use { it.code })
        }
    }

    @Test
    fun S14_appUpdate() {
        signIn()
        // Release 41 carries an APK built with versionCode 41, so the offer reads 0.41.0.
        store.publishRelease(41, "0.41.0", apk(41), changelog = "Faster map.")
        // The session callback is registered before launch so that any install the app commits is
        // recorded.
        val installs = installOutcomes()
        val main = launch()
        waitUntil("the startup offer") { "Version 0.41.0 is available" in texts(main.window.decorView) }
        main.openSettings().click("check_updates")
        waitUntil("the offer") { ShadowDialog.getLatestDialog()?.let { "Faster map." in texts(it.window!!.decorView) } == true }
        // Accepts the update; the next dialog's positive button opens the unknown-sources settings
        // screen.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick() // "Open settings"
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // Skips any other started screens until the unknown-sources request; first throws if the
        // queue empties without one.
        val permission = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        // Grants install permission before handing back RESULT_OK, so the app can go on with the
        // install it held back.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(main).receiveResult(permission.intent, Activity.RESULT_OK, null)
        // Exactly one committed session, and it succeeded.
        waitUntil("the install") { installs == listOf(true) }
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        // Plays the installer's status broadcast asking for user action, with the confirm screen
        // as the embedded intent.
        app.sendBroadcast(Intent(app, UpdateInstallReceiver::class.java)
            .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm))
        shadowOf(android.os.Looper.getMainLooper()).idle()
        // The receiver starts the embedded confirm intent as it is.
        assertEquals(confirm.action, shadowOf(app).nextStartedActivity.action)
    }

    @Test
    fun S15_push() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret", displayName = "Bob B")
        val walk = store.createActivity(alice, "Evening walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0))
        val service = Robolectric.setupService(PushMessagingService::class.java)
        service.onNewToken("device-1")
        waitUntil("push registration") { store.content.devices[alice.id]?.containsKey("device-1") == true }
        // Notifications show up on the shadow manager only once this permission is granted.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val kudos = store.notification(alice, "kudos", bob, walk)
        val request = store.notification(alice, "friend_request", bob)
        // Push data carries only the server notification id and a topic.
        service.onMessageReceived(push(kudos.id, "kudos"))
        service.onMessageReceived(push(request.id, "friends"))
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each notification is posted under the server notification id converted to Int.
        val onKudos = shown.getNotification(kudos.id.toInt())
        // Topic kudos maps to channel push_kudos, and topic friends maps to push_friends below.
        assertEquals("push_kudos", onKudos.channelId)
        assertEquals("Bob B gave kudos to “Evening walk”", onKudos.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // The last intent saved on the content PendingIntent is the one a tap would send.
        val opensWalk = shadowOf(onKudos.contentIntent).savedIntents.last()
        assertEquals(ActivityDetailActivity::class.java.name, opensWalk.component!!.className)
        assertEquals(walk.id, opensWalk.getLongExtra("activity_id", 0))
        val onRequest = shown.getNotification(request.id.toInt())
        assertEquals("push_friends", onRequest.channelId)
        val opensFriends = shadowOf(onRequest.contentIntent).savedIntents.last()
        assertEquals(FriendsActivity::class.java.name, opensFriends.component!!.className)
        // A friend request opens FriendsActivity on its requests tab.
        assertEquals(FriendsActivity.TAB_REQUESTS, opensFriends.getIntExtra(FriendsActivity.EXTRA_TAB, -1))
    }

    @Test
    fun S18_eachAccountItsOwnDatabase() {
        store.createUser("alice", "secret")
        val bob = store.createUser("bob", "secret")
        // These points go into the database in use before any sign-in.
        record(2)
        signInThroughBrowser("alice")
        val aliceFile = ServerConfig.databaseFile(app)
        assertEquals(AccountDatabases.fileFor(server.url, store.userByName("alice")!!.id), aliceFile)
        // After alice's first sign-in the local database file is gone and its two points are in
        // her account database.
        assertFalse(app.getDatabasePath(AccountDatabases.LOCAL).exists())
        assertEquals(2, unsent())
        // Ends alice's session without deleting her file, so bob starts from an empty database of
        // his own.
        ServerConfig.endSession(app)
        signInThroughBrowser("bob")
        assertEquals(AccountDatabases.fileFor(server.url, bob.id), ServerConfig.databaseFile(app))
        assertEquals(0, unsent())
        // Alice's database is kept after bob signs in.
        assertTrue(app.getDatabasePath(aliceFile).exists())
    }

    @Test
    fun S19_publicLink() {
        val alice = signIn()
        val bob = store.createUser("bob", "secret")
        store.content.befriend(alice.id, bob.id, store.now)
        // Bob's route is visible to friends only, and alice is his friend.
        val ridge = store.createRoute(bob, "Ridge", samplesAlong(52.0 to 5.0, 52.02 to 5.01), visibility = "friends")
        val link = Intent(Intent.ACTION_VIEW, Uri.parse("https://dorvoro.example/bob/routes/${ridge.id}")).addCategory(Intent.CATEGORY_BROWSABLE)
        // The https link resolves to MainActivity through its manifest filter.
        assertEquals(MainActivity::class.java.name, app.packageManager.resolveActivity(link, 0)!!.activityInfo.name)
        val controller = Robolectric.buildActivity(MainActivity::class.java, link).setup()
        val main = controller.get()
        // Started intents without a component are skipped until the first explicit screen.
        val opened = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component != null }
        assertEquals(SharedItemActivity::class.java.name, opened.component!!.className)
        val screen = Robolectric.buildActivity(SharedItemActivity::class.java, opened).setup().get()
        // The shared screen loads the friends-only route through alice's session.
        waitUntil("the route") { "Ridge" in texts(screen.window.decorView) }
        val walk = store.createActivity(alice, "Walk", samplesAlong(52.0 to 5.0, 52.01 to 5.0))
        // A link to alice's own activity, sent to the running MainActivity, opens
        // ActivityDetailActivity directly.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://dorvoro.example/alice/activities/${walk.id}")))
        val own = shadowOf(main).nextStartedActivity
        assertEquals(ActivityDetailActivity::class.java.name, own.component!!.className)
        assertEquals(walk.id, own.getLongExtra("activity_id", 0))
    }

    // ------------------------------------------------------- rules the jobs rest on

    @Test
    fun signInRefusesACancelledOrReplayedCallback() {
        store.createUser("alice", "secret")
        launch().openSettings().click("account")
        // The authorize form is posted with deny, so the redirect carries no grant.
        val denied = submit(browserUrl(), "action" to "deny")
        assertEquals("Sign-in was cancelled.", callBack(denied).message())
        // Replaying the same redirect gets a message about a sign-in started elsewhere, and the
        // session stays signed out.
        assertTrue(callBack(denied).message().endsWith("This sign-in was started somewhere else. Start it again from the app."))
        assertEquals(ServerConfig.Session.SignedOut, ServerConfig.session(app).value)
    }

    @Test
    fun recordingBlocksSignOut() {
        signIn()
        // While tracking is on, sign-out only shows the toast and keeps the session.
        PreferenceHelper.setTrackingEnabled(app, true)
        launch().openSettings().click("sign_out")
        assertEquals("Stop recording before signing out.", ShadowToast.getTextOfLatestToast())
        assertTrue(ServerConfig.session(app).value is ServerConfig.Session.SignedIn)
    }

    @Test
    fun updateRefusesADamagedOrOlderDownload() {
        signIn()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val settings = launch().openSettings()
        // Overwrites the first byte of the published APK after publishing, and the flow reports a
        // checksum mismatch.
        store.publishRelease(41, "0.41.0", apk(41)).apk[0] = 0
        assertEquals("The download is damaged (checksum mismatch). Try again.", settings.acceptUpdate())
        // Release 42 is advertised, but its APK is built as versionCode 40 (0.40.0), so it is not
        // accepted.
        store.publishRelease(42, "0.42.0", apk(40))
        assertEquals("The downloaded version 0.40.0 is not newer than the installed one.", settings.acceptUpdate())
    }

    // ---------------------------------------------------------------- helpers

    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()

    /**
     * Idles the main looper before reading the container, so fragment transactions still pending
     * are committed and the fragment returned is the current one.
     */
    private fun MainActivity.shown(): Fragment? {
        shadowOf(android.os.Looper.getMainLooper()).idle()
        return supportFragmentManager.findFragmentById(R.id.fragment_container)
    }

    /**
     * Selecting the item runs the bottom nav's listener; shown() then settles the switch.
     */
    private fun MainActivity.tab(id: Int) {
        binding.bottomNav.selectedItemId = id
        shown()
    }

    /**
     * Goes through the dispatcher, so the app's registered back callbacks run as they do on a real
     * back press.
     */
    private fun MainActivity.back() {
        onBackPressedDispatcher.onBackPressed()
        shown()
    }

    /**
     * showSettings may switch fragments later, so the result is polled before the cast.
     */
    private fun MainActivity.openSettings(): SettingsFragment {
        showSettings()
        waitUntil { shown() is SettingsFragment }
        return shown() as SettingsFragment
    }

    /**
     * Idles after the click so that work the preference posts to the main looper runs before the
     * caller checks anything.
     */
    private fun SettingsFragment.click(key: String) {
        findPreference<Preference>(key)!!.performClick()
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** Signs in as [username] (password "secret") the way a user does: Settings, the browser, the callback. */
    private fun signInThroughBrowser(username: String): SignInActivity {
        // The account entry opens the authorize page, and its form is posted with the given user's
        // credentials.
        launch().openSettings().click("account")
        return callBack(submit(browserUrl(), "username" to username, "password" to "secret"))
    }

    /** Points recorded before signing in, still to upload. */
    private fun record(points: Int) = runBlocking {
        // Points go in session 1 at 0, 1000, 2000 ms and so on, into whatever database
        // app.database points at.
        repeat(points) { app.database.trackPointDao().insert(TrackPoint(sessionId = 1, latitude = 52.0, longitude = 5.0, altitude = null, timeMillis = it * 1000L)) }
    }

    /**
     * Counts every track point in the current database, so it reads 0 for an account that recorded
     * none.
     */
    private fun unsent() = runBlocking { app.database.trackPointDao().countAll() }

    /**
     * A data-only message, so it reaches onMessageReceived with the keys the service reads.
     */
    private fun push(id: Long, topic: String) =
        RemoteMessage.Builder("dorvoro@fcm").addData("type", "notification").addData("notification_id", id.toString()).addData("topic", topic).build()

    /** An APK of this app at [versionCode], made by aapt as the build makes the app's resources. */
    private fun apk(versionCode: Int): ByteArray {
        // Builds in a throwaway directory that is deleted once the bytes are read.
        val dir = Files.createTempDirectory("apk").toFile()
        val manifest = File(dir, "AndroidManifest.xml").apply {
            // versionName follows the code, so apk(41) is version 0.41.0 and apk(40) is 0.40.0, as
            // the messages above expect.
            writeText("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"com.dorvoro.app\" " +
                "android:versionCode=\"$versionCode\" android:versionName=\"0.$versionCode.0\"/>")
        }
        val out = File(dir, "app.apk")
        // The framework resources and the aapt binary come from the environment, with fixed
        // defaults.
        val framework = System.getenv("ANDROID_FRAMEWORK_RES") ?: "/usr/share/android-framework-res/framework-res.apk"
        val aapt = ProcessBuilder(System.getenv("AAPT") ?: "aapt", "package", "-f", "-M", manifest.path, "-I", framework, "-F", out.path)
            .redirectErrorStream(true).start()
        // A failed aapt run fails the test with aapt's own output.
        check(aapt.waitFor() == 0) { aapt.inputStream.reader().readText() }
        return out.readBytes().also { dir.deleteRecursively() }
    }

    /** Whether each PackageInstaller session the app commits succeeds. */
    private fun installOutcomes(): List<Boolean> = mutableListOf<Boolean>().also { outcomes ->
        app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) = Unit
            override fun onBadgingChanged(sessionId: Int) = Unit
            override fun onActiveChanged(sessionId: Int, active: Boolean) = Unit
            override fun onProgressChanged(sessionId: Int, progress: Float) = Unit
            // Only finished sessions are recorded. The returned list is this same mutable list,
            // and the callback runs on the main looper, so outcomes show up in it as that looper
            // idles.
            override fun onFinished(sessionId: Int, success: Boolean) { outcomes += success }
        }, android.os.Handler(android.os.Looper.getMainLooper()))
    }

    /** Settings → Check for updates → Update; returns the failure the flow then shows. */
    private fun SettingsFragment.acceptUpdate(): String {
        click("check_updates")
        // The first text in the offer dialog is its title, and it ends in " is available".
        waitUntil("the offer") { ShadowDialog.getLatestDialog()?.let { it.isShowing && texts(it.window!!.decorView)[0].endsWith(" is available") } == true }
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Waits for the dialog that reports the failure.
        waitUntil("the outcome") { latestDialog().let { it.isShowing && "Update failed" in texts(it.window!!.decorView) } }
        val failure = latestDialog()
        failure.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Text index 1 is the failure detail under the title; this relies on texts() keeping tree
        // order.
        return texts(failure.window!!.decorView)[1]
    }

    /**
     * Reads the message that SignInActivity shows once it has finished.
     */
    private fun SignInActivity.message() = findViewById<TextView>(R.id.sign_in_message).text.toString()

    /**
     * single() throws unless the dialog has exactly one EditText.
     */
    private fun Dialog.findEditText(): EditText = views(window!!.decorView).filterIsInstance<EditText>().single()

    /**
     * Lists views depth first, each parent before its children, so the order follows the layout
     * tree.
     */
    private fun views(view: View): List<View> =
        listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { views(view.getChildAt(it)) } else emptyList()

    /** Types [token] into the API token setting's dialog and confirms it. */
    private fun SettingsFragment.enterToken(token: String) {
        // Clicking the api_token entry opens its text-entry dialog.
        click("api_token")
        val dialog = latestDialog()
        dialog.findEditText().setText(token)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles so that the saved token and its new summary are in place before the caller
        // asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /** The restart AccountFlow asked for: a fresh task on the main screen. */
    private fun restartIntent(): Intent {
        var started: Intent? = null
        // Takes started activities off the queue until one with FLAG_ACTIVITY_CLEAR_TASK; the
        // others are consumed and lost.
        waitUntil("the restart") { shadowOf(app).nextStartedActivity?.takeIf { it.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0 }?.also { started = it } != null }
        return started!!
    }

    /** The page the app opened in the browser (screens and permission requests started on the way are passed over). */
    private fun browserUrl(): String {
        var started: Intent? = null
        // Takes activities off the queue until the first ACTION_VIEW; earlier screens and
        // permission requests are dropped.
        waitUntil("the browser") { shadowOf(app).nextStartedActivity?.takeIf { it.action == Intent.ACTION_VIEW }?.also { started = it } != null }
        return started!!.dataString!!
    }

    /**
     * Redirects are not followed, so submit() can read the 302 and its Location itself.
     */
    private val browser = OkHttpClient.Builder().followRedirects(false).build()

    /** Plays the browser: opens [url], fills its form with [fields], posts it and returns where it redirects. */
    private fun submit(url: String, vararg fields: Pair<String, String>): String {
        // The page is kept as text, and it becomes the assertion message if the post fails.
        val page = browser.newCall(Request.Builder().url(url).build()).execute().use { it.body!!.string() }
        // The form action is taken as a path and joined to server.url below.
        val action = Regex("<form method=\"post\" action=\"([^\"]+)\"").find(page)!!.groupValues[1]
        val form = FormBody.Builder()
        // Hidden inputs, such as the server's own state fields, are posted back unescaped so the
        // server sees the values it wrote.
        Regex("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\">").findAll(page)
            .forEach { form.add(unescape(it.groupValues[1]), unescape(it.groupValues[2])) }
        fields.forEach { form.add(it.first, it.second) }
        return browser.newCall(Request.Builder().url(server.url + action).post(form.build()).build()).execute().use {
            // Anything other than a 302 fails with the page as message.
            assertEquals(page, 302, it.code)
            it.header("Location")!!
        }
    }

    /**
     * &amp; goes last, so "&amp;lt;" becomes "&lt;" and not "<".
     */
    private fun unescape(s: String) =
        s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&")

    /** Hands the browser's redirect to the screen the system picks for it; the restart it may end in is caught. */
    private fun callBack(location: String): SignInActivity {
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(location)).addCategory(Intent.CATEGORY_BROWSABLE)
        // Checks that the system would send the redirect to SignInActivity, as a real browser
        // hand-off would.
        assertEquals(SignInActivity::class.java.name, app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name)
        lateinit var screen: SignInActivity
        // Setup and the wait both run with exit refused, since finishing sign-in can restart the
        // app.
        withoutExit {
            screen = Robolectric.buildActivity(SignInActivity::class.java, intent).setup().get()
            // A hidden progress view means sign-in has ended with either an outcome or an error.
            waitUntil("sign-in") { !screen.findViewById<View>(R.id.sign_in_progress).isShown }
        }
        return screen
    }

    /** Runs [block] with Runtime.exit refused, as AccountFlow.restart would end the process. */
    private fun withoutExit(block: () -> Unit) {
        val thread = Thread.currentThread()
        val handler = thread.uncaughtExceptionHandler
        // A SecurityException thrown from a refused exit on this thread is swallowed, and any
        // other exception goes to the previous handler.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { t, e -> if (e !is SecurityException) handler?.uncaughtException(t, e) }
        val before = System.getSecurityManager()
        System.setSecurityManager(object : SecurityManager() {
            // Every permission check passes, so only exit is refused.
            override fun checkPermission(perm: Permission) = Unit
            override fun checkPermission(perm: Permission, context: Any?) = Unit
            override fun checkExit(status: Int) = throw SecurityException("exit($status)")
        })
        try {
            block()
        } finally {
            // Restores the security manager and handler even if block throws.
            System.setSecurityManager(before)
            thread.uncaughtExceptionHandler = handler
        }
    }

    /**
     * TextView texts in layout order, which index-based callers depend on.
     */
    private fun texts(view: View): List<String> = views(view).filterIsInstance<TextView>().map { it.text.toString() }
}
