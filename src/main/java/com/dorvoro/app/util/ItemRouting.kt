package com.dorvoro.app.util

import com.dorvoro.app.api.FeedBundleItemDto
import com.dorvoro.app.api.FeedEntryDto
import com.dorvoro.app.api.FriendPoiDto
import com.dorvoro.app.api.NotificationTargetDto
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.SharedPoiDto

/**
 * Route and place-card targets from API DTOs.
 */
object ItemRouting {

    /** A target without an owner is treated as one of ours. */
    fun notification(target: NotificationTargetDto, me: String?): Related.Target? {
        // With no owner the result is an own target or null, so the person built from our name is
        // never read.
        val owner = target.owner ?: return trip(target.kind, target.id, PersonDto(me.orEmpty()), own = true)
        // Own only when our name matches the owner's, ignoring case; with no name of ours it is
        // always a friend target.
        return trip(target.kind, target.id, owner, isMe(owner, me))
    }

    /** The username is only known here, so own-versus-friend is decided by comparison with us. */
    fun appLink(link: AppLink, me: String?): Related.Target? {
        val owner = PersonDto(link.username, link.username)
        val own = isMe(owner, me)
        return when (link) {
            is AppLink.Activity -> trip("activity", link.id, owner, own)
            is AppLink.Route -> trip("route", link.id, owner, own)
            is AppLink.Profile -> null
        }
    }

    /**
     * The entry's own flag is used as given; usernames are not compared here.
     */
    fun feed(entry: FeedEntryDto): Related.Target? =
        trip(entry.kind, entry.id, entry.owner, entry.own)

    /** A route inside a bundle carries the owner and rights of the bundle's entry. */
    fun feedBundleRoute(entry: FeedEntryDto, route: FeedBundleItemDto) =
        trip("route", route.id, entry.owner, entry.own)!!

    data class PoiTarget(val owner: PersonDto, val own: Boolean, val poi: SharedPoiDto)

    /** A place inside a bundle carries the owner and rights of the bundle's entry. */
    fun feedBundlePlace(entry: FeedEntryDto, place: FeedBundleItemDto) = PoiTarget(
        owner = entry.owner,
        own = entry.own,
        poi = SharedPoiDto(place.id, place.title, place.category.orEmpty())
    )

    /**
     * Places on the friend map are always treated as someone else's, even when the owner is us.
     */
    fun friendMapPlace(poi: FriendPoiDto) = PoiTarget(
        owner = poi.owner,
        own = false,
        poi = SharedPoiDto(poi.id, poi.title, poi.category.orEmpty(), poi.description, poi.lat, poi.lng)
    )

    fun sharedPlace(owner: PersonDto, poi: SharedPoiDto) = PoiTarget(owner, own = false, poi = poi)

    /**
     * Null never matches, so with no known user nothing counts as ours.
     */
    private fun isMe(owner: PersonDto, me: String?): Boolean =
        me != null && owner.username.equals(me, ignoreCase = true)

    /**
     * Own cases are checked first, since those targets need only the id; kinds match exactly and
     * any other kind gives null.
     */
    private fun trip(kind: String, id: Long, owner: PersonDto, own: Boolean): Related.Target? = when {
        kind == "activity" && own -> Related.Target.OwnActivity(id)
        kind == "route" && own -> Related.Target.OwnRoute(id)
        kind == "activity" -> Related.Target.FriendActivity(owner.username, owner.shownName, id)
        kind == "route" -> Related.Target.FriendRoute(owner.username, owner.shownName, id)
        else -> null
    }
}
