/*
 * Turns a server VisibilityDefaultsDto into per-kind default visibilities plus the stravaLock,
 * privacyZones and trimM settings, and builds the body for changing one kind's default. from
 * decodes each kind's wire value through Visibility.fromWire and copies the other three fields
 * unchanged. get reads a kind back, and change goes the other way, setting only the chosen kind's
 * field to to.wire.
 */
package com.dorvoro.app.data

import com.dorvoro.app.api.ContentKind
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.api.VisibilityDefaultsDto
import com.dorvoro.app.api.VisibilityDefaultsMapDto

/** Per-kind default visibilities. UNKNOWN has every field unset. */
data class Defaults(
    val activity: Visibility? = null,
    val route: Visibility? = null,
    val photo: Visibility? = null,
    val poi: Visibility? = null,
    val stravaLock: String? = null,
    val privacyZones: Int? = null,
    val trimM: Int? = null,
) {
    /**
     * The when covers every ContentKind with no else, so a new kind fails to compile here until it
     * is mapped.
     */
    operator fun get(kind: ContentKind): Visibility? = when (kind) {
        ContentKind.ACTIVITY -> activity
        ContentKind.ROUTE -> route
        ContentKind.PHOTO -> photo
        ContentKind.POI -> poi
    }

    companion object {
        /**
         * Every field is null, so get returns null for every kind.
         */
        val UNKNOWN = Defaults()

        fun from(dto: VisibilityDefaultsDto): Defaults = Defaults(
            activity = Visibility.fromWire(dto.defaults.activity),
            route = Visibility.fromWire(dto.defaults.route),
            photo = Visibility.fromWire(dto.defaults.photo),
            poi = Visibility.fromWire(dto.defaults.poi),
            stravaLock = dto.stravaLock,
            privacyZones = dto.privacyZones,
            trimM = dto.trimM,
        )

        fun change(kind: ContentKind, to: Visibility): VisibilityDefaultsMapDto =
            when (kind) {
                ContentKind.ACTIVITY -> VisibilityDefaultsMapDto(activity = to.wire)
                ContentKind.ROUTE -> VisibilityDefaultsMapDto(route = to.wire)
                ContentKind.PHOTO -> VisibilityDefaultsMapDto(photo = to.wire)
                ContentKind.POI -> VisibilityDefaultsMapDto(poi = to.wire)
            }
    }
}
