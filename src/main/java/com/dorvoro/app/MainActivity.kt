package com.dorvoro.app

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.snackbar.Snackbar
import com.dorvoro.app.account.AccountFlow
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.data.AppNotifications
import com.dorvoro.app.data.EmailVerification
import com.dorvoro.app.data.ResendOutcome
import com.dorvoro.app.databinding.ActivityMainBinding
import com.dorvoro.app.push.Push
import com.dorvoro.app.settings.SettingsFragment
import com.dorvoro.app.ui.ActivitiesFragment
import com.dorvoro.app.ui.FeedFragment
import com.dorvoro.app.ui.MapFragment
import com.dorvoro.app.ui.ProfileFragment
import com.dorvoro.app.ui.RelatedCard
import com.dorvoro.app.ui.RoutesFragment
import com.dorvoro.app.ui.SharedContentActivity
import com.dorvoro.app.ui.StatsFragment
import com.dorvoro.app.update.AppUpdater
import com.dorvoro.app.update.UpdateFlow
import com.dorvoro.app.util.AppLink
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.PreferenceHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    lateinit var binding: ActivityMainBinding
        private set

    private val updates = UpdateFlow(this) { this }

    // The session-ended notice currently shown, if any, so a second one isn't stacked.
    private var sessionEndedBar: Snackbar? = null

    /** Launched at most once, from [startPush]. */
    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            // Register for push only when notifications were allowed.
            if (granted) Push.register(this)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before super.onCreate().
        installSplashScreen()
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // On recreation the fragment manager restores the previous fragments, so adding the map
        // again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .replace(R.id.fragment_container, MapFragment())
                .commit()
        }

        binding.bottomNav.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.nav_map -> { showMap(); true }
                R.id.nav_routes -> { showTab(RoutesFragment()); true }
                R.id.nav_activities -> { showTab(ActivitiesFragment()); true }
                R.id.nav_feed -> { showTab(FeedFragment()); true }
                R.id.nav_profile -> { showTab(ProfileFragment()); true }
                else -> false
            }
        }
        // Re-selecting the Profile tab from inside one of its sub-screens backs out one level.
        binding.bottomNav.setOnItemReselectedListener { item ->
            if (item.itemId == R.id.nav_profile && supportFragmentManager.backStackEntryCount > 1) {
                supportFragmentManager.popBackStack()
            }
        }

        // Back closes the deeper screen first; from a root tab it returns to the map,
        // and only from the map does it leave the app.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            // The back stack holds nothing while the map shows, one entry for a root tab, and more
            // for screens opened over a tab. The three branches below depend on that layout.
            override fun handleOnBackPressed() {
                when {
                    supportFragmentManager.backStackEntryCount > 1 ->
                        supportFragmentManager.popBackStack()
                    supportFragmentManager.backStackEntryCount > 0 ->
                        binding.bottomNav.selectedItemId = R.id.nav_map
                    else -> {
                        // Fall through to the default back behaviour.
                        isEnabled = false
                        onBackPressedDispatcher.onBackPressed()
                        isEnabled = true
                    }
                }
            }
        })

        // Show or clear the session-ended notice and the verification banner as the session changes.
        lifecycleScope.launch {
            // Collection runs only while the activity is started and resumes on the next start, so
            // hidden UI is never updated.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                ServerConfig.session(this@MainActivity).collect { session ->
                    if (session is ServerConfig.Session.Ended) {
                        showSessionEnded()
                    } else {
                        // Any other state means the session is no longer ended, so drop a stale notice.
                        sessionEndedBar?.dismiss()
                    }
                    showVerifyBanner(session)
                }
            }
        }
        binding.verifyBannerResend.setOnClickListener { resendVerification() }

        // Unread notification badge on the Feed tab.
        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                AppNotifications.unread(this@MainActivity).collect { count ->
                    val badge = binding.bottomNav.getOrCreateBadge(R.id.nav_feed)
                    // The badge is hidden at zero. Its number is still set, so the count is
                    // current when it shows again.
                    badge.isVisible = count > 0
                    badge.number = count
                }
            }
        }
        lifecycleScope.launch {
            // Polling is cancelled on stop and started again on start.
            repeatOnLifecycle(Lifecycle.State.STARTED) { AppNotifications.pollWhileShown(this@MainActivity) }
        }

        identifyTokenOwner()
        startPush()
        checkForUpdate()
        // A recreated activity has already opened its link.
        if (savedInstanceState == null) openLink(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        openLink(intent)
    }

    /**
     * Opens the screen of a public link (`https://dorvoro.example/{user}[/routes|activities/{id}]`):
     * the item, or whom the profile belongs to. Anything else leaves the main screen as it is.
     */
    private fun openLink(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW) return
        val link = AppLink.parse(intent.dataString) ?: return
        val me = (ServerConfig.session(this).value as? ServerConfig.Session.SignedIn)?.username
        val target = ItemRouting.appLink(link, me)
        when {
            target != null -> startActivity(RelatedCard.intent(this, target))
            link.username.equals(me, ignoreCase = true) -> binding.bottomNav.selectedItemId = R.id.nav_profile
            else -> startActivity(SharedContentActivity.intent(this, link.username, link.username))
        }
    }

    /**
     * Checks for a newer release when a startup check is due and, if one is available,
     * offers it in a snackbar; nothing happens until the user taps the action.
     */
    private fun checkForUpdate() {
        if (!AppUpdater.isStartupCheckDue(this)) return
        lifecycleScope.launch {
            // Any result other than Available ends the check without showing anything.
            val result = AppUpdater.check(this@MainActivity) as? AppUpdater.Check.Available
                ?: return@launch
            Snackbar.make(
                binding.root,
                getString(R.string.update_banner, result.release.versionName),
                Snackbar.LENGTH_INDEFINITE,
            ).apply {
                // Anchoring keeps the snackbar above the bottom navigation instead of covering it.
                anchorView = binding.bottomNav
                setAction(R.string.update_action) { updates.offer(result.release) }
            }.show()
        }
    }

    /**
     * When a server is configured, asks for the notification permission once where it
     * is needed and not yet asked; otherwise registers for push right away.
     */
    private fun startPush() {
        if (!ServerConfig.isConfigured(this)) return
        val needsAsking = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
            PackageManager.PERMISSION_GRANTED
        val pushPrefs = getSharedPreferences("push", MODE_PRIVATE)
        // Once asked, push is registered on later starts whether or not the permission was
        // granted.
        if (!needsAsking || pushPrefs.getBoolean("asked_permission", false)) {
            Push.register(this)
            return
        }
        // The flag is saved before the request starts, so the prompt is shown at most once even if
        // no result ever arrives.
        pushPrefs.edit().putBoolean("asked_permission", true).apply()
        notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
    }

    /** Shows a persistent notice that the session ended, with an action to sign in again.
     *  Does nothing while such a notice is already shown or queued. */
    private fun showSessionEnded() {
        // The session flow can emit Ended more than once, and this check keeps those repeats from
        // stacking notices.
        if (sessionEndedBar?.isShownOrQueued == true) return
        sessionEndedBar = Snackbar.make(binding.root, R.string.session_ended_snackbar, Snackbar.LENGTH_INDEFINITE).apply {
            anchorView = binding.bottomNav
            setAction(R.string.account_sign_in_again) {
                lifecycleScope.launch {
                    // A failure to start sign-in is shown as a toast, or "?" when the error
                    // carries no message.
                    runCatching { AccountFlow.start(this@MainActivity, AccountFlow.Entry.SignIn) }
                        .onFailure { Toast.makeText(this@MainActivity, it.message ?: "?", Toast.LENGTH_LONG).show() }
                }
            }
            show()
        }
    }

    /** Looks up and caches the token's owner when it isn't known yet. Best-effort:
     *  a failure is ignored. */
    private fun identifyTokenOwner() {
        // The lookup runs only when a server is configured and no user id is cached. A failed
        // lookup is retried on the next onCreate, since the id stays null.
        if (!ServerConfig.isConfigured(this) || ServerConfig.userId(this) != null) return
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { ApiClient.get(this@MainActivity).me() } }
                .onSuccess { ServerConfig.identify(this@MainActivity, it) }
        }
    }

    /** Shows or hides the unverified-email banner to match the session's cached status. */
    private fun showVerifyBanner(session: ServerConfig.Session) {
        val signedIn = session as? ServerConfig.Session.SignedIn
        binding.verifyBanner.isVisible = signedIn?.let {
            EmailVerification.showsBanner(it.status)
        } ?: false
        // The text is updated only while the banner is visible.
        if (!binding.verifyBanner.isVisible) return
        // Name the address only when the session carries one.
        binding.verifyBannerText.text = signedIn?.email?.let {
            getString(R.string.verify_banner_text_email, it)
        } ?: getString(R.string.verify_banner_text)
    }

    /** Asks the server to re-send the verification link and reports the outcome.
     *  The button stays disabled while the request runs. */
    private fun resendVerification() {
        // Disabling the button blocks repeat requests until an outcome arrives.
        binding.verifyBannerResend.isEnabled = false
        lifecycleScope.launch {
            val api = ApiClient.social(this@MainActivity)
            val outcome = EmailVerification.resend {
                withContext(Dispatchers.IO) { api.resendVerification() }
            }
            // The button is enabled again for every outcome, including failures.
            binding.verifyBannerResend.isEnabled = true
            // The address is already verified: refresh the account so the banner clears.
            if (outcome == ResendOutcome.ALREADY_VERIFIED) refreshAccount()
            Snackbar.make(binding.root, resendText(outcome), Snackbar.LENGTH_LONG)
                .setAnchorView(binding.verifyBanner).show()
        }
    }

    private fun resendText(outcome: ResendOutcome): Int = when (outcome) {
        ResendOutcome.SENT -> R.string.verify_resend_sent
        ResendOutcome.ALREADY_VERIFIED -> R.string.verify_resend_already
        ResendOutcome.TOO_MANY -> R.string.verify_resend_too_many
        ResendOutcome.UNSUPPORTED -> R.string.verify_resend_unsupported
        ResendOutcome.OFFLINE -> R.string.verify_resend_offline
        // Signed-out and failed outcomes share one message. The when covers every value, so adding
        // a new outcome fails to compile until it gets a message here.
        ResendOutcome.SIGNED_OUT, ResendOutcome.FAILED -> R.string.verify_resend_failed
    }

    /** Re-read the account and fold it into the session — banner visibility follows
     *  via the session collector. Best-effort: a failure leaves the status alone.
     *  A no-op when the banner wouldn't show. */
    private fun refreshAccount() {
        // The account is fetched only while the banner would show, so ordinary resumes make no
        // network call.
        if (!EmailVerification.showsBanner(ServerConfig.accountStatus(this))) return
        lifecycleScope.launch {
            runCatching { withContext(Dispatchers.IO) { ApiClient.get(this@MainActivity).me() } }
                .onSuccess { ServerConfig.refreshAccount(this@MainActivity, it) }
        }
    }

    override fun onResume() {
        super.onResume()
        // Returning to the app may follow a verification link, so re-check the account.
        refreshAccount()
        if (PreferenceHelper.consumeMapRequest(this) &&
            binding.bottomNav.selectedItemId != R.id.nav_map
        ) {
            // This goes through the navigation listener exactly as if the user had tapped Map.
            binding.bottomNav.selectedItemId = R.id.nav_map
        }
    }

    /** Switches to the map tab through the navigation listener. */
    fun showMapTab() {
        binding.bottomNav.selectedItemId = R.id.nav_map
    }

    /** Opens the stats screen over the active tab; back returns to it. */
    fun showStats() = showAboveTab(StatsFragment())

    /** Opens Settings over the active tab; back returns to it. */
    fun showSettings() = showAboveTab(SettingsFragment())

    /** Replaces the content with [fragment] and adds it to the back stack. */
    private fun showAboveTab(fragment: Fragment) {
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    private fun showMap() {
        if (supportFragmentManager.backStackEntryCount > 0) {
            // Popping every entry with a null name returns to the map added in onCreate, which is
            // never on the back stack.
            supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        }
    }

    private fun showTab(fragment: Fragment) {
        // Clearing the stack before adding the new tab keeps any tab at exactly one entry above
        // the map. The pop is queued, so it still runs before the transaction below.
        supportFragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE)
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .addToBackStack(null)
            .commit()
    }

    override fun onUserInteraction() {
        super.onUserInteraction()
        // Every touch or key event on this activity is reported here.
        AppNotifications.touched()
    }
}
