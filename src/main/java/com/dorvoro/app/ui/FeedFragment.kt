/*
 * Runs the Feed tab. A FeedPager is kept across views and fetches pages through the social API.
 * onViewCreated wires it to a fresh FeedAdapter, the scroll listener, the buttons and two flows.
 * refresh and loadMore share the single loading job, so at most one page load is tracked at a
 * time, and each result is dropped once _binding is null. The inner Actions class answers what the
 * cards ask for: opening items, kudos, comments, map previews and photos. onResume copies kudos
 * changed on other screens into the pager's entries.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.R
import com.dorvoro.app.account.AccountFlow
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.CommentCountDto
import com.dorvoro.app.api.FeedBundleItemDto
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.FeedKind
import com.dorvoro.app.api.KudosSegment
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.api.SharedPoiDto
import com.dorvoro.app.data.AppNotifications
import com.dorvoro.app.data.FailureKind
import com.dorvoro.app.data.FeedMaps
import com.dorvoro.app.data.FeedPager
import com.dorvoro.app.data.KudosSync
import com.dorvoro.app.data.SharedContent
import com.dorvoro.app.data.SocialResult
import com.dorvoro.app.data.key
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.FragmentFeedBinding
import com.dorvoro.app.databinding.ItemFeedCardBinding
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.StaticMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Feed tab: what friends (and you) shared, newest first, paged as you scroll. Cards open
 * their item, take kudos and comments, and show photos and a map preview. Signed out, the tab
 * offers sign-in instead.
 */
class FeedFragment : Fragment() {

    private var _binding: FragmentFeedBinding? = null
    /** Only between onCreateView and onDestroyView; late work checks _binding first. */
    private val binding get() = _binding!!

    /** Kept with the fragment, so a tab that comes back shows the pages it had. */
    private var pager: FeedPager? = null
    /**
     * Built again for each view in onViewCreated, so onResume touches it only while _binding is
     * set.
     */
    private lateinit var adapter: FeedAdapter
    /**
     * The page load in flight, or null when idle; loadMore refuses to start while it is set, and
     * refresh cancels it before starting its own.
     */
    private var loading: Job? = null

    /** Whether the last load ran signed in; a change of session reloads. */
    private var loadedSignedIn: Boolean? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        _binding = FragmentFeedBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val app = requireContext().applicationContext
        // The fetch lambda captures the application context rather than the fragment, so the pager
        // can outlive this view and be reused by the next one.
        val feed = pager ?: FeedPager { cursor -> ApiClient.social(app).feed(cursor = cursor) }.also { pager = it }
        adapter = FeedAdapter(viewLifecycleOwner.lifecycleScope, Actions())
        binding.feedList.layoutManager = LinearLayoutManager(requireContext())
        binding.feedList.adapter = adapter
        // Shows at once whatever pages the kept pager already holds, replacing the adapter's list.
        adapter.submit(feed.entries, reset = true)
        binding.feedList.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(list: RecyclerView, dx: Int, dy: Int) {
                // Example: with 20 cards and MORE_AHEAD at 3, a downward scroll that shows
                // position 17 or later asks for more; repeated calls are dropped by loadMore's own
                // guard.
                val last = (list.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                // The next page is asked for a few cards before the end.
                if (dy > 0 && last >= adapter.itemCount - MORE_AHEAD) loadMore()
            }
        })

        // Retry always reloads from the first page.
        binding.feedRetry.setOnClickListener { refresh() }
        binding.feedSignIn.setOnClickListener {
            val ctx = requireContext()
            // The fragment's scope, not the view's: the browser hand-off outlives this view.
            lifecycleScope.launch { AccountFlow.signInOrExplain(ctx) }
        }
        // The dialog's callback reloads the feed once the switches were changed.
        binding.feedSwitches.setOnClickListener {
            FeedSwitchesDialog.show(requireContext(), viewLifecycleOwner.lifecycleScope) { refresh() }
        }
        binding.feedNotifications.setOnClickListener {
            startActivity(
                Intent(requireContext(), FriendsActivity::class.java)
                    .putExtra(FriendsActivity.EXTRA_TAB, FriendsActivity.TAB_NOTIFICATIONS),
            )
        }

        // A comment written or deleted in the sheet updates the card's count.
        childFragmentManager.setFragmentResultListener(CommentsSheet.RESULT, viewLifecycleOwner) { _, result ->
            val key = result.getString(CommentsSheet.RESULT_KEY) ?: return@setFragmentResultListener
            // The sheet's key picks the entry in the pager; its comment count is replaced by the
            // sheet's count and the changed list is shown.
            val count = result.getInt(CommentsSheet.RESULT_COUNT)
            adapter.submit(feed.update(key) { it.copy(comments = CommentCountDto(count)) })
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // A count of zero clears the text, so the badge shows no number.
                AppNotifications.unread(requireContext()).collect { count ->
                    binding.feedNotifications.text = if (count > 0) count.toString() else null
                }
            }
        }
        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // Because && binds tighter than ||, this reads as: session changed, or (no entries
                // and no load running). A first start has loadedSignedIn null and always
                // refreshes; a same-session start after a failed first load refreshes too.
                ServerConfig.session(requireContext()).collect { session ->
                    val signedIn = session is ServerConfig.Session.SignedIn
                    // The first start loads; later starts reload only when the session changed.
                    if (signedIn != loadedSignedIn || feed.entries.isEmpty() && loading == null) refresh()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Kudos given or taken on a detail screen meanwhile show on their cards.
        val feed = pager ?: return
        // Each (key, state) pair is written into the pager even without a view; the adapter is
        // redrawn only when the view exists.
        val changed = KudosSync.drain()
        if (changed.isEmpty()) return
        changed.forEach { (key, state) -> feed.update(key) { it.copy(kudos = state) } }
        if (_binding != null) adapter.submit(feed.entries)
    }

    override fun onDestroyView() {
        // A load still running for this view is cancelled and forgotten, so the next view's
        // refresh and loadMore are not blocked by it.
        loading?.cancel()
        loading = null
        _binding = null
        super.onDestroyView()
    }

    /** Loads the feed from its first page. */
    private fun refresh() {
        val feed = pager ?: return
        val ctx = requireContext()
        // Cancelled first, so an older refresh or page load cannot land after the new first page.
        loading?.cancel()
        val signedIn = ServerConfig.isConfigured(ctx)
        // Recorded before the sign-out branch, so loadMore refuses to page while signed out and
        // the session collector sees no change.
        loadedSignedIn = signedIn
        if (!signedIn) {
            showSignedOut()
            return
        }
        binding.feedSignIn.isVisible = false
        binding.feedMessageBlock.isVisible = false
        // Existing cards stay visible during a reload; the spinner appears only when there is
        // nothing to show.
        binding.feedProgress.isVisible = feed.entries.isEmpty()
        loading = viewLifecycleOwner.lifecycleScope.launch {
            val result = feed.refresh()
            // Cleared before the view check, so a page load can start again even when the view is
            // gone.
            loading = null
            if (_binding == null) return@launch
            binding.feedProgress.isVisible = false
            when (result) {
                is SocialResult.Ok -> {
                    adapter.submit(result.value, reset = true)
                    // An empty first page means nothing is shared, so no retry is offered.
                    if (result.value.isEmpty()) message(R.string.feed_empty, retry = false)
                }
                is SocialResult.Failed ->
                    if (result.failure.kind == FailureKind.SIGNED_OUT) showSignedOut()
                    else message(R.string.feed_load_failed, retry = true)
            }
        }
    }

    /** Appends the next page, unless one is loading or the last one is in. */
    private fun loadMore() {
        val feed = pager ?: return
        // loadedSignedIn must be exactly true; null (never loaded) also blocks paging.
        if (loading != null || !feed.hasMore || loadedSignedIn != true) return
        loading = viewLifecycleOwner.lifecycleScope.launch {
            val result = feed.loadMore()
            loading = null
            if (_binding == null) return@launch
            when (result) {
                is SocialResult.Ok -> adapter.submit(result.value)
                is SocialResult.Failed -> toast(R.string.feed_more_failed)
            }
        }
    }

    private fun showSignedOut() {
        binding.feedProgress.isVisible = false
        // Old cards are cleared so a signed-out tab shows none of the previous session's feed.
        adapter.submit(emptyList(), reset = true)
        message(R.string.feed_signed_out, retry = false)
        binding.feedSignIn.isVisible = true
    }

    private fun message(text: Int, retry: Boolean) {
        binding.feedMessageBlock.isVisible = true
        binding.feedMessage.setText(text)
        binding.feedRetry.isVisible = retry
        // message always hides sign-in; showSignedOut shows it again right after calling this.
        binding.feedSignIn.isVisible = false
    }

    private fun toast(text: Int) = Toast.makeText(requireContext(), text, Toast.LENGTH_LONG).show()

    /** What the cards ask of the screen. */
    private inner class Actions : FeedAdapter.Actions {
        override fun open(entry: FeedEntryDto) {
            val ctx = requireContext()
            when (entry.kind) {
                // A place opens only when an intent can be built for it, and a photo entry opens
                // the viewer with that single photo.
                FeedKind.POI -> PoiPageActivity.intent(ctx, entry)?.let(::startActivity)
                FeedKind.PHOTO -> entry.photo?.let { openPhoto(entry, listOf(it), it) }
                else -> ItemRouting.feed(entry)?.let { startActivity(RelatedCard.intent(ctx, it)) }
            }
        }

        override fun openBundleItem(entry: FeedEntryDto, item: FeedBundleItemDto) {
            val ctx = requireContext()
            // Route bundles open their route card directly; other bundle items run
            // OpenBundleItemAction in the view's scope.
            if (entry.bundle?.of == FeedKind.ROUTE) {
                startActivity(RelatedCard.intent(ctx, ItemRouting.feedBundleRoute(entry, item)))
            } else {
                viewLifecycleOwner.lifecycleScope.launch { OpenBundleItemAction(entry, item, this@FeedFragment, ctx)() }
            }
        }

        override fun toggleKudos(entry: FeedEntryDto, holder: ItemFeedCardBinding) {
            val current = entry.kudos ?: return
            val feed = pager ?: return
            val ctx = requireContext()
            val segment = if (entry.kind == FeedKind.ROUTE) KudosSegment.ROUTES else KudosSegment.ACTIVITIES
            viewLifecycleOwner.lifecycleScope.launch {
                // Two steps: getting the kudos API through social, then toggling from the card's
                // current state; if the first step fails, toggled stays null and the else branch
                // redraws and warns.
                val api = (social { ToggleKudosApiAction(ctx)() } as? SocialResult.Ok)?.value
                val toggled = api?.let {
                    SocialBar.toggle(it, holder.feedSocial.buttonKudos, entry.owner.username, segment, entry.id, current)
                }
                if (_binding == null) return@launch
                if (toggled is SocialResult.Ok) {
                    // update returns the pager's new list, which the adapter shows with the new
                    // kudos state.
                    adapter.submit(feed.update(entry.key) { it.copy(kudos = toggled.value) })
                } else {
                    // The card is drawn again from the unchanged entry.
                    adapter.submit(feed.entries)
                    toast(R.string.kudos_failed)
                }
            }
        }

        override fun openComments(entry: FeedEntryDto) {
            CommentsSheet.show(childFragmentManager, entry.owner.username, entry.id, entry.activity?.title, entry.key)
        }

        override fun cachedMap(entry: FeedEntryDto): Bitmap? = FeedMaps.cached(entry.key)

        /** Fetches the item's line, own or a friend's, and draws it over map tiles; null when either fails. */
        override suspend fun mapOf(entry: FeedEntryDto): Bitmap? {
            // A detached fragment has no context, so no map is drawn.
            val ctx = context?.applicationContext ?: return null
            // The track is fetched off the main thread, and any exception from it yields no map.
            val line = runCatching { withContext(Dispatchers.IO) { track(ctx, entry) } }.getOrNull() ?: return null
            // The activity's type wins, then the route's; with neither, the type is empty.
            val type = entry.activity?.type ?: entry.route?.type.orEmpty()
            return FeedMaps.render(ctx, entry.key, line, type, dashed = entry.kind == FeedKind.ROUTE)
        }

        private suspend fun track(ctx: Context, entry: FeedEntryDto): List<StaticMap.Point> {
            val owner = entry.owner.username
            return when (entry.kind) {
                // Own items come from the user's API and friends' items from the social API by
                // owner name; activity points with fewer than two values are dropped.
                FeedKind.ACTIVITY -> (
                    if (entry.own) ApiClient.get(ctx).activityTrack(entry.id).track
                    else ApiClient.social(ctx).sharedActivity(owner, entry.id).track
                    ).filter { it.size >= 2 }.map { StaticMap.Point(it[0], it[1]) }
                FeedKind.ROUTE -> (
                    if (entry.own) ApiClient.get(ctx).routeDetail(entry.id).track
                    else ApiClient.social(ctx).sharedRoute(owner, entry.id).track
                    ).map { StaticMap.Point(it.lat, it.lng) }
                else -> emptyList()
            }
        }

        override suspend fun photosOf(entry: FeedEntryDto): List<SharedPhotoDto> {
            val ctx = context?.applicationContext ?: return emptyList()
            // Photos are asked for by the entry's activity id or place id; a failed call gives an
            // empty list.
            val photos = social {
                SharedContent(ApiClient.social(ctx))
                    .cardPhotos(entry.owner.username, activityId = entry.activity?.id, poiId = entry.poi?.id)
            }
            return (photos as? SocialResult.Ok)?.value.orEmpty()
        }

        override fun openPhoto(entry: FeedEntryDto, all: List<SharedPhotoDto>, tapped: SharedPhotoDto) {
            val belongsTo = entry.activity?.title ?: entry.poi?.title
            // Each photo is labelled with the activity's title, else the place's, and with its
            // owner.
            val photos = all.map { PhotoViewer.of(it, belongsTo, entry.owner.username, entry.owner.shownName) }
            PhotoViewer.of(photos, tapped.id).show(childFragmentManager, PhotoViewer.TAG)
        }
    }

    private companion object {
        /** How many cards before the end the next page is fetched. */
        const val MORE_AHEAD = 3
    }
}

/** The places the entry's owner shares, as a call for [social]: a bundle's place opens with them. */
internal fun Context.served(entry: FeedEntryDto): suspend () -> List<SharedPoiDto> = {
    SharedContent(ApiClient.social(this)).places(entry.owner.username)
}
