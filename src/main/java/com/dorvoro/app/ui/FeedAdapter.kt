/*
 * Binds the social feed's entries to card views in a RecyclerView, using one card layout for every
 * entry kind. The adapter holds the entry list and the set of unfolded bundle keys, and submit
 * replaces the list and redraws every card. Each CardHolder first resets all the variable slots on
 * bind. It then fills only the slots the entry's kind uses and launches coroutines in the shared
 * lifecycle scope for the avatar, sketch, map preview and photos. Those jobs are collected per
 * holder and cancelled when the holder is rebound or recycled, so a late load cannot paint into a
 * card that now shows another entry.
 */
package com.dorvoro.app.ui

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.dorvoro.app.R
import com.dorvoro.app.api.FeedBundleItemDto
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.TrackSketches
import com.dorvoro.app.data.key
import com.dorvoro.app.databinding.ItemFeedBundleRowBinding
import com.dorvoro.app.databinding.ItemFeedCardBinding
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.PhotoTile
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The social feed as cards. A bundle card folds open in place on tap;
 *  the card body of the other kinds opens the entry's detail view. */
class FeedAdapter(
    private val scope: LifecycleCoroutineScope,
    private val actions: Actions,
) : RecyclerView.Adapter<FeedAdapter.CardHolder>() {

    /**
     * The adapter fetches and navigates nothing itself; the holder calls the suspend members from
     * coroutines it launches, and the rest on the main thread.
     */
    interface Actions {
        /** Open the card's detail view. */
        fun open(entry: FeedEntryDto)

        /** Open one item of an expanded bundle. */
        fun openBundleItem(entry: FeedEntryDto, item: FeedBundleItemDto)

        /** Like or unlike the entry. */
        fun toggleKudos(entry: FeedEntryDto, holder: ItemFeedCardBinding)

        /** Open the activity's comments. */
        fun openComments(entry: FeedEntryDto)

        /** The card's map preview, if cached. */
        fun cachedMap(entry: FeedEntryDto): Bitmap?

        /** Loads the card's map preview. */
        suspend fun mapOf(entry: FeedEntryDto): Bitmap?

        /** The photos attached to the entry. */
        suspend fun photosOf(entry: FeedEntryDto): List<SharedPhotoDto>

        /** A tile in the card was tapped — open the photo viewer on `tapped`,
         *  paging through `all`. */
        fun openPhoto(entry: FeedEntryDto, all: List<SharedPhotoDto>, tapped: SharedPhotoDto)
    }

    /**
     * Positions index straight into this list, and submit replaces it as a whole.
     */
    private var entries = emptyList<FeedEntryDto>()

    /** Keys of the bundle cards that are unfolded. */
    private val unfolded = mutableSetOf<String>()

    /**
     * Every submit rebinds every card instead of diffing, which is why the lint warning is
     * suppressed.
     */
    @SuppressLint("NotifyDataSetChanged")
    fun submit(newEntries: List<FeedEntryDto>, reset: Boolean = false) {
        // Without reset, a bundle that was unfolded before a refresh stays open if its key appears
        // in the new list.
        if (reset) unfolded.clear()
        entries = newEntries
        notifyDataSetChanged()
    }

    override fun getItemCount() = entries.size

    /**
     * There is only one view type, so a holder can be reused for any kind; that is why bind has to
     * reset every slot.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        CardHolder(ItemFeedCardBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: CardHolder, position: Int) = holder.bind(entries[position])

    /**
     * Cancels the holder's pending loads once its view is off screen.
     */
    override fun onViewRecycled(holder: CardHolder) = holder.recycle()

    inner class CardHolder(private val binding: ItemFeedCardBinding) : RecyclerView.ViewHolder(binding.root) {

        // Loads started for the current binding; if one were left running, it could write into the
        // view after the view was reused for another entry.
        private val jobs = mutableListOf<Job>()

        // Runs both on recycle and at the start of each bind, so the list only ever holds the
        // current entry's jobs.
        fun recycle() {
            jobs.forEach { it.cancel() }
            jobs.clear()
        }

        fun bind(entry: FeedEntryDto) {
            // This must run first, so that no load for the previous entry can land on this one.
            recycle()
            val context = binding.root.context
            // Own entries show the "you" string instead of the owner's name; its first character,
            // upper-cased, becomes the avatar initial.
            val name = if (entry.own) context.getString(R.string.feed_you) else entry.owner.shownName
            // A job is tracked only when AvatarBadge returns one.
            AvatarBadge.bind(
                binding.feedInitial,
                name.take(1).uppercase(),
                entry.owner.avatarUrl,
                scope,
            )?.let(jobs::add)

            // The name in bold, followed by the kind phrase from what, if there is one.
            binding.feedWho.text = who(name, what(entry))
            // Nulls are dropped before joining: a date label and type Run give "label · Run", only
            // a type gives "Run", and neither gives an empty string.
            binding.feedWhen.text = listOfNotNull(
                entry.at?.let(DateLabels::localDate),
                typeOf(entry),
            ).joinToString(" · ")

            // Reset the variable slots; the one the kind fills gets shown.
            binding.feedSketch.isVisible = false
            binding.feedMap.isVisible = false
            // Clears the old bitmap so the previous card's map cannot reappear when the map is
            // shown again.
            binding.feedMap.setImageDrawable(null)
            binding.feedPicture.isVisible = false
            binding.feedPhotosScroll.isVisible = false
            // The earlier binding may have added photo tiles and bundle rows as child views, so
            // they are removed here.
            binding.feedPhotos.removeAllViews()
            binding.feedBundleToggle.isVisible = false
            binding.feedBundleItems.isVisible = false
            binding.feedBundleItems.removeAllViews()

            // Kinds are matched as plain strings; an unknown kind only has its text slots cleared.
            when (entry.kind) {
                "activity" -> entry.activity?.let { activity ->
                    content(
                        activity.title,
                        Figures.joinMeta(
                            activity.distanceKm?.let(Figures::km),
                            activity.durationSec?.takeIf { it > 0 }?.let(Figures::duration),
                            activity.elevationGainM?.takeIf { it > 0 }?.let(Figures::climb),
                        ),
                        activity.description,
                    )
                    // Activities draw a solid sketch and routes a dashed one. Distance is shown
                    // even at zero, while duration and climb appear only when above zero.
                    sketch(activity.thumbnailUrl, dashed = false)
                    // Called after sketch: the map was just hidden, so a cached sketch shows first
                    // and the map replaces it once it paints.
                    map(entry)
                    photos(entry)
                }
                "route" -> entry.route?.let { route ->
                    content(
                        route.title,
                        Figures.joinMeta(
                            route.distanceKm?.let(Figures::km),
                            route.elevationGainM?.takeIf { it > 0 }?.let(Figures::climb),
                        ),
                        route.description,
                    )
                    sketch(route.thumbnailUrl, dashed = true)
                    map(entry)
                }
                "poi" -> entry.poi?.let { poi ->
                    content(
                        poi.title,
                        poi.category.replaceFirstChar { it.uppercase() },
                        poi.description,
                    )
                    // A place shows only its attached photos.
                    photos(entry)
                }
                // The photo's own image; tapping it opens the photo viewer.
                "photo" -> entry.photo?.let { photo ->
                    content(
                        photo.caption?.takeIf(String::isNotBlank) ?: context.getString(R.string.feed_photo),
                        null,
                        null,
                    )
                    // Clears the previous image so it does not show while the new tile loads.
                    binding.feedPicture.isVisible = true
                    binding.feedPicture.setImageDrawable(null)
                    // Unlike the title, a blank caption is kept here; only a null caption falls
                    // back to the generic string.
                    binding.feedPicture.contentDescription = photo.caption
                        ?: context.getString(R.string.photo_one)
                    PhotoImages.tileInto(binding.feedPicture, photo.id, photo.thumbUrl, scope)
                        ?.let(jobs::add)
                    binding.feedPicture.setOnClickListener {
                        // The viewer gets a one-photo list, so there is nothing to page through.
                        actions.openPhoto(entry, listOf(photo), photo)
                    }
                }
                "bundle" -> {
                    // Bundles show no title, figures or text, only the toggle and its rows.
                    content(null, null, null)
                    bundle(entry)
                }
                else -> content(null, null, null)
            }

            social(entry)

            // Only the kinds with a detail view open on tap.
            val openable = entry.kind == "activity" || entry.kind == "route" ||
                entry.kind == "photo" || entry.kind == "poi"
            // Bundles and unknown kinds get no listener and are not clickable, so on a bundle only
            // the toggle responds.
            binding.root.isClickable = openable
            binding.root.setOnClickListener(if (openable) ({ actions.open(entry) }) else null)
        }

        // Each slot is hidden when its value is null or blank.
        private fun content(title: String?, figures: String?, text: String?) {
            binding.feedTitle.text = title
            binding.feedTitle.isVisible = !title.isNullOrBlank()
            binding.feedFigures.text = figures
            binding.feedFigures.isVisible = !figures.isNullOrBlank()
            binding.feedText.text = text
            binding.feedText.isVisible = !text.isNullOrBlank()
        }

        /** Draws the track sketch for a thumbnail path, from the cache or
         *  loaded; it stays hidden while the map preview is shown. */
        private fun sketch(path: String?, dashed: Boolean) {
            // With no path, the sketch stays hidden from the reset in bind.
            if (path.isNullOrBlank()) return
            val cached = TrackSketches.cached(path)
            // show receives the cache result even when it is null.
            binding.feedSketch.show(cached, dashed)
            // Shown only if a cached sketch exists and no map preview is on screen yet.
            binding.feedSketch.isVisible = cached != null && !binding.feedMap.isVisible
            if (cached != null) return
            jobs += scope.launch {
                // A failed load returns null and leaves the sketch hidden.
                val loaded = TrackSketches.load(binding.root.context.applicationContext, path) ?: return@launch
                binding.feedSketch.show(loaded, dashed)
                // The map is checked again on completion: if the map painted first, the sketch
                // stays hidden.
                binding.feedSketch.isVisible = !binding.feedMap.isVisible
            }
        }

        /** The map preview replaces the sketch once it paints. */
        private fun showMap(picture: Bitmap) {
            binding.feedMap.setImageBitmap(picture)
            binding.feedMap.isVisible = true
            // The map takes the place of the sketch, so the two are never visible together.
            binding.feedSketch.isVisible = false
        }

        // cachedMap is synchronous; a hit returns before any coroutine starts.
        private fun map(entry: FeedEntryDto) {
            // The cached preview first, otherwise load it.
            actions.cachedMap(entry)?.let { cached ->
                showMap(cached)
                return
            }
            jobs += scope.launch {
                // A null result leaves the map hidden and the sketch in place.
                actions.mapOf(entry)?.let(::showMap)
            }
        }

        /** The entry's photos as a horizontal strip; each tile opens the
         *  photo viewer. */
        private fun photos(entry: FeedEntryDto) {
            jobs += scope.launch {
                val photos = actions.photosOf(entry)
                // With no photos, the strip stays hidden and empty from the reset.
                if (photos.isEmpty()) return@launch
                val context = binding.root.context
                val density = context.resources.displayMetrics.density
                binding.feedPhotos.removeAllViews()
                photos.forEach { photo ->
                    val tile = ImageView(context).apply {
                        // Tile size is the PhotoTile dp constants times the screen density, with
                        // an 8 dp end margin; at density 2.0 the margin is 16 px.
                        layoutParams = LinearLayout.LayoutParams(
                            (PhotoTile.STRIP_WIDTH_DP * density).toInt(),
                            (PhotoTile.STRIP_HEIGHT_DP * density).toInt(),
                        ).also { it.marginEnd = (8 * density).toInt() }
                        scaleType = ImageView.ScaleType.CENTER_CROP
                        contentDescription = photo.caption ?: context.getString(R.string.photo_one)
                        // Every tile passes the full list so the viewer can page through it, with
                        // the tapped photo first.
                        setOnClickListener { actions.openPhoto(entry, photos, photo) }
                    }
                    binding.feedPhotos.addView(tile)
                    // Tile loads join the same job list, so a rebind cancels them along with this
                    // coroutine.
                    PhotoImages.tileInto(tile, photo.id, photo.thumbUrl, scope)?.let(jobs::add)
                }
                // The strip is shown only after all tiles have been added.
                binding.feedPhotosScroll.isVisible = true
            }
        }

        /** A bundle folds behind a toggle; the open state lives in the
         *  adapter, keyed by the entry, so other cards are untouched. */
        private fun bundle(entry: FeedEntryDto) {
            // Without a bundle payload, the card keeps only its cleared content and the social
            // bar.
            val cluster = entry.bundle ?: return
            val context = binding.root.context
            // Any value other than "route" is treated as places, for both the toggle label and the
            // row figures.
            val routes = cluster.of == "route"
            val open = entry.key in unfolded
            binding.feedBundleToggle.isVisible = true
            // When folded, cluster.count serves both as the plural quantity and as the format
            // argument, so the label names the number of items.
            binding.feedBundleToggle.text = if (open) {
                context.getString(R.string.feed_bundle_hide)
            } else {
                context.resources.getQuantityString(
                    if (routes) R.plurals.feed_bundle_show_routes else R.plurals.feed_bundle_show_places,
                    cluster.count,
                    cluster.count,
                )
            }
            binding.feedBundleToggle.setOnClickListener {
                // remove returns false when the key was absent, and the key is then added, so one
                // line flips the state.
                if (!unfolded.remove(entry.key)) unfolded.add(entry.key)
                // Rebinds only this card; the position is read at tap time, so it follows the card
                // if the list shifted.
                notifyItemChanged(bindingAdapterPosition)
            }
            // A folded bundle stops here, before any rows are inflated.
            if (!open) return

            binding.feedBundleItems.isVisible = true
            val inflater = LayoutInflater.from(context)
            cluster.items.forEach { item ->
                val row = ItemFeedBundleRowBinding.inflate(inflater, binding.feedBundleItems, false)
                row.bundleRowTitle.text = item.title
                // Route rows show distance and a positive climb; place rows show the category with
                // a capital first letter.
                val meta = if (routes) {
                    Figures.joinMeta(
                        item.distanceKm?.let(Figures::km),
                        item.elevationGainM?.takeIf { it > 0 }?.let(Figures::climb),
                    )
                } else {
                    item.category?.replaceFirstChar { it.uppercase() }
                }
                row.bundleRowMeta.text = meta
                row.bundleRowMeta.isVisible = !meta.isNullOrBlank()
                row.root.setOnClickListener { actions.openBundleItem(entry, item) }
                binding.feedBundleItems.addView(row.root)
            }
            // The overflow row has no click listener, muted text and no background, so it does not
            // look like a tappable item.
            if (cluster.more > 0) {
                val more = ItemFeedBundleRowBinding.inflate(inflater, binding.feedBundleItems, false)
                more.bundleRowTitle.text = context.getString(R.string.feed_bundle_more, cluster.more)
                more.bundleRowTitle.setTextColor(ContextCompat.getColor(context, R.color.text_muted))
                more.bundleRowMeta.isVisible = false
                more.root.background = null
                binding.feedBundleItems.addView(more.root)
            }
        }

        private fun social(entry: FeedEntryDto) {
            val social = binding.feedSocial
            // Kudos on activities and routes, comments on activities only;
            // the copy-route button and the kudos names stay hidden.
            val kudos = entry.kudos.takeIf { entry.kind == "activity" || entry.kind == "route" }
            // Comments need both a non-null comments field and the activity kind; kudos depend
            // only on the kind.
            val comments = entry.comments.takeIf { it != null && entry.kind == "activity" }
            // The whole bar is hidden when neither kudos nor comments apply.
            social.root.isVisible = kudos != null || comments != null
            social.buttonKudos.isVisible = kudos != null
            social.buttonComments.isVisible = comments != null
            social.buttonCopyRoute.isVisible = false
            social.textKudosPeople.isVisible = false
            kudos?.let { meta ->
                SocialBar.bindKudos(social.buttonKudos, meta, entry.own) {
                    // The binding is passed so the caller can update this card after the toggle.
                    actions.toggleKudos(entry, binding)
                }
            }
            comments?.let { meta ->
                SocialBar.bindComments(social.buttonComments, meta.count) { actions.openComments(entry) }
            }
        }

        // Activities return null, so their header shows the name alone.
        private fun what(entry: FeedEntryDto): String? {
            val context = binding.root.context
            return when (entry.kind) {
                "route" -> context.getString(R.string.feed_shared_route)
                "poi" -> context.getString(R.string.feed_shared_place)
                "photo" -> context.getString(R.string.feed_shared_photo)
                "bundle" -> entry.bundle?.let { cluster ->
                    val routes = cluster.of == "route"
                    // Like the toggle, the count is both the plural quantity and the format
                    // argument.
                    context.resources.getQuantityString(
                        if (routes) R.plurals.feed_added_routes else R.plurals.feed_added_places,
                        cluster.count,
                        cluster.count,
                    )
                }
                else -> null
            }
        }

        // The activity's type is preferred, with the route's as fallback; a blank type gives null,
        // and "run" becomes "Run".
        private fun typeOf(entry: FeedEntryDto): String? =
            (entry.activity?.type ?: entry.route?.type)?.takeIf(String::isNotBlank)
                ?.replaceFirstChar { it.uppercase() }
    }

    companion object {
        /**
         * Only the name is bolded. SPAN_EXCLUSIVE_EXCLUSIVE keeps the appended space and phrase
         * out of the span, so they stay in regular weight.
         */
        fun who(name: String, what: String?): CharSequence = SpannableStringBuilder(name).apply {
            setSpan(StyleSpan(Typeface.BOLD), 0, name.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            if (!what.isNullOrBlank()) append(' ').append(what)
        }
    }
}
