/*
 * Builds the settings screen from a preference XML, wires the account, social, web-page and server
 * entries to their actions, and keeps the account entries in step with the sign-in state. Two
 * inputs drive what is visible: the session flow from ServerConfig, collected while the view is
 * started, and the server's sign-up options, reloaded into authConfig on every resume. Both paths
 * end in renderAccount, which sets titles and visibility. Actions start coroutines on the
 * fragment's lifecycleScope and report failures as toasts. Sign-out is allowed only while
 * recording is off, needs a confirmation dialog, and restarts the app once it succeeds.
 */
package com.dorvoro.app.settings

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Toast
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.preference.EditTextPreference
import androidx.preference.PreferenceFragmentCompat
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.R
import com.dorvoro.app.DorvoroApplication
import com.dorvoro.app.account.AccountFlow
import com.dorvoro.app.api.AccountStatus
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.AuthConfig
import com.dorvoro.app.api.OAuth
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.SignUpEntries
import com.dorvoro.app.data.AppNotifications
import com.dorvoro.app.ui.FeedSwitchesDialog
import com.dorvoro.app.ui.FriendsActivity
import com.dorvoro.app.ui.SharingActivity
import com.dorvoro.app.update.UpdateFlow
import com.dorvoro.app.util.PreferenceHelper
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsFragment : PreferenceFragmentCompat() {

    /**
     * Until loadAuthConfig finishes, renderAccount reads its sign-up entries from CLOSED, so the
     * create and invite entries reflect that value on first display.
     */
    private var authConfig = AuthConfig.CLOSED

    /**
     * The context is passed as a lambda because this initializer runs when the fragment is
     * constructed, before it is attached, and requireContext would throw at that point.
     */
    private val updates = UpdateFlow(this) { requireContext() }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Inflation must come before both setup calls, since findPreference returns null until the
        // XML is loaded; the setups use ?. so any key absent from the XML is skipped.
        setPreferencesFromResource(R.xml.preferences, rootKey)
        setupAccountPreferences()
        setupServerPreferences()

        // Show app version
        findPreference<androidx.preference.Preference>("app_version")?.summary = "v0.40.0-debug"

        findPreference<androidx.preference.Preference>("check_updates")
            ?.setOnPreferenceClickListener {
                updates.checkNow()
                true
            }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Reacts when the account changes on another screen, not just when
        // this one resumes.
        viewLifecycleOwner.lifecycleScope.launch {
            // repeatOnLifecycle cancels the collection when the view drops below STARTED and
            // restarts it on return, so renderAccount only runs while the view exists.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ServerConfig.session(requireContext()).collect { renderAccount(it) }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A positive count goes into the summary text, for example 3 gives the unread
                // variant formatted with 3; zero or less falls back to the plain summary.
                AppNotifications.unread(requireContext()).collect { unread ->
                    findPreference<androidx.preference.Preference>("friends")?.summary =
                        if (unread > 0) getString(R.string.friends_pref_summary_unread, unread)
                        else getString(R.string.friends_pref_summary)
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // The base URL is read again on each resume, so sign-up options follow a server change
        // made while this screen was hidden.
        loadAuthConfig()
    }

    private fun loadAuthConfig() {
        val baseUrl = ServerConfig.baseUrl(requireContext())
        // The session collector only fires when the session changes, so once a new config arrives
        // the entries are redrawn here with the session's current value.
        lifecycleScope.launch {
            authConfig = AccountFlow.config(baseUrl)
            renderAccount(ServerConfig.session(requireContext()).value)
        }
    }

    /** Updates the account entries to match the session and this server's sign-up options. */
    private fun renderAccount(session: ServerConfig.Session) {
        // The coroutine in loadAuthConfig can finish after the fragment is detached, and getString
        // or findPreference would then fail.
        if (!isAdded) return
        val signedIn = session is ServerConfig.Session.SignedIn

        findPreference<androidx.preference.Preference>("account")?.apply {
            when (session) {
                is ServerConfig.Session.SignedIn -> {
                    title = session.username?.let { getString(R.string.account_signed_in_as, it) }
                        ?: getString(R.string.account_signed_in)
                    summary = getString(statusText(session.status))
                }
                is ServerConfig.Session.Ended -> {
                    title = getString(R.string.account_sign_in_again)
                    summary = getString(
                        R.string.account_session_ended,
                        session.username?.let { getString(R.string.account_session_ended_as, it) }.orEmpty(),
                    )
                }
                ServerConfig.Session.SignedOut -> {
                    title = getString(R.string.account_sign_in)
                    summary = getString(R.string.account_sign_in_summary)
                }
            }
            // The account entry stays clickable for Ended as well as SignedOut, so it leads to
            // signing in again; while signed in it is inert.
            isSelectable = !signedIn
        }

        val entries = authConfig.entries
        findPreference<androidx.preference.Preference>("create_account")?.apply {
            // Hidden while signed in, and also when the server reports NONE for registration.
            isVisible = !signedIn && entries.register != SignUpEntries.Register.NONE
            // The same flow; only the wording depends on how this server admits
            // people.
            val request = entries.register == SignUpEntries.Register.REQUEST
            title = getString(if (request) R.string.account_request else R.string.account_create)
            summary = getString(
                if (request) R.string.account_request_summary else R.string.account_create_summary
            )
        }
        findPreference<androidx.preference.Preference>("use_invite")
            ?.isVisible = !signedIn && entries.invite

        // Entries that need a session.
        (SIGNED_IN_ONLY + WEB_SECTIONS.keys).forEach {
            findPreference<androidx.preference.Preference>(it)?.isVisible = signedIn
        }
        // Visible for SignedIn and Ended, so a session that has ended can still be cleared.
        findPreference<androidx.preference.Preference>("sign_out")
            ?.isVisible = session !is ServerConfig.Session.SignedOut
    }

    private fun statusText(status: AccountStatus): Int = when (status) {
        // Three statuses share the active wording; only the pending, suspended and deleting states
        // get their own text.
        AccountStatus.ACTIVE, AccountStatus.DELETED, AccountStatus.UNKNOWN ->
            R.string.account_status_active
        AccountStatus.PENDING_VERIFICATION -> R.string.account_status_pending_verification
        AccountStatus.PENDING_APPROVAL -> R.string.account_status_pending_approval
        AccountStatus.SUSPENDED -> R.string.account_status_suspended
        AccountStatus.DELETING -> R.string.account_status_deleting
    }

    private fun setupAccountPreferences() {
        findPreference<androidx.preference.Preference>("account")?.setOnPreferenceClickListener {
            startAccountFlow(AccountFlow.Entry.SignIn)
            true
        }
        findPreference<androidx.preference.Preference>("create_account")?.setOnPreferenceClickListener {
            startAccountFlow(AccountFlow.Entry.Register)
            true
        }
        findPreference<androidx.preference.Preference>("use_invite")?.setOnPreferenceClickListener {
            askForInvite()
            true
        }
        findPreference<androidx.preference.Preference>("friends")?.setOnPreferenceClickListener {
            startActivity(Intent(requireContext(), FriendsActivity::class.java))
            true
        }
        findPreference<androidx.preference.Preference>("sharing")?.setOnPreferenceClickListener {
            startActivity(Intent(requireContext(), SharingActivity::class.java))
            true
        }
        findPreference<androidx.preference.Preference>("feed_switches")?.setOnPreferenceClickListener {
            FeedSwitchesDialog.show(
                requireContext(),
                viewLifecycleOwner.lifecycleScope,
            )
            true
        }
        // Each key opens its mapped section, for example web_profile opens /#/settings/profile.
        WEB_SECTIONS.forEach { (key, section) ->
            findPreference<androidx.preference.Preference>(key)?.setOnPreferenceClickListener {
                openWeb("/#/settings/$section")
                true
            }
        }
        findPreference<androidx.preference.Preference>("terms")?.setOnPreferenceClickListener {
            openWeb("/terms")
            true
        }
        findPreference<androidx.preference.Preference>("privacy")?.setOnPreferenceClickListener {
            openWeb("/privacy")
            true
        }
        findPreference<androidx.preference.Preference>("sign_out")?.setOnPreferenceClickListener {
            confirmSignOut()
            true
        }
    }

    private fun startAccountFlow(entry: AccountFlow.Entry) {
        // The context is taken once before launching, so the failure toast inside the coroutine
        // does not call requireContext; a null error message shows as a question mark.
        val ctx = requireContext()
        lifecycleScope.launch {
            runCatching { AccountFlow.start(ctx, entry) }
                .onFailure { Toast.makeText(ctx, it.message ?: "?", Toast.LENGTH_LONG).show() }
        }
    }

    private fun openWeb(path: String) {
        val ctx = requireContext()
        // Unlike the account flow this runs synchronously on the main thread, with no coroutine.
        runCatching { AccountFlow.openWebPage(ctx, path) }
            .onFailure { Toast.makeText(ctx, it.message ?: "?", Toast.LENGTH_LONG).show() }
    }

    /** Asks for an invite link and, if it holds a token, checks it with the server. */
    private fun askForInvite() {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = getString(R.string.account_invite_hint)
            isSingleLine = true
        }
        // Converts 20 dp to pixels: at density 2.0, pad is 40, giving 40 px at the sides, 20 at
        // the top and 0 at the bottom.
        val pad = (resources.displayMetrics.density * 20).toInt()
        val wrap = FrameLayout(ctx).apply { setPadding(pad, pad / 2, pad, 0); addView(input) }
        MaterialAlertDialogBuilder(ctx)
            .setTitle(R.string.account_invite)
            .setView(wrap)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.account_invite_check) { _, _ ->
                val token = OAuth.inviteToken(input.text.toString())
                // A null token means the text was not an invite link, so the user gets a toast and
                // the dialog closes without any server call.
                if (token == null) {
                    Toast.makeText(ctx, R.string.account_invite_not_a_link, Toast.LENGTH_LONG).show()
                } else {
                    checkInvite(token)
                }
            }
            .show()
    }

    private fun checkInvite(token: String) {
        val ctx = requireContext()
        val baseUrl = ServerConfig.baseUrl(ctx)
        lifecycleScope.launch {
            runCatching { AccountFlow.invite(baseUrl, token) }
                .onSuccess { invite ->
                    if (!isAdded) return@onSuccess
                    // The dialog names the inviter and, on confirmation, starts the account flow
                    // with the same token that was just checked.
                    MaterialAlertDialogBuilder(ctx)
                        .setTitle(getString(R.string.account_invite_from, invite.inviter.shownName))
                        .setMessage(R.string.account_invite_from_message)
                        .setNegativeButton(android.R.string.cancel, null)
                        .setPositiveButton(R.string.account_invite_go) { _, _ ->
                            startAccountFlow(AccountFlow.Entry.Invite(token))
                        }
                        .show()
                }
                .onFailure { Toast.makeText(ctx, it.message ?: "?", Toast.LENGTH_LONG).show() }
        }
    }

    private fun confirmSignOut() {
        val ctx = requireContext()
        // Sign-out is refused while recording is on; the toast explains this and no dialog opens.
        if (PreferenceHelper.isTrackingEnabled(ctx)) {
            Toast.makeText(ctx, R.string.account_sign_out_stop_recording, Toast.LENGTH_LONG).show()
            return
        }
        lifecycleScope.launch {
            // If unsent is positive, for example 12, the confirmation message includes that count;
            // otherwise the plain wording is used.
            val unsent = AccountFlow.unsentPoints(ctx)
            if (!isAdded) return@launch
            MaterialAlertDialogBuilder(ctx)
                .setTitle(R.string.account_sign_out_confirm_title)
                .setMessage(
                    if (unsent > 0) getString(R.string.account_sign_out_confirm_unsent, unsent)
                    else getString(R.string.account_sign_out_confirm)
                )
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(R.string.account_sign_out) { _, _ -> signOut() }
                .show()
        }
    }

    private fun signOut() {
        // The application context outlives this fragment, and the coroutine and the restart may
        // run after the screen is gone.
        val ctx = requireContext().applicationContext
        lifecycleScope.launch {
            // Restart runs only after signOut returns normally; any exception skips it and shows a
            // toast.
            runCatching { AccountFlow.signOut(ctx) }
                .onSuccess { AccountFlow.restart(ctx) }
                .onFailure { Toast.makeText(ctx, it.message ?: "?", Toast.LENGTH_LONG).show() }
        }
    }

    private fun setupServerPreferences() {
        val ctx = requireContext()

        // The summary only tells whether a token is set, never the token itself.
        findPreference<EditTextPreference>("api_token")?.apply {
            summary = getString(
                if (ServerConfig.token(ctx) != null) R.string.pref_api_token_summary_set
                else R.string.pref_api_token_summary_unset
            )
            // The token is saved through ServerConfig, and the summary is recomputed from what
            // ServerConfig then reports, not from newValue.
            setOnPreferenceChangeListener { pref, newValue ->
                ServerConfig.setToken(ctx, newValue as String)
                pref.summary = getString(
                    if (ServerConfig.token(ctx) != null) R.string.pref_api_token_summary_set
                    else R.string.pref_api_token_summary_unset
                )
                // Returning false stops the preference from persisting the value itself, so
                // ServerConfig is the only place the token is stored.
                false
            }
        }

        findPreference<androidx.preference.Preference>("test_connection")?.setOnPreferenceClickListener {
            // Without a configured server the toast is shown and no request is made; true still
            // marks the click as handled.
            if (!ServerConfig.isConfigured(ctx)) {
                Toast.makeText(ctx, R.string.test_connection_unconfigured, Toast.LENGTH_LONG).show()
                return@setOnPreferenceClickListener true
            }
            lifecycleScope.launch {
                try {
                    // The network call runs on the IO dispatcher; its result is passed to
                    // ServerConfig.identify before the username appears in the success toast.
                    val me = withContext(Dispatchers.IO) { ApiClient.get(ctx).me() }
                    ServerConfig.identify(ctx, me)
                    Toast.makeText(ctx, getString(R.string.test_connection_ok, me.username), Toast.LENGTH_LONG).show()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(ctx, getString(R.string.test_connection_failed, e.message ?: "?"), Toast.LENGTH_LONG).show()
                }
            }
            true
        }

        findPreference<androidx.preference.Preference>("sync_routes")?.setOnPreferenceClickListener {
            if (!ServerConfig.isConfigured(ctx)) {
                Toast.makeText(ctx, R.string.test_connection_unconfigured, Toast.LENGTH_LONG).show()
                return@setOnPreferenceClickListener true
            }
            // The cast requires the application class to be DorvoroApplication, which supplies the
            // route repository and the database.
            val app = ctx.applicationContext as DorvoroApplication
            lifecycleScope.launch {
                try {
                    // Refresh and count run together on IO, so the number shown is the total of
                    // cached routes after the refresh, not only the ones just fetched.
                    val count = withContext(Dispatchers.IO) {
                        app.routeRepository.refresh(ctx)
                        app.database.routeCacheDao().count()
                    }
                    Toast.makeText(ctx, getString(R.string.sync_routes_done, count), Toast.LENGTH_LONG).show()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Toast.makeText(ctx, getString(R.string.sync_routes_failed, e.message ?: "?"), Toast.LENGTH_LONG).show()
                }
            }
            true
        }
    }

    /**
     * WEB_SECTIONS uses linkedMapOf, which keeps insertion order when the map is iterated for
     * listeners and visibility.
     */
    companion object {
        // Shown only while signed in.
        private val SIGNED_IN_ONLY = listOf(
            "category_sharing",
            "category_feed",
            "category_web",
            "friends", "sharing", "feed_switches",
            "check_updates",
            "auto_update",
        )

        /** Preference keys mapped to their section under /#/settings on the web client. */
        internal val WEB_SECTIONS = linkedMapOf(
            "web_notifications" to "notifications",
            "web_profile" to "profile",
            "web_security" to "security",
            "web_connections" to "connections",
            "web_tokens" to "tokens",
            "manage_account" to "data",
        )
    }
}
