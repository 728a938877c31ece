// Stands in for the Dorvoro server's content and social tables: what users record, import, place and
// photograph, who they are friends with, and who may see what. Held by [Store.content].
package com.dorvoro.stub

import java.time.Instant

/** One recorded or imported point; [time], heart rate and cadence only where the file had them. */
class Sample(val lat: Double, val lng: Double, val ele: Double? = null, val time: Instant? = null, val hr: Double? = null, val cad: Double? = null)

/** What every shareable item has: an owner, an audience (`public`/`friends`/`private`) and a moderation state. */
interface Owned {
    val id: Long
    val ownerId: Long
    val visibility: String
    val moderation: String
}

class Activity(
    override val id: Long,
    override val ownerId: Long,
    var title: String,
    var type: String?,
    val samples: List<Sample>,
    override var visibility: String,
    val createdAt: Instant,
    var description: String? = null,
    var shareLock: String? = null,
    override var moderation: String = "ok",
    val source: String? = null,
    var isFavorited: Boolean = false,
    var isIgnored: Boolean = false,
) : Owned

class Route(
    override val id: Long,
    override val ownerId: Long,
    var title: String,
    var type: String?,
    val points: List<Sample>,
    override var visibility: String,
    val createdAt: Instant,
    var folder: String = "General",
    var description: String? = null,
    var shareLock: String? = null,
    override var moderation: String = "ok",
    /** The owner it was copied from, and the item copied ("route:12" / "activity:7"). */
    val copiedFrom: Long? = null,
    val copiedItem: String? = null,
    /** SHA-256 of an imported file, to refuse the same file twice. */
    val fileHash: String? = null,
) : Owned

class Poi(
    override val id: Long,
    override val ownerId: Long,
    var title: String,
    var category: String,
    var description: String?,
    val lat: Double,
    val lng: Double,
    override var visibility: String,
    val createdAt: Instant,
    override var moderation: String = "ok",
) : Owned

class Photo(
    override val id: Long,
    override val ownerId: Long,
    var activityId: Long?,
    var poiId: Long?,
    val lat: Double,
    val lng: Double,
    val takenAt: Instant?,
    val bytes: ByteArray,
    val mime: String,
    /** Its own audience; while [followsParent] the parent's (or the owner's photo default) applies. */
    var ownVisibility: String,
    var followsParent: Boolean,
    val createdAt: Instant,
    var caption: String? = null,
    override var moderation: String = "ok",
) : Owned {
    /** Set by [Content] so [visibility] can follow the parent. */
    internal lateinit var content: Content
    override val visibility: String get() = content.photoVisibility(this)
}

class FriendRequest(val fromId: Long, val toId: Long, val createdAt: Instant, val viaInvite: Boolean = false)
class Block(val blockerId: Long, val blockedId: Long, val since: Instant)
class Comment(val id: Long, val activityId: Long, val authorId: Long, var text: String, val createdAt: Instant, var editedAt: Instant? = null, var moderation: String = "ok")
class Kudos(val userId: Long, val at: Instant)

/** A notification for [userId]; [targetKind]/[targetId] name the item it is about. */
class Notification(
    val id: Long,
    val userId: Long,
    val kind: String,
    val actorId: Long?,
    val createdAt: Instant,
    val targetKind: String? = null,
    val targetId: Long? = null,
    val targetOwnerId: Long? = null,
    val targetTitle: String? = null,
    val commentId: Long? = null,
    val excerpt: String? = null,
    var read: Boolean = false,
)

class Content(private val store: Store) {
    val activities = LinkedHashMap<Long, Activity>()
    val routes = LinkedHashMap<Long, Route>()
    val pois = LinkedHashMap<Long, Poi>()
    val photos = LinkedHashMap<Long, Photo>()

    /** Friendships as unordered pairs (smaller id first). */
    val friendships = LinkedHashMap<Pair<Long, Long>, Instant>()
    val requests = mutableListOf<FriendRequest>()
    val blocks = mutableListOf<Block>()
    val comments = LinkedHashMap<Long, Comment>()
    /** Kudos per item, keyed "routes:12" / "activities:7" / "photos:3". */
    val kudos = HashMap<String, MutableList<Kudos>>()
    val notifications = mutableListOf<Notification>()
    /** Push device tokens per user (token → platform). */
    val devices = HashMap<Long, MutableMap<String, String>>()
    /** Default audience per user and kind (`activity`, `route`, `photo`, `poi`). */
    val defaults = HashMap<Long, MutableMap<String, String>>()
    val avatars = HashMap<Long, ByteArray>()
    /** Share links by token (`POST /api/shares/`). */
    val shares = LinkedHashMap<String, Share>()

    fun add(a: Activity) = a.also { activities[it.id] = it }
    fun add(r: Route) = r.also { routes[it.id] = it }
    fun add(p: Poi) = p.also { pois[it.id] = it }
    fun add(p: Photo) = p.also { it.content = this; photos[it.id] = it }

    /** The user's default audience for a kind; `friends` until they choose. */
    fun defaultFor(userId: Long, kind: String): String = defaults[userId]?.get(kind) ?: "friends"

    /** A photo that follows its parent takes the activity's or place's audience, else the owner's photo default. */
    fun photoVisibility(p: Photo): String = when {
        !p.followsParent -> p.ownVisibility
        p.activityId != null && activities[p.activityId] != null -> activities.getValue(p.activityId!!).visibility
        p.poiId != null && pois[p.poiId] != null -> pois.getValue(p.poiId!!).visibility
        else -> defaultFor(p.ownerId, "photo")
    }

    fun areFriends(a: Long, b: Long): Boolean = friendships.containsKey(minOf(a, b) to maxOf(a, b))

    fun befriend(a: Long, b: Long, at: Instant) {
        friendships[minOf(a, b) to maxOf(a, b)] = at
        requests.removeIf { (it.fromId == a && it.toId == b) || (it.fromId == b && it.toId == a) }
    }

    fun unfriend(a: Long, b: Long) {
        friendships.remove(minOf(a, b) to maxOf(a, b))
    }

    fun friendsOf(userId: Long): List<Long> =
        friendships.keys.mapNotNull { (a, b) -> if (a == userId) b else if (b == userId) a else null }

    /** Whether either has blocked the other. */
    fun blocked(a: Long, b: Long): Boolean = blocks.any { (it.blockerId == a && it.blockedId == b) || (it.blockerId == b && it.blockedId == a) }

    /**
     * The owner sees everything; others see what is not hidden by moderation, public to anyone and
     * friends-only to friends; a block hides everything both ways.
     */
    fun canSee(viewerId: Long, item: Owned): Boolean = when {
        item.ownerId == viewerId -> true
        blocked(viewerId, item.ownerId) -> false
        item.moderation == "hidden" -> false
        item.visibility == "public" -> true
        item.visibility == "friends" -> areFriends(viewerId, item.ownerId)
        else -> false
    }

    /** Records a notification unless the actor is the user themself. */
    fun notify(n: Notification) {
        if (n.actorId != n.userId) notifications += n
    }

    val users: Map<Long, Store.User> get() = store.users

    val reports = mutableListOf<Report>()
    /** Per user, the feed switches and the friends-layer switches that were set (wire names → on). */
    val feedSwitches = HashMap<Long, MutableMap<String, Boolean>>()
    val layerSwitches = HashMap<Long, MutableMap<String, Boolean>>()
}

/** A report of a user ([targetId] = their id) or an item (`activity`, `route`, `poi`, `photo`, `comment`). */
class Report(val id: Long, val reporterId: Long, val targetKind: String, val targetId: Long, val reason: String, val note: String?, val at: Instant)
