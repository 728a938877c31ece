package com.dorvoro.app.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.dorvoro.app.MainActivity
import com.dorvoro.app.R
import com.dorvoro.app.account.AccountFlow
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.DorvoroApi
import com.dorvoro.app.data.AvatarUpload
import com.dorvoro.app.data.StatsPeriod
import com.dorvoro.app.data.StatsRepository
import com.dorvoro.app.data.StatsResult
import com.dorvoro.app.databinding.FragmentProfileBinding
import com.dorvoro.app.databinding.ItemProfileRowBinding
import com.dorvoro.app.databinding.ItemStatTileBinding
import com.dorvoro.app.util.OwnerBadge
import java.time.ZoneId
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Profile tab: you, your friends, and your stats.
 *
 * It shows the signed-in identity, the lifetime totals, and links out to
 * Friends, Sharing, Stats and Settings.
 */
class ProfileFragment : Fragment() {

    /**
     * Only valid between onCreateView and onDestroyView. The getter throws outside that window, so
     * code that resumes after a suspension checks _binding first.
     */
    private var _binding: FragmentProfileBinding? = null
    private val binding get() = checkNotNull(_binding)

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?,
    ): View {
        _binding = FragmentProfileBinding.inflate(inflater, container, false)
        return binding.root
    }

    // The signed-in user and friend count, kept as we learn them so the header
    // can refresh in place as each call lands — a slow or failing call then
    // leaves what it had rather than blanking the header.
    private var username: String? = null
    private var avatarUrl: String? = null
    private var friendCount: Int? = null
    private var requestCount: Int? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The hub entries, each a shared row pointing where its summary promised.
        binding.profileFriends.row(
            R.drawable.ic_visibility_friends,
            R.string.friends_title, getString(R.string.friends_pref_summary),
        ) { startActivity(Intent(requireContext(), FriendsActivity::class.java)) }

        binding.profileSharing.row(
            R.drawable.ic_shield,
            R.string.sharing_title, getString(R.string.sharing_pref_summary),
        ) { startActivity(Intent(requireContext(), SharingActivity::class.java)) }

        // Choosing the Stats row opens the Stats tab.
        binding.profileStatsRow.row(
            R.drawable.ic_nav_stats,
            R.string.nav_stats, getString(R.string.profile_stats_summary),
        ) { (activity as? MainActivity)?.showStats() }

        // Choosing Settings opens the settings screen.
        binding.profileSettings.row(
            R.drawable.ic_nav_settings,
            R.string.settings, getString(R.string.profile_settings_summary),
        ) { (activity as? MainActivity)?.showSettings() }

        binding.profileSignIn.setOnClickListener { signIn() }

        // Your own picture: tapping it opens the editor, and the pencil says so
        // for the users who never think to tap a picture.
        binding.profileInitial.setOnClickListener { editPicture() }
        binding.profileEditPicture.setOnClickListener { editPicture() }

        // The totals start as placeholders and fill in as each call lands; a
        // slow or failing call keeps what it had rather than blanking the grid.
        showTotals(null)

        // Re-render whenever the signed-in identity changes (sign in/out, the
        // username loading in). repeatOnLifecycle collects only while started
        // and re-collects each time the view starts again.
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                ServerConfig.session(requireContext())
                    .collect { s -> render(s) }
            }
        }
    }

    /** Wire one shared row — icon, title, summary, and its tap target. */
    private fun ItemProfileRowBinding.row(
        iconRes: Int, titleRes: Int, summary: String, onClick: () -> Unit,
    ) {
        rowIcon.setImageResource(iconRes)
        rowTitle.setText(titleRes)
        rowSummary.text = summary
        root.setOnClickListener { onClick() }
    }

    fun render(session: ServerConfig.Session) {
        val signedIn = session is ServerConfig.Session.SignedIn
        binding.profileHeader.isVisible = signedIn
        binding.profileSignIn.isVisible = !signedIn
        // Lifetime stats and the Friends/Sharing links only make sense with a
        // signed-in account — the stats read the server's logs, and every link
        // behind them is an account feature.
        binding.profileStatsHeader.isVisible = signedIn
        binding.profileStats.isVisible = signedIn
        binding.profileFriends.root.isVisible = signedIn
        binding.profileSharing.root.isVisible = signedIn
        binding.profileStatsRow.root.isVisible = signedIn
        // The signed-out state stops here and leaves the header fields as they were. They are
        // hidden anyway.
        if (!signedIn) {
            // "Sign in again" follows an expiry rather than a choice, so plain
            // sign-out reads as the invitation it is.
            val ended = session as? ServerConfig.Session.Ended
            binding.profileSignInTitle.setText(
                if (ended != null) R.string.account_sign_in_again else R.string.account_sign_in
            )
            binding.profileSignInSummary.text = if (ended != null) {
                getString(
                    R.string.account_session_ended,
                    ended.username?.let { getString(R.string.account_session_ended_as, it) }
                        .orEmpty(),
                )
            } else {
                getString(R.string.account_sign_in_summary)
            }
            return
        }
        // A different account starts from nothing rather than the last one's picture and counts.
        if (session.username != username) {
            avatarUrl = null
            friendCount = null
            requestCount = null
            binding.profileFriends.rowSummary.text = getString(R.string.friends_pref_summary)
        }
        username = session.username
        // Draw the username right away; load's profile fetch fills in the
        // display name once it lands.
        showName(session.username, null, avatarUrl)
        // Runs on every signed-in emission, each time launching the profile, friends, requests and
        // totals fetches.
        load(session.username)
    }

    /** The header — name, handle and initial badge. A null or blank
     * [displayName] falls back to the username, so each caller needs to know
     * nothing of the precedence.
     *
     * [avatarUrl] is the server's picture for the user; null leaves the
     * badge showing the initial.
     */
    fun showName(username: String?, displayName: String?, avatarUrl: String?) {
        // A blank display name counts as absent, so the username shows instead.
        val shown = displayName?.takeIf { it.isNotBlank() } ?: username
        AvatarBadge.bind(
            binding.profileInitial,
            shown?.let { OwnerBadge.initial(it) } ?: "?",
            avatarUrl,
            viewLifecycleOwner.lifecycleScope,
        )
        // With no name at all the header reads as a generic signed-in label, and the badge shows
        // "?".
        binding.profileName.text = shown ?: getString(R.string.account_signed_in)

        val friends = friendCount?.let {
            resources.getQuantityString(R.plurals.profile_friends, it, it)
        }
        // The header reads as the combined template when both are known, the handle or the count
        // alone otherwise, and blank when neither is known.
        binding.profileMeta.text = when {
            username != null && friends != null ->
                getString(R.string.profile_meta, username, friends)
            username != null -> "@$username"
            friends != null -> friends
            else -> ""
        }
        // An empty meta line is hidden rather than leaving a blank gap.
        binding.profileMeta.isVisible = binding.profileMeta.text.isNotEmpty()
    }

    /** Your picture, editable in place: choose a new one or — once one
     *  exists — take the custom one down. */
    private fun editPicture() {
        // With no picture there is nothing to remove, so skip the menu and go straight to the
        // picker.
        if (avatarUrl == null) {
            choosePicture()
            return
        }
        MaterialAlertDialogBuilder(requireContext())
            .setTitle(R.string.avatar_title)
            .setItems(
                arrayOf(getString(R.string.avatar_choose), getString(R.string.avatar_remove)),
            ) { _, which ->
                if (which == 0) choosePicture() else confirmRemove()
            }
            .show()
    }

    /** Open the system picker — no READ_MEDIA_IMAGES permission, no prompt —
     *  and crop what it returns. */
    private fun choosePicture() {
        pickPicture.launch(PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly))
    }

    private fun confirmRemove() {
        MaterialAlertDialogBuilder(requireContext())
            .setMessage(R.string.avatar_remove_confirm)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(R.string.avatar_remove) { _, _ ->
                viewLifecycleOwner.lifecycleScope.launch {
                    // Passes the application context, which outlives this fragment and its
                    // activity.
                    val outcome = AvatarUpload.remove(requireContext().applicationContext)
                    // The removal suspends, so the view may have been destroyed by the time it
                    // returns. Touching binding then would throw.
                    if (_binding == null) return@launch
                    // A null message marks success. Anything else is shown to the user and the
                    // picture state is left alone.
                    val problem = AvatarActivity.message(requireContext(), outcome)
                    if (problem != null) {
                        Toast.makeText(requireContext(), problem, Toast.LENGTH_LONG).show()
                    } else {
                        // Clear the picture first. If the reload's profile fetch then fails, the
                        // badge still drops back to the initial.
                        avatarUrl = null
                        load(username)
                    }
                }
            }
            .show()
    }

    /** Hand what the picker returned to the crop screen. */
    private val pickPicture = registerForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri ->
        if (uri != null) cropPicture.launch(AvatarActivity.intent(requireContext(), uri))
    }

    /** Reload the profile once the crop screen reports success; a cancel
     *  says nothing. */
    private val cropPicture = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK && _binding != null) {
            // Re-read the profile so the new picture shows.
            load(username)
        }
    }

    fun load(username: String?) {
        // Taken before launching, because the totals coroutine uses ctx after suspending, when
        // requireContext could throw.
        val ctx = requireContext()
        val social = ApiClient.social(ctx)
        // Each call updates its header in place as it lands; a failure leaves
        // what it had, so a fetch can never blank the block and nothing throws.
        val scope = viewLifecycleOwner.lifecycleScope
        scope.launch {
            // No username means no profile call. The header then falls back to the Session's name
            // alone.
            val profile = username?.let { quietly { social.profile(it) } }
            // A failed fetch yields null, so the last known count survives instead of being wiped.
            friendCount = quietly { social.friends().size } ?: friendCount
            // Both fetches above suspend. Bail out if the view went away meanwhile, but only after
            // the fields are updated.
            if (_binding == null) return@launch
            // avatarUrl changes only when the profile actually arrived. A failed fetch keeps the
            // previous picture.
            if (profile != null) avatarUrl = profile.avatarUrl
            // The hub profile names us too: render its display name over the
            // username the incoming Session gave us.
            showName(username, profile?.displayName, avatarUrl)
            showFriendsSummary()
        }
        scope.launch {
            requestCount = quietly { social.requests().received.size } ?: requestCount
            if (_binding == null) return@launch
            showFriendsSummary()
        }
        // The totals come from the server, so they appear wherever the
        // signed-in account is; when the call fails the grid keeps what it had.
        scope.launch {
            // On failure the grid is left untouched, keeping whatever an earlier call or the
            // placeholders put there.
            val totals = quietly { allTime(ApiClient.get(ctx)) } ?: return@launch
            if (_binding != null) showTotals(totals)
        }
    }

    /** Keep the rows' summary lines in step with where the counts stand. */
    fun showFriendsSummary() {
        // Until a friend count is known, the row keeps the static summary set in onViewCreated.
        val friends = friendCount ?: return
        val parts = mutableListOf(resources.getQuantityString(R.plurals.profile_friends, friends, friends))
        // Zero received requests adds nothing. For example, 3 friends and 2 requests give the two
        // plural strings joined by " · ".
        requestCount?.takeIf { it > 0 }?.let {
            parts.add(resources.getQuantityString(R.plurals.profile_requests, it, it))
        }
        binding.profileFriends.rowSummary.text = parts.joinToString(" · ")
    }

    /** The lifetime totals from the server's full log — the whole point is the
     *  all-time figure, not this month's. Null when the stats are unavailable. */
    private suspend fun allTime(api: DorvoroApi): Totals? {
        val report = StatsRepository.fetch(api, StatsPeriod.ALL, 0, ZoneId.systemDefault())
        // Any result other than a Report, or a report without totals, maps to null.
        return (report as? StatsResult.Report)?.report?.totals?.let {
            // The grid's time figure is the moving hours.
            Totals(it.count, it.distanceKm, it.movingH, it.climbM)
        }
    }

    /** Fill the stat grid; a null [totals] leaves every figure as the unknown placeholder. */
    private fun showTotals(totals: Totals?) {
        val unknown = getString(R.string.profile_tile_unknown)
        val tiles = listOf(
            R.string.profile_tile_activities to (totals?.count?.toString() ?: unknown),
            R.string.profile_tile_distance to figure(unknown, totals?.distanceKm, R.string.profile_tile_km),
            R.string.profile_tile_time to figure(unknown, totals?.hours, R.string.profile_tile_hours),
            R.string.profile_tile_climb to figure(unknown, totals?.climbM, R.string.profile_tile_metres),
        )
        // showTotals runs once at start and again on every successful load. Clearing first stops
        // tiles from piling up.
        binding.profileStats.removeAllViews()
        tiles.forEachIndexed { i, (label, value) ->
            val tile = ItemStatTileBinding.inflate(layoutInflater, binding.profileStats, false)
            tile.statLabel.setText(label)
            tile.statValue.text = value
            // The last tile drops its end margin so the grid ends flush. The cast relies on the
            // inflated root carrying the parent's margin params.
            if (i == tiles.lastIndex) {
                (tile.root.layoutParams as ViewGroup.MarginLayoutParams).marginEnd = 0
            }
            binding.profileStats.addView(tile.root)
        }
    }

    /**
     * "%.0f" rounds to a whole number in the device locale, so 12.6 km shows as 13. A null value
     * shows the placeholder.
     */
    private fun figure(unknown: String, value: Double?, template: Int): String =
        value?.let { getString(template, "%.0f".format(Locale.getDefault(), it)) } ?: unknown

    private fun signIn() {
        val ctx = requireContext()
        // This uses the fragment's scope rather than the view's, so the flow isn't cancelled when
        // the view is destroyed. ctx is captured while the fragment is attached.
        lifecycleScope.launch { AccountFlow.signInOrExplain(ctx) }
    }

    /** Run [block] off the main thread, mapping any failure to null — the one
     *  place the fragment decides a failed call degrades silently. */
    private suspend fun <T> quietly(block: suspend () -> T): T? = try {
        withContext(Dispatchers.IO) { block() }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        null
    }

    override fun onDestroyView() {
        // Cleared before super so nothing touches the outgoing views.
        _binding = null
        super.onDestroyView()
    }

    /** All-time totals pulled from the server, fed into the stat grid. */
    private data class Totals(val count: Int, val distanceKm: Double, val hours: Double, val climbM: Double)
}
