// Stands in for the Dorvoro server's own-place calls: /api/pois/ (list, create, edit or change the
// audience, delete keeping the photos).
package com.dorvoro.stub

import com.dorvoro.app.api.PoiCreateDto
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

fun Server.poiRoutes() {
    get("/api/pois/") { ok(store.content.pois.values.filter { it.ownerId == user.id }.map(::poiDto)) }

    post("/api/pois/") {
        val p = body<PoiCreateDto>()
        val title = p.title.trim().ifEmpty { throw ApiException(422, "title_missing", "Give the place a title") }
        if (p.lat !in -90.0..90.0 || p.lng !in -180.0..180.0) throw ApiException(422, "invalid_position", "The position is outside the map")
        ok(poiDto(store.createPoi(user, title, p.lat, p.lng, p.category.trim().ifEmpty { "other" }, p.description?.trim()?.ifEmpty { null })), 201)
    }

    // Either PoiUpdateDto (title, category, description: an absent description clears it) or VisibilityBody.
    patch("/api/pois/{id}") {
        val poi = ownPoi()
        val changes = body<JsonObject>()
        fun text(key: String) = (changes[key] as? JsonPrimitive)?.takeIf { it.isString }?.content
        val visibility = text("visibility")?.let { audience(it) }
        val title = text("title")?.trim()
        if (title == null && visibility == null) throw ApiException(422, "invalid_body", "Send a title or a visibility")
        if (title != null) {
            poi.title = title.ifEmpty { throw ApiException(422, "title_missing", "Give the place a title") }
            poi.category = text("category")?.trim()?.ifEmpty { null } ?: poi.category
            poi.description = text("description")?.trim()?.ifEmpty { null }
        }
        // Photos that follow the place take its audience through Content.photoVisibility.
        if (visibility != null) poi.visibility = visibility
        ok(poiDto(poi))
    }

    delete("/api/pois/{id}") {
        val poi = ownPoi()
        store.content.photos.values.filter { it.poiId == poi.id }.forEach { it.poiId = null }
        store.content.pois.remove(poi.id)
        Reply.noContent()
    }
}

fun Call.ownPoi(): Poi = store.content.pois[idParam()]?.takeIf { it.ownerId == user.id } ?: throw noSuchItem()
