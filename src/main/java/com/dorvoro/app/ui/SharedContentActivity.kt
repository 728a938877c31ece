/*
 * Lists one person's shared activities, routes, places and photos under a tab bar, using a single
 * RecyclerView. onCreate reads the username, display name and optional counts from the intent,
 * builds SharedContent on the social API client, adds one tab per entry of tabs and loads the
 * first tab. Each tab selection goes through show, which cancels the previous load, switches to
 * the loading state and launches a coroutine. That coroutine fetches either photos or rows, then
 * swaps in the matching layout manager and adapter. Three helpers toggle progress, message and
 * list, so exactly one of them is visible at a time.
 */
package com.dorvoro.app.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.tabs.TabLayout
import com.dorvoro.app.R
import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.ServerConfig
import com.dorvoro.app.api.SharedCountsDto
import com.dorvoro.app.api.SharedPhotoDto
import com.dorvoro.app.data.PhotoImages
import com.dorvoro.app.data.SharedContent
import com.dorvoro.app.data.social
import com.dorvoro.app.databinding.ActivitySharedContentBinding
import com.dorvoro.app.util.DateLabels
import com.dorvoro.app.util.Figures
import com.dorvoro.app.util.ItemRouting
import com.dorvoro.app.util.TypeDot
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

// Browse what a shared profile has chosen to share: a tabbed index
// (activities, routes, places, photos); tapping a row opens the shared
// item itself, tapping a photo opens the photo viewer.
class SharedContentActivity : AppCompatActivity() {

    private lateinit var binding: ActivitySharedContentBinding

    /**
     * Set from the intent before anything else in onCreate; the activity finishes when it is
     * missing.
     */
    private lateinit var username: String
    private lateinit var name: String
    private lateinit var content: SharedContent
    /**
     * The load for the current tab; cancelled before each new load so a slow earlier response
     * cannot replace the list of a newer tab.
     */
    private var loadJob: Job? = null

    /**
     * The order is significant: a pair's index is both its tab position and its index into the
     * counts array built by the companion intent.
     */
    private val tabs = listOf(
        SharedContent.Kind.ACTIVITIES to R.string.shared_tab_activities,
        SharedContent.Kind.ROUTES to R.string.shared_tab_routes,
        SharedContent.Kind.PLACES to R.string.shared_tab_places,
        SharedContent.Kind.PHOTOS to R.string.shared_tab_photos,
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySharedContentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The early return stops onCreate here, so no tabs, content or load are set up for an
        // intent without a username.
        username = intent.getStringExtra(EXTRA_USERNAME) ?: run { finish(); return }
        name = intent.getStringExtra(EXTRA_NAME) ?: username
        title = getString(R.string.shared_title, name)

        // runCatching turns an exception from creating the client into null, and null also
        // finishes the activity.
        content = SharedContent(runCatching { ApiClient.social(this) }.getOrNull() ?: run { finish(); return })

        // Counts are optional and matched by index: with counts [12, 3], the activities and routes
        // tabs show their counts and the places and photos tabs show plain labels.
        val counts = intent.getIntArrayExtra(EXTRA_COUNTS)
        tabs.forEachIndexed { i, (_, label) ->
            val text = if (counts != null) {
                val n = counts.getOrNull(i)
                if (n != null) getString(R.string.chip_with_count, getString(label), n) else getString(label)
            } else getString(label)
            binding.tabs.addTab(binding.tabs.newTab().setText(text))
        }
        // Reselecting the current tab runs show again, so tapping it reloads its content.
        binding.tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) = show(tab.position)
            override fun onTabUnselected(tab: TabLayout.Tab) {}
            override fun onTabReselected(tab: TabLayout.Tab) = show(tab.position)
        })
        binding.buttonRetry.setOnClickListener { show(binding.tabs.selectedTabPosition) }

        // The listener is registered only after the tabs are added, so any selection made while
        // adding them is not seen; the first load is requested explicitly.
        show(0)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // When nobody is signed in, me is null and the comparison is false, so the report menu is
        // shown; the comparison ignores case.
        val me = (ServerConfig.session(this).value as? ServerConfig.Session.SignedIn)?.username
        if (!username.equals(me, ignoreCase = true)) {
            menuInflater.inflate(R.menu.menu_shared_content, menu)
        }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean =
        if (item.itemId == R.id.action_report) {
            ReportSheet.showProfile(supportFragmentManager, username, name); true
        } else super.onOptionsItemSelected(item)

    /**
     * Up navigation behaves exactly like the back button.
     */
    override fun onSupportNavigateUp(): Boolean {
        onBackPressedDispatcher.onBackPressed()
        return true
    }

    /**
     * A position outside tabs, such as -1 from an empty selection, returns before the loading
     * state is shown, so the current view stays as it is.
     */
    private fun show(position: Int) {
        loadJob?.cancel()
        val (kind, _) = tabs.getOrNull(position) ?: return
        showLoading()
        loadJob = lifecycleScope.launch {
            // Photos take their own path because they render as a grid of tiles rather than rows;
            // lines never serves them.
            if (kind == SharedContent.Kind.PHOTOS) {
                when (val result = social { content.photos(username) }) {
                    is com.dorvoro.app.data.SocialResult.Ok -> showPhotos(result.value)
                    is com.dorvoro.app.data.SocialResult.Failed ->
                        showMessage(getString(R.string.shared_load_failed), retry = true)
                }
            } else {
                // social wraps the suspend call as Ok or Failed; a failure shows the error message
                // with a retry button.
                when (val result = social { lines(kind) }) {
                    is com.dorvoro.app.data.SocialResult.Ok -> showLines(result.value)
                    is com.dorvoro.app.data.SocialResult.Failed ->
                        showMessage(getString(R.string.shared_load_failed), retry = true)
                }
            }
        }
    }

    /**
     * Maps each kind's items to Line rows; the trailing lambda of each Line is its open action,
     * which starts the matching detail screen.
     */
    private suspend fun lines(kind: SharedContent.Kind): List<Line> = when (kind) {
        // Activity meta joins date, distance and duration, and omits any that are missing; a zero
        // duration is dropped as well.
        SharedContent.Kind.ACTIVITIES -> content.activities(username).map { a ->
            Line(
                title = a.title,
                meta = Figures.joinMeta(
                    a.date?.let(DateLabels::localDate),
                    a.distanceKm?.let(Figures::km),
                    a.durationSec?.takeIf { it > 0 }?.let(Figures::duration),
                ),
                type = a.type,
                filled = true,
            ) { startActivity(SharedItemActivity.activity(this, username, name, a.id)) }
        }
        // Routes get a hollow type dot (filled = false); elevation gain appears only when
        // positive.
        SharedContent.Kind.ROUTES -> content.routes(username).map { r ->
            Line(
                title = r.title,
                meta = Figures.joinMeta(
                    r.distanceKm?.let(Figures::km),
                    r.elevationGainM?.takeIf { it > 0 }?.let(Figures::climb),
                ),
                type = r.type,
                filled = false,
            ) { startActivity(SharedItemActivity.route(this, username, name, r.id)) }
        }
        // Places have no type, so the dot gets null; a category of "cafe" shows as "Cafe", a blank
        // description is dropped, and a note is added when either coordinate is missing.
        SharedContent.Kind.PLACES -> content.places(username).map { p ->
            Line(
                title = p.title,
                meta = Figures.joinMeta(
                    p.category.replaceFirstChar { it.uppercase() },
                    p.description?.takeIf { it.isNotBlank() },
                    if (p.lat == null || p.lng == null) getString(R.string.shared_place_no_position) else null,
                ),
                type = null,
                filled = true,
            ) {
                startActivity(
                    PoiPageActivity.intent(this, ItemRouting.sharedPlace(PersonDto(username, name), p)),
                )
            }
        }
        // Never reached from show; present only so the when covers every kind.
        SharedContent.Kind.PHOTOS -> emptyList()
    }

    private fun showLines(lines: List<Line>) {
        // An empty result shows the empty message with no retry button.
        if (lines.isEmpty()) return showMessage(getString(R.string.shared_empty))
        binding.list.layoutManager = LinearLayoutManager(this)
        binding.list.adapter = LineAdapter(lines)
        showList()
    }

    fun showPhotos(photos: List<SharedPhotoDto>) {
        if (photos.isEmpty()) return showMessage(getString(R.string.shared_empty))
        binding.list.layoutManager = GridLayoutManager(this, COLUMNS)
        binding.list.adapter = PhotoAdapter(photos)
        showList()
    }

    private fun showLoading() {
        binding.progress.visibility = View.VISIBLE
        binding.messageBlock.visibility = View.GONE
        // INVISIBLE rather than GONE keeps the list laid out with its size, and PhotoAdapter reads
        // that width to size its tiles.
        binding.list.visibility = View.INVISIBLE
    }

    private fun showList() {
        binding.progress.visibility = View.GONE
        binding.messageBlock.visibility = View.GONE
        binding.list.visibility = View.VISIBLE
    }

    fun showMessage(text: String, retry: Boolean = false) {
        binding.progress.visibility = View.GONE
        binding.list.visibility = View.INVISIBLE
        binding.messageBlock.visibility = View.VISIBLE
        binding.messageText.text = text
        binding.buttonRetry.visibility = if (retry) View.VISIBLE else View.GONE
    }

    /**
     * A null open makes the row non-clickable.
     */
    private data class Line(
        val title: String,
        val meta: String,
        val type: String?,
        val filled: Boolean,
        val open: (() -> Unit)?,
    )

    private inner class LineAdapter(private val lines: List<Line>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount() = lines.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
            object : RecyclerView.ViewHolder(
                LayoutInflater.from(parent.context).inflate(R.layout.item_browse_row, parent, false),
            ) {}

        /**
         * Rows are found by id on every bind, since the anonymous holder caches no views.
         */
        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val line = lines[position]
            holder.itemView.run {
                findViewById<TextView>(R.id.row_title).text = line.title
                findViewById<TextView>(R.id.row_meta).text = line.meta
                TypeDot.paint(findViewById(R.id.row_dot), line.type, line.filled)
                isClickable = line.open != null
                // A null listener is also set when there is no action, so a recycled row does not
                // keep an earlier row's click handler.
                setOnClickListener(line.open?.let { open -> View.OnClickListener { open() } })
            }
        }
    }

    private inner class PhotoAdapter(private val photos: List<SharedPhotoDto>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        /**
         * The image load running for each tile view, so rebinding a recycled view can cancel the
         * load started for its previous photo.
         */
        private val jobs = mutableMapOf<ImageView, Job>()

        override fun getItemCount() = photos.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            // Two density-independent pixels converted to pixels: at density 3.0 this gives 6.
            val gap = (2 * resources.displayMetrics.density).toInt()
            // An equal share of the list's inner width: 1080 px with no padding gives 360 px per
            // tile.
            val size = (parent.width - parent.paddingStart - parent.paddingEnd) / COLUMNS
            return object : RecyclerView.ViewHolder(
                ImageView(parent.context).apply {
                    layoutParams = ViewGroup.MarginLayoutParams(size, size).apply {
                        setMargins(gap, gap, gap, gap)
                    }
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    setBackgroundColor(getColor(R.color.surface_2))
                },
            ) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val image = holder.itemView as ImageView
            val photo = photos[position]
            // Cancelling the old load and clearing the drawable stops a recycled tile from briefly
            // showing, or later receiving, the previous photo.
            jobs.remove(image)?.cancel()
            image.setImageDrawable(null)
            image.contentDescription = photo.caption ?: getString(R.string.photo_one)
            // tileInto can return null, in which case no job is tracked for this tile.
            PhotoImages.tileInto(image, photo.id, photo.thumbUrl, lifecycleScope)?.let { jobs[image] = it }
            // The viewer list is built from every photo on the tab at tap time and opened at the
            // tapped photo's id, so the user can page through all of them.
            image.setOnClickListener {
                val belongsTo = getString(R.string.shared_owner, name)
                val viewer = photos.map { PhotoViewer.of(it, belongsTo, username, name) }
                PhotoViewer.of(viewer, photo.id).show(supportFragmentManager, "PhotoViewer")
            }
        }
    }

    companion object {
        private const val EXTRA_USERNAME = "username"
        private const val EXTRA_NAME = "name"
        private const val EXTRA_COUNTS = "counts"
        private const val COLUMNS = 3

        /**
         * The array order must match tabs; pois fills the places tab.
         */
        fun intent(context: Context, username: String, name: String, counts: SharedCountsDto): Intent =
            intent(context, username, name).putExtra(
                EXTRA_COUNTS,
                intArrayOf(counts.activities, counts.routes, counts.pois, counts.photos),
            )

        /**
         * Without counts, every tab shows its plain label.
         */
        fun intent(context: Context, username: String, name: String): Intent =
            Intent(context, SharedContentActivity::class.java)
                .putExtra(EXTRA_USERNAME, username)
                .putExtra(EXTRA_NAME, name)
    }
}
