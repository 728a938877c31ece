// Stands in for the Dorvoro server's own-photo calls: /api/photos/ (pages or a box, upload with
// the position rule, caption and audience, delete) and the image and thumbnail files.
package com.dorvoro.stub

import java.util.Collections
import java.util.WeakHashMap
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull

/** Uploads above this size are refused with 413. */
const val MAX_PHOTO_BYTES = 20 * 1024 * 1024

/** The longest side of a thumbnail, in pixels. */
private const val THUMB_PX = 320

private val thumbs: MutableMap<Photo, ByteArray> = Collections.synchronizedMap(WeakHashMap())

fun Server.photoRoutes() {
    get("/api/photos/") {
        val own = store.content.photos.values.filter { it.ownerId == user.id }.sortedBy { it.id }
        val shown = if (query("min_lat") != null) {
            val box = Geo.Box(number("min_lat"), number("max_lat"), number("min_lng"), number("max_lng"))
            own.filter { box.contains(it.lat, it.lng) }
        } else {
            own.drop(query("offset")?.toIntOrNull() ?: 0).take(query("limit")?.toIntOrNull() ?: 500)
        }
        ok(shown.map(::photoDto))
    }

    post("/api/photos/") {
        val u = user
        val form = multipart()
        val file = form.file("file") ?: throw ApiException(422, "file_missing", "Attach a photo")
        // The whole body is read first, so the client gets the 413 rather than a broken upload.
        if (file.data.size > MAX_PHOTO_BYTES) throw tooLarge()
        val mime = imageType(file.data) ?: file.contentType?.takeIf { it.startsWith("image/") }
            ?: throw ApiException(422, "not_an_image", "The file is not an image")
        val activity = form.text("activity_id")?.let { id ->
            store.content.activities[id.trim().toLongOrNull()]?.takeIf { it.ownerId == u.id } ?: throw noSuchItem()
        }
        val poi = form.text("poi_id")?.let { id ->
            store.content.pois[id.trim().toLongOrNull()]?.takeIf { it.ownerId == u.id } ?: throw noSuchItem()
        }
        val lat = form.text("lat")?.trim()?.toDoubleOrNull()
        val lng = form.text("lng")?.trim()?.toDoubleOrNull()
        // The form's position, else the place's; an activity alone doesn't place a photo.
        val (pLat, pLng) = when {
            lat != null && lng != null -> lat to lng
            poi != null -> poi.lat to poi.lng
            else -> throw ApiException(422, "photo_without_position", "The photo has no position; choose a place for it")
        }
        ok(photoDto(store.createPhoto(u, file.data, pLat, pLng, activity?.id, poi?.id, mime = mime)), 201)
    }

    // Either PhotoUpdateDto ({caption}) or PhotoVisibilityBody ({visibility} or {follows_parent:true}).
    patch("/api/photos/{id}") {
        val p = ownPhoto()
        val changes = body<JsonObject>()
        val visibility = (changes["visibility"] as? JsonPrimitive)?.takeIf { it.isString }?.content?.let { audience(it) }
        val follows = (changes["follows_parent"] as? JsonPrimitive)?.booleanOrNull
        if ("caption" !in changes && visibility == null && follows == null) {
            throw ApiException(422, "invalid_body", "Send a caption or a visibility")
        }
        if ("caption" in changes) {
            val caption = changes["caption"]
            p.caption = if (caption is JsonPrimitive && caption !is JsonNull) caption.content.trim().ifEmpty { null } else null
        }
        when {
            visibility != null -> { p.ownVisibility = visibility; p.followsParent = false }
            follows == true -> p.followsParent = true
            // Leaving the parent keeps the audience the photo had.
            follows == false -> { p.ownVisibility = p.visibility; p.followsParent = false }
        }
        ok(photoDto(p))
    }

    delete("/api/photos/{id}") {
        store.content.photos.remove(ownPhoto().id)
        Reply.noContent()
    }

    get("/api/photos/{id}/file") { visiblePhoto().let { imageReply(it.bytes, it.mime) } }

    get("/api/photos/{id}/thumb") {
        val p = visiblePhoto()
        val thumb = thumbs.getOrPut(p) { scaledImage(p.bytes, THUMB_PX, Exif.read(p.bytes).orientation) ?: ByteArray(0) }
        if (thumb.isEmpty()) imageReply(p.bytes, p.mime) else imageReply(thumb, "image/jpeg")
    }
}

private fun tooLarge() = ApiException(413, "too_large", "The photo is larger than ${MAX_PHOTO_BYTES / 1024 / 1024} MB")

private fun Call.ownPhoto(): Photo = store.content.photos[idParam()]?.takeIf { it.ownerId == user.id } ?: throw noSuchItem()

/** Photos are served to whoever may see them, so friends' items can link here too. */
private fun Call.visiblePhoto(): Photo = store.content.photos[idParam()]?.takeIf { store.content.canSee(user.id, it) } ?: throw noSuchItem()
