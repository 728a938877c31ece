// Stands in for the Dorvoro server's people side: profiles, friends and the friend search, friend
// requests (with invite redemption), blocks and invites; plus the helpers the social areas share.
package com.dorvoro.stub

import com.dorvoro.app.api.BlockDto
import com.dorvoro.app.api.CreateInviteBody
import com.dorvoro.app.api.FriendDto
import com.dorvoro.app.api.InviteBody
import com.dorvoro.app.api.InviteDto
import com.dorvoro.app.api.InviteResultDto
import com.dorvoro.app.api.NotificationKinds
import com.dorvoro.app.api.PersonDto
import com.dorvoro.app.api.ProfileDto
import com.dorvoro.app.api.Relation
import com.dorvoro.app.api.RequestDto
import com.dorvoro.app.api.RequestResultDto
import com.dorvoro.app.api.RequestsDto
import com.dorvoro.app.api.SearchHitDto
import com.dorvoro.app.api.SharedCountsDto
import com.dorvoro.app.api.UsernameBody
import java.time.Duration

/** Active invites one user may hold at a time. */
private const val INVITE_QUOTA = 5
private const val SEARCH_LIMIT = 20

fun Server.friendRoutes() {
    get("/api/profiles/{username}") {
        val other = visibleUser(param("username"))
        ok(ProfileDto(other.username, other.displayName, avatarUrl(other), null, relation(other), sharedCounts(other)))
    }

    get("/api/friends") {
        val c = store.content
        ok(c.friendsOf(user.id).mapNotNull { store.users[it] }.sortedBy { it.username.lowercase() }.map { f ->
            FriendDto(f.username, f.displayName, avatarUrl(f), isoTime(c.friendships[minOf(f.id, user.id) to maxOf(f.id, user.id)]), sharedCounts(f))
        })
    }

    get("/api/friends/search") {
        val q = query("q").orEmpty().trim()
        val c = store.content
        val hits = if (q.isEmpty()) emptyList() else store.users.values.filter {
            it.id != user.id && !c.blocked(user.id, it.id) &&
                (it.username.contains(q, ignoreCase = true) || it.displayName?.contains(q, ignoreCase = true) == true)
        }
        ok(hits.sortedBy { it.username.lowercase() }.take(SEARCH_LIMIT).map { SearchHitDto(it.username, it.displayName, avatarUrl(it), relation(it)) })
    }

    get("/api/friends/requests") {
        val c = store.content
        fun dto(r: FriendRequest, otherId: Long) =
            store.users[otherId]?.let { RequestDto(it.username, it.displayName, avatarUrl(it), isoTime(r.createdAt), r.viaInvite) }
        val newest = c.requests.sortedByDescending { it.createdAt }
        ok(RequestsDto(
            newest.filter { it.toId == user.id }.mapNotNull { dto(it, it.fromId) },
            newest.filter { it.fromId == user.id }.mapNotNull { dto(it, it.toId) },
        ))
    }

    post("/api/friends/requests") {
        val me = user
        val target = store.userByName(body<UsernameBody>().username.trim()) ?: throw notFound("No such user")
        val c = store.content
        when {
            target.id == me.id -> throw ApiException(400, "self", "You can't befriend yourself")
            c.blocked(me.id, target.id) -> throw ApiException(403, "blocked", "You can't send this person a request")
            c.areFriends(me.id, target.id) -> throw duplicate("You are friends already")
            c.requests.any { it.fromId == me.id && it.toId == target.id } -> throw duplicate("The request is pending already")
        }
        // They had asked first: asking back makes friends.
        if (c.requests.any { it.fromId == target.id && it.toId == me.id }) {
            c.befriend(me.id, target.id, store.now)
            c.notify(Notification(store.nextId(), target.id, NotificationKinds.FRIEND_ACCEPTED, me.id, store.now))
            return@post ok(RequestResultDto("friends"))
        }
        c.requests += FriendRequest(me.id, target.id, store.now)
        c.notify(Notification(store.nextId(), target.id, NotificationKinds.FRIEND_REQUEST, me.id, store.now))
        ok(RequestResultDto("sent"))
    }

    post("/api/friends/requests/{username}/accept") {
        val other = receivedFrom(param("username"))
        store.content.befriend(user.id, other.id, store.now)
        store.content.notify(Notification(store.nextId(), other.id, NotificationKinds.FRIEND_ACCEPTED, user.id, store.now))
        ok(RequestResultDto("friends"))
    }

    post("/api/friends/requests/{username}/decline") {
        val other = receivedFrom(param("username"))
        store.content.requests.removeIf { it.fromId == other.id && it.toId == user.id }
        Reply.noContent()
    }

    delete("/api/friends/requests/{username}") {
        val other = store.userByName(param("username"))
        if (other == null || !store.content.requests.removeIf { it.fromId == user.id && it.toId == other.id }) {
            throw notFound("No such request")
        }
        Reply.noContent()
    }

    post("/api/friends/requests/invite") {
        val me = user
        val c = store.content
        val invite = store.validInvite(body<InviteBody>().token.trim())?.takeIf { !c.blocked(me.id, it.inviterId) }
            ?: throw ApiException(404, "invite_invalid", "This invite is not valid or has expired.")
        val inviter = store.users.getValue(invite.inviterId)
        if (inviter.id == me.id) throw ApiException(409, "own_invite", "This is your own invite.")
        if (!c.areFriends(me.id, inviter.id)) {
            store.redeemInvite(invite, me)
            c.befriend(me.id, inviter.id, store.now)
            c.notify(Notification(store.nextId(), inviter.id, NotificationKinds.INVITE_USED, me.id, store.now))
        }
        ok(InviteResultDto("friends", person(inviter)))
    }

    delete("/api/friends/{username}") {
        val other = store.userByName(param("username"))
        if (other == null || !store.content.areFriends(user.id, other.id)) throw notFound("Not a friend")
        store.content.unfriend(user.id, other.id)
        Reply.noContent()
    }

    get("/api/friends/blocks") {
        ok(store.content.blocks.filter { it.blockerId == user.id }.mapNotNull { b ->
            store.users[b.blockedId]?.let { BlockDto(it.username, it.displayName, avatarUrl(it), isoTime(b.since)) }
        })
    }

    post("/api/friends/blocks") {
        val me = user
        val target = store.userByName(body<UsernameBody>().username.trim()) ?: throw notFound("No such user")
        if (target.id == me.id) throw ApiException(400, "self", "You can't block yourself")
        val c = store.content
        if (c.blocks.none { it.blockerId == me.id && it.blockedId == target.id }) c.blocks += Block(me.id, target.id, store.now)
        c.unfriend(me.id, target.id)
        c.requests.removeIf { (it.fromId == me.id && it.toId == target.id) || (it.fromId == target.id && it.toId == me.id) }
        ok(RequestResultDto("blocked"))
    }

    delete("/api/friends/blocks/{username}") {
        val other = store.userByName(param("username")) ?: throw notFound("No such user")
        store.content.blocks.removeIf { it.blockerId == user.id && it.blockedId == other.id }
        Reply.noContent()
    }

    get("/api/invites/") { ok(activeInvites().map { inviteDto(it) }) }

    post("/api/invites/") {
        val b = body<CreateInviteBody>()
        if (store.signupMode == "closed") throw ApiException(409, "signup_closed", "This server takes no new accounts.")
        if (activeInvites().size >= INVITE_QUOTA) {
            throw ApiException(409, "invite_quota", "You have $INVITE_QUOTA open invites; revoke one first.")
        }
        if ((b.maxUses ?: 1) < 1 || (b.expiresDays ?: 1) < 1) throw ApiException(422, "invalid_body", "Uses and days must be at least 1")
        val invite = store.createInvite(user, b.maxUses ?: 1, Duration.ofDays((b.expiresDays ?: 7).toLong()))
        ok(inviteDto(invite), 201)
    }

    delete("/api/invites/{id}") {
        val invite = store.invites.values.firstOrNull { it.id == param("id").toLongOrNull() && it.inviterId == user.id }
            ?: throw notFound("No such invite")
        store.invites.remove(invite.token)
        Reply.noContent()
    }
}

private fun Call.activeInvites() = store.invites.values.filter { it.inviterId == user.id && store.validInvite(it.token) != null }

private fun Call.inviteDto(i: Store.Invite) =
    InviteDto(i.id, "${server.url}/invite/${i.token}", i.maxUses, i.uses, isoTime(i.expiresAt), isoTime(i.createdAt))

/** The user whose request to the caller is pending; 404 when there is none. */
private fun Call.receivedFrom(username: String): Store.User =
    store.userByName(username)?.takeIf { u -> store.content.requests.any { it.fromId == u.id && it.toId == user.id } }
        ?: throw notFound("No such request")

private fun Call.relation(other: Store.User): String {
    val c = store.content
    return when {
        other.id == user.id -> Relation.SELF
        c.areFriends(user.id, other.id) -> Relation.FRIENDS
        c.requests.any { it.fromId == user.id && it.toId == other.id } -> Relation.SENT
        c.requests.any { it.fromId == other.id && it.toId == user.id } -> Relation.RECEIVED
        else -> Relation.NONE
    }
}

/** How many of [owner]'s items the caller may see, per kind. */
private fun Call.sharedCounts(owner: Store.User): SharedCountsDto {
    val c = store.content
    fun count(items: Collection<Owned>) = items.count { it.ownerId == owner.id && c.canSee(user.id, it) }
    return SharedCountsDto(count(c.activities.values), count(c.routes.values), count(c.photos.values), count(c.pois.values))
}

// ---- shared by the social areas ----

internal fun notFound(message: String = "Not found or not shared with you") = ApiException(404, "not_found", message)

/** A 409 without a code: the app reads it as "already done". */
internal fun duplicate(message: String) = ApiException(409, null, message)

internal fun Call.avatarUrl(u: Store.User): String? = store.content.avatarUrlOf(u.id)

internal fun Call.person(u: Store.User) = PersonDto(u.username, u.displayName, avatarUrl(u))

/** The user named [username] (ignoring case); 404 when unknown or when a block stands between them and the caller. */
internal fun Call.visibleUser(username: String): Store.User =
    store.userByName(username)?.takeIf { !store.content.blocked(user.id, it.id) } ?: throw notFound("No such user")
