/*
 * Shows a four-tab social screen (friends, requests, notifications, find) over one row list, and
 * carries out friend, invite and block actions from it. Every tab load goes through show(), which
 * cancels the pending load and search jobs and starts fill(), which runs a row builder inside
 * social() and then shows the rows, the tab's empty text, or the failure with Retry. Row buttons
 * and profile buttons lead to run() or relate(), and on success those call done(), which toasts
 * and reloads the current tab through show(). friendRows() fills friendsSince, and showProfile()
 * reads it, so the "friends since" line appears only after the friends list has loaded at least
 * once.
 */
package com.dorvoro.app.ui

import android.content.Intent
import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.button.MaterialButton
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.tabs.TabLayout
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.InviteBody
import com.dorvoro.app.api.MarkReadBody
import com.dorvoro.app.api.NotificationDto
import com.dorvoro.app.api.NotificationKinds
import com.dorvoro.app.api.OAuth
import com.dorvoro.app.api.ProfileDto
import com.dorvoro.app.api.Relation
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.SharedCountsDto
import com.dorvoro.app.api.SocialApi
import com.dorvoro.app.api.UsernameBody
import com.dorvoro.app.data.AppNotifications
import com.dorvoro.app.data.SocialFailure
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.ActivityFriendsBinding
import com.dorvoro.app.databinding.DialogFriendProfileBinding
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.ItemRouting
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Friends, requests, notifications and finding people, one tab each, over one list of
 * [FriendRow]s. A row opens the person's profile; its buttons accept, decline, cancel, add or
 * unblock; invites are shared, redeemed and revoked from here.
 */
class FriendsActivity : AppCompatActivity() {

    private lateinit var binding: ActivityFriendsBinding
    private lateinit var adapter: FriendRowAdapter
    /**
     * Index of the tab on screen, set by show() and saved across recreation; search() does nothing
     * unless it is TAB_FIND.
     */
    private var tab = TAB_FRIENDS
    /**
     * The running tab load, cancelled by each show() so a slow earlier load cannot write its rows
     * over a newer tab's.
     */
    private var loading: Job? = null
    /**
     * The pending search, cancelled by show() and by each new search(), so only the latest term
     * reaches the server.
     */
    private var searching: Job? = null

    /** When each friend became one, from the last friends list, for the profile's meta line. */
    private val friendsSince = mutableMapOf<String, String>()

    /** The social API; throws [ApiClient.NotConfiguredException] when signed out, which [social] reports. */
    internal val api: SocialApi get() = ApiClient.social(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityFriendsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        title = getString(R.string.friends_title)

        // Row taps open the profile, row buttons go to act(), and an invite row's revoke goes to
        // confirmRevoke(); the adapter also gets the activity's scope.
        adapter = FriendRowAdapter(lifecycleScope, ::openProfile, ::act, ::confirmRevoke)
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = adapter

        // Saved state wins over the launch extra, so recreation keeps the tab the user was on;
        // neither source is range-checked, which is why both uses below coerce it.
        tab = savedInstanceState?.getInt(EXTRA_TAB) ?: intent.getIntExtra(EXTRA_TAB, TAB_FRIENDS)
        // Tabs are added unselected, and the chosen one is selected before the listener is
        // attached, so setup starts no load; the single first load is the show() call at the end
        // of onCreate.
        for (label in TAB_LABELS) binding.tabs.addTab(binding.tabs.newTab().setText(label), false)
        // An out-of-range value is clamped: 7 selects tab 3 (Find) and -1 selects tab 0 (Friends).
        binding.tabs.getTabAt(tab.coerceIn(0, TAB_LABELS.lastIndex))?.select()
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(selected: TabLayout.Tab) = show(selected.position)
            override fun onTabUnselected(unselected: TabLayout.Tab) = Unit
            // Tapping the tab already shown reloads it, in the same way as selecting it.
            override fun onTabReselected(reselected: TabLayout.Tab) = show(reselected.position)
        })

        binding.buttonRetry.setOnClickListener { show(tab) }
        binding.buttonShareInvite.setOnClickListener { shareInvite() }
        binding.buttonPasteInvite.setOnClickListener { pasteInvite() }
        // Typing searches once the user pauses; the search key searches at once.
        binding.searchInput.doAfterTextChanged { search(it?.toString().orEmpty(), pause = true) }
        // Returns true only for the search key, so other editor actions keep their default
        // handling.
        binding.searchInput.setOnEditorActionListener { view, action, _ ->
            (action == EditorInfo.IME_ACTION_SEARCH).also { if (it) search(view.text.toString(), pause = false) }
        }
        // Clamped the same way as the selection, and show() stores the clamped value back into
        // tab.
        show(tab.coerceIn(0, TAB_LABELS.lastIndex))
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt(EXTRA_TAB, tab)
    }

    /**
     * Up simply finishes this activity rather than building a parent task.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return true
    }

    /** Shows [which] tab, loading its rows afresh. */
    private fun show(which: Int) {
        tab = which
        // Both jobs are cancelled so that neither an earlier tab's load nor a search still waiting
        // out its pause can fill the list after the switch.
        loading?.cancel()
        searching?.cancel()
        binding.findPanel.isVisible = which == TAB_FIND
        // Find has no fixed list of its own; it reruns the search for whatever is in the box right
        // away, or shows the prompt when the box is blank.
        if (which == TAB_FIND) {
            search(binding.searchInput.text?.toString().orEmpty(), pause = false)
            return
        }
        // The empty-list wording is picked per tab; Friends also covers any other value.
        val empty = when (which) {
            TAB_REQUESTS -> R.string.friends_empty_requests
            TAB_NOTIFICATIONS -> R.string.friends_empty_notifications
            else -> R.string.friends_empty_friends
        }
        loading = lifecycleScope.launch {
            fill(empty) {
                when (which) {
                    TAB_REQUESTS -> showRequestRows()
                    TAB_NOTIFICATIONS -> showNotificationRows()
                    else -> showFriendRows()
                }
            }
        }
    }

    /** Loads rows into the list: progress while it runs, then the rows, [empty]'s words, or the failure with Retry. */
    private suspend fun fill(empty: Int, rows: suspend () -> List<FriendRow>) {
        // The list is cleared before loading, so the previous tab's rows do not linger under the
        // progress bar.
        binding.progress.isVisible = true
        binding.messageBlock.isVisible = false
        adapter.submit(emptyList())
        // social() turns a thrown failure, such as being signed out, into SocialResult.Failed
        // instead of letting it escape the coroutine.
        val result = social { rows() }
        binding.progress.isVisible = false
        when (result) {
            is SocialResult.Ok -> {
                adapter.submit(result.value)
                // An empty result shows the tab's empty wording with no Retry; only a failure
                // offers Retry.
                if (result.value.isEmpty()) message(getString(empty), retry = false)
            }
            is SocialResult.Failed -> message(failureText(result.failure), retry = true)
        }
    }

    /**
     * The same block carries empty texts, the search prompt and failures; retry decides whether
     * its button shows.
     */
    private fun message(text: String, retry: Boolean) {
        binding.messageBlock.isVisible = true
        binding.messageText.text = text
        binding.buttonRetry.isVisible = retry
    }

    /** Finds people by [term]; a blank term prompts instead of searching. */
    private fun search(term: String, pause: Boolean) {
        // Text changes made while another tab is showing are ignored until Find is selected again.
        if (tab != TAB_FIND) return
        // While typing "ann" quickly, the jobs for "a" and "an" are cancelled during their pause,
        // so only "ann" is searched, 400 ms after the last key.
        searching?.cancel()
        val typed = term.trim()
        // A term of only spaces trims to empty and prompts instead of searching.
        if (typed.isEmpty()) {
            adapter.submit(emptyList())
            binding.progress.isVisible = false
            message(getString(R.string.friends_search_prompt), retry = false)
            return
        }
        searching = lifecycleScope.launch {
            // The pause runs inside the job, so cancelling the job during the pause drops the
            // search.
            if (pause) delay(SEARCH_PAUSE_MS)
            fill(R.string.friends_search_none) { runSearchResult(typed) }
        }
    }

    /** The display name, or the username when there is none. */
    internal fun orUsername(displayName: String?, username: String): String =
        displayName?.takeIf { it.isNotBlank() } ?: username

    /** Friends, then the people you blocked, then your open invites. */
    internal suspend fun friendRows(): List<FriendRow> {
        // The three calls run one after another; if any of them throws, the whole load fails, and
        // friendsSince keeps its earlier entries because it is cleared only after all three have
        // returned.
        val friends = api.friends()
        val blocks = api.blocks()
        val invites = api.invites()
        friendsSince.clear()
        // Friends without a since date get no entry, so their profile leaves out that part of the
        // meta line.
        friends.forEach { f -> f.since?.let { friendsSince[f.username] = it } }
        return buildList {
            friends.forEach { f ->
                add(FriendRow.Person(f.username, orUsername(f.displayName, f.username), "@${f.username}", avatarUrl = f.avatarUrl))
            }
            // Section headers appear only when their section has rows, and the same rule holds for
            // invites and for both request sections.
            if (blocks.isNotEmpty()) add(FriendRow.Header(getString(R.string.friends_header_blocked)))
            blocks.forEach { b ->
                add(
                    FriendRow.Person(
                        b.username, orUsername(b.displayName, b.username), "@${b.username}",
                        primary = RowAction.UNBLOCK, opensProfile = false, avatarUrl = b.avatarUrl,
                    ),
                )
            }
            if (invites.isNotEmpty()) add(FriendRow.Header(getString(R.string.friends_header_invites)))
            invites.forEach { i ->
                val uses = i.maxUses?.let { getString(R.string.friends_invite_row_uses, i.uses ?: 0, it) }
                    ?: getString(R.string.friends_invite_row_unlimited)
                val until = i.expiresAt?.let { getString(R.string.friends_invite_row_until, DateLabels.localDate(it)) }
                    ?: getString(R.string.friends_invite_row_no_expiry)
                add(FriendRow.Invite(i.id, getString(R.string.friends_invite_row), Figures.joinMeta(uses, until)))
            }
        }
    }

    /** Requests to you (accept or decline), then yours to others (cancel). */
    internal suspend fun requestRows(): List<FriendRow> {
        // One call returns both directions; received requests are listed before sent ones.
        val requests = api.requests()
        return buildList {
            if (requests.received.isNotEmpty()) add(FriendRow.Header(getString(R.string.friends_header_received)))
            requests.received.forEach { r ->
                add(
                    FriendRow.Person(
                        r.username, orUsername(r.displayName, r.username),
                        getString(if (r.viaInvite) R.string.friends_via_invite else R.string.friends_wants_to_be),
                        primary = RowAction.ACCEPT, secondary = RowAction.DECLINE, avatarUrl = r.avatarUrl,
                    ),
                )
            }
            if (requests.sent.isNotEmpty()) add(FriendRow.Header(getString(R.string.friends_header_sent)))
            requests.sent.forEach { r ->
                add(
                    FriendRow.Person(
                        r.username, orUsername(r.displayName, r.username), "@${r.username}",
                        primary = RowAction.CANCEL, avatarUrl = r.avatarUrl,
                    ),
                )
            }
        }
    }

    /**
     * Your notifications, the unread ones bold. Having been shown, the unread ones are marked
     * read and the badge follows; a failure to mark them leaves the list as it is.
     */
    internal suspend fun notificationRows(): List<FriendRow> {
        val list = api.notifications()
        // The badge first takes the server's unread count for the fetched list, then the count
        // returned after marking.
        AppNotifications.setUnread(this, list.unread)
        // Null when not signed in; item routing then gets no username.
        val me = (ServerConfig.session(this).value as? ServerConfig.Session.SignedIn)?.username
        val rows = list.items.map { note ->
            val actor = note.actor?.shownName ?: getString(R.string.notification_someone)
            FriendRow.Note(
                title = noteText(note, actor),
                meta = note.createdAt?.let(DateLabels::localDate),
                initial = actor.take(1).uppercase(),
                unread = !note.read,
                onOpen = noteTarget(note, me),
                avatarUrl = note.actor?.avatarUrl,
            )
        }
        // Marking happens after the rows are built, so the notes just marked still show bold on
        // this screen.
        val unread = list.items.filter { !it.read }.map { it.id }
        if (unread.isNotEmpty()) {
            // The inner social() keeps a marking failure from failing the load; the rows are still
            // returned.
            val marked = social { api.markRead(MarkReadBody(unread)) }
            if (marked is SocialResult.Ok) AppNotifications.setUnread(this, marked.value.unread)
        }
        return rows
    }

    /** A notification's line, worded as its push twin is. */
    private fun noteText(note: NotificationDto, actor: String): String {
        val target = note.target
        val excerpt = target?.excerpt?.takeIf { it.isNotBlank() }
        // Without a target, or when aboutItem gives no wording for this kind, the line uses the
        // kind's plain template with only the actor.
        val about = target?.let { NotificationText.aboutItem(note.kind, excerpt != null) }
            ?: return getString(NotificationText.resFor(note.kind), actor)
        // A non-blank title is shown in quotes; otherwise a generic wording is used, and the
        // excerpt argument may be null.
        val title = target.title?.takeIf { it.isNotBlank() }?.let { "“$it”" }
            ?: getString(R.string.notification_your_item)
        return getString(about, actor, title, excerpt)
    }

    /** What tapping a notification opens: its item, or the Requests tab for a friend request. */
    private fun noteTarget(note: NotificationDto, me: String?): (() -> Unit)? {
        // A routable item takes precedence, so a friend-request note with a routable target opens
        // the item, not the Requests tab.
        val card = note.target?.let { ItemRouting.notification(it, me) }
        return when {
            card != null -> { { startActivity(RelatedCard.intent(this, card)) } }
            // Selecting the tab fires the tab listener, which reloads Requests through show().
            note.kind == NotificationKinds.FRIEND_REQUEST -> { { binding.tabs.getTabAt(TAB_REQUESTS)?.select() } }
            else -> null
        }
    }

    /** A row's button: the call it names, then its done message and the tab reloaded. */
    private fun act(person: FriendRow.Person, action: RowAction) {
        val u = person.username
        when (action) {
            // Each action maps to one API call and one done wording.
            RowAction.ACCEPT -> run(R.string.friends_done_friends) { api.accept(u) }
            RowAction.DECLINE -> run(R.string.friends_done_declined) { api.decline(u) }
            RowAction.CANCEL -> run(R.string.friends_done_cancelled) { api.cancel(u) }
            RowAction.UNBLOCK -> run(R.string.friends_done_unblocked) { api.unblock(u) }
            // Adding goes through relate() because the reply can mean the two are already friends.
            RowAction.ADD -> add(u)
        }
    }

    private fun add(username: String) = relate { api.sendRequest(UsernameBody(username)).status }

    /** Sends a request or an invite through [call], which answers the new relation, and tells whether it made friends or only asked. */
    private fun relate(call: suspend () -> String) {
        // The done wording depends on the relation the server returns, so no fixed text can be
        // passed in.
        lifecycleScope.launch {
            when (val result = social(call)) {
                // A request to someone who had asked us first makes us friends at once.
                is SocialResult.Ok -> done(
                    if (result.value == Relation.FRIENDS) R.string.friends_done_friends
                    else R.string.friends_done_requested,
                )
                is SocialResult.Failed -> toast(failureText(result.failure))
            }
        }
    }

    /** Runs [call]; says [doneText] and reloads the tab when it went through, the failure when not. */
    private fun run(doneText: Int, call: suspend () -> Unit) {
        // Success toasts doneText and reloads; failure only toasts, so the list stays as it was.
        lifecycleScope.launch {
            when (val result = social { call() }) {
                is SocialResult.Ok -> done(doneText)
                is SocialResult.Failed -> toast(failureText(result.failure))
            }
        }
    }

    private fun done(text: Int) {
        toast(getString(text))
        // Reloads whatever tab is shown now, which may differ from the tab that started the action
        // if the user switched while it ran.
        show(tab)
    }

    private fun confirmRevoke(invite: FriendRow.Invite) {
        // The revoke happens only after confirmation, and the invites list then reloads through
        // run().
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.friends_confirm_revoke_title)
            .setMessage(R.string.friends_confirm_revoke)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.friends_action_revoke) { _, _ ->
                run(R.string.friends_done_revoked) { api.revokeInvite(invite.id) }
            }
            .show()
    }

    /** Mints a one-use invite and hands its link to the share sheet. */
    private fun shareInvite() {
        // The button stays disabled while the invite is requested, so a second tap cannot request
        // another; it is enabled again whatever the outcome.
        binding.buttonShareInvite.isEnabled = false
        lifecycleScope.launch {
            val result = social { shareInviteResult() }
            binding.buttonShareInvite.isEnabled = true
            when (result) {
                is SocialResult.Ok -> {
                    val url = result.value.url
                    // An invite with a blank link produces a toast and no share sheet.
                    if (url.isBlank()) {
                        toast(getString(R.string.friends_invite_share_no_url))
                        return@launch
                    }
                    // The link is wrapped in the share wording as plain text and offered through a
                    // chooser.
                    val send = Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, InviteShare.text(url))
                    startActivity(Intent.createChooser(send, getString(R.string.friends_invite_share_chooser)))
                }
                is SocialResult.Failed -> toast(failureText(result.failure))
            }
        }
    }

    /** Asks for an invite link (or its bare code) a friend sent, and redeems it. */
    private fun pasteInvite() {
        val input = EditText(this).apply {
            setHint(R.string.friends_invite_row)
            isSingleLine = true
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.friends_invite_paste)
            .setView(input)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.friends_invite_go) { _, _ -> redeem(input.text.toString()) }
            .show()
    }

    private fun redeem(text: String) {
        // Text from which no token can be read gets a toast, and no call is made.
        val token = OAuth.inviteToken(text) ?: run {
            toast(getString(R.string.friends_error_invite_invalid))
            return
        }
        // Redeeming can leave the two as friends or only as requested, and relate() words the
        // toast to match.
        relate { api.redeemInvite(InviteBody(token)).status }
    }

    /** Opens a person's profile: who they are, what they share with you, and what you can do. */
    private fun openProfile(person: FriendRow.Person) {
        lifecycleScope.launch {
            // The profile is fetched fresh on every tap; a failure only toasts.
            when (val result = social { api.profile(person.username) }) {
                is SocialResult.Ok -> showProfile(result.value)
                is SocialResult.Failed -> toast(failureText(result.failure))
            }
        }
    }

    private fun showProfile(profile: ProfileDto) {
        val name = orUsername(profile.displayName, profile.username)
        val view = DialogFriendProfileBinding.inflate(layoutInflater)
        view.profileHandle.text = "@${profile.username}"
        val counts = profile.shared
        // The meta line has at most two parts: "friends since", when friendRows() stored a date
        // for this username, and the shared summary; null counts leave that part out, and a total
        // of 0 gives the "shares none" wording.
        view.profileMeta.text = Figures.joinMeta(
            friendsSince[profile.username]?.let { getString(R.string.friends_profile_friends_since, DateLabels.localDate(it)) },
            if (counts == null) null
            else if (counts.total == 0) getString(R.string.friends_profile_shares_none)
            else getString(R.string.friends_profile_shares, sharedSummary(counts)),
        )
        // Hidden when neither part produced text.
        view.profileMeta.isVisible = view.profileMeta.text.isNotEmpty()
        view.profileBio.text = profile.bio
        view.profileBio.isVisible = !profile.bio.isNullOrBlank()
        // The dialog is created before the buttons are wired, so their click handlers can dismiss
        // it.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(name)
            .setView(view.root)
            .setPositiveButton(R.string.friends_close, null)
            .create()
        // The shared button shows only when some count is above zero; the empty fallback below
        // only satisfies the nullable type.
        view.profileShared.isVisible = counts != null && counts.total > 0
        view.profileShared.setOnClickListener {
            dialog.dismiss()
            startActivity(SharedContentActivity.intent(this, profile.username, name, counts ?: SharedCountsDto()))
        }
        // One outlined button for each action the current relation allows, each of which closes
        // the profile first.
        ProfileAction.forRelation(profile.relation).forEach { action ->
            view.profileActions.addView(
                MaterialButton(this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle).apply {
                    setText(action.label)
                    setOnClickListener {
                        dialog.dismiss()
                        // Actions flagged as needing confirmation go through confirm(); all others
                        // run at once.
                        if (action.needsConfirmation) confirm(action, profile.username) else perform(action, profile.username)
                    }
                },
            )
        }
        dialog.show()
    }

    /** "3 activities · 1 route · places (2)": the kinds shared, each with its count. */
    private fun sharedSummary(counts: SharedCountsDto): String = Figures.joinMeta(
        *listOf(
            counts.activities to { n: Int -> resources.getQuantityString(R.plurals.activities_count, n, n) },
            counts.routes to { n: Int -> resources.getQuantityString(R.plurals.routes_count, n, n) },
            counts.pois to { n: Int -> getString(R.string.related_group, getString(R.string.shared_tab_places).lowercase(), n) },
            counts.photos to { n: Int -> getString(R.string.related_group, getString(R.string.shared_tab_photos).lowercase(), n) },
        ).map { (n, wording) -> if (n > 0) wording(n) else null }.toTypedArray(),
    )

    private fun confirm(action: ProfileAction, username: String) {
        // BLOCK gets the block wording; every other flagged action gets the unfriend wording.
        val (title, message) = when (action) {
            ProfileAction.BLOCK -> R.string.friends_confirm_block_title to R.string.friends_confirm_block
            else -> R.string.friends_confirm_unfriend_title to R.string.friends_confirm_unfriend
        }
        MaterialAlertDialogBuilder(this)
            .setTitle(title)
            .setMessage(message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(action.label) { _, _ -> perform(action, username) }
            .show()
    }

    /**
     * Matches act() for the shared actions and adds unfriend and block; ADD goes through relate()
     * for the same reason as a row's add.
     */
    private fun perform(action: ProfileAction, u: String) = when (action) {
        ProfileAction.ADD -> add(u)
        ProfileAction.ACCEPT -> run(R.string.friends_done_friends) { api.accept(u) }
        ProfileAction.DECLINE -> run(R.string.friends_done_declined) { api.decline(u) }
        ProfileAction.CANCEL -> run(R.string.friends_done_cancelled) { api.cancel(u) }
        ProfileAction.UNFRIEND -> run(R.string.friends_done_unfriended) { api.unfriend(u) }
        ProfileAction.BLOCK -> run(R.string.friends_done_blocked) { api.block(UsernameBody(u)) }
    }

    /** The server's own words where it gave some for the user, else ours for the kind of failure. */
    private fun failureText(failure: SocialFailure): String =
        if (FailureText.usesServerMessage(failure)) failure.message.orEmpty()
        else getString(FailureText.resFor(failure))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    /**
     * The TAB_ values are tab positions and indexes into TAB_LABELS, so the two must keep the same
     * order.
     */
    companion object {
        /** The Intent extra naming the tab to open on, one of the TAB_ values. */
        const val EXTRA_TAB = "tab"
        const val TAB_FRIENDS = 0
        const val TAB_REQUESTS = 1
        const val TAB_NOTIFICATIONS = 2
        const val TAB_FIND = 3

        /** Tab labels in TAB_ order. */
        private val TAB_LABELS = listOf(
            R.string.friends_tab_friends,
            R.string.friends_tab_requests,
            R.string.friends_tab_notifications,
            R.string.friends_tab_find,
        )

        // How long the user must stop typing before a search runs.
        private const val SEARCH_PAUSE_MS = 400L
    }
}
