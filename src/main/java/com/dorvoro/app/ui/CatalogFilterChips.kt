/*
 * Builds the removable filter chips shown for a route or activity catalogue query, one chip per
 * active criterion. Each builder checks the query's fields in a fixed sequence, so chip order
 * follows that sequence rather than the order in which filters were set. Every chip is made by
 * active, which may prefix a map layer name and also builds the remove label. Removing a chip
 * passes a transform to update that resets only its own criterion to an empty value: blank text,
 * null, the set minus one element, a fresh Bounds or DayRange, or false. The label helpers map
 * type strings and enum values to string resources.
 */
package com.dorvoro.app.ui

import android.content.Context
import com.dorvoro.app.R
import com.dorvoro.app.api.Visibility
import com.dorvoro.app.database.WalkStatus
import com.dorvoro.app.util.DateLabels

/**
 * Turns the active [RouteQuery] and [ActivityQuery] criteria into the chips shown
 * above a catalogue list. Opening a chip calls `open`, and removing it clears just
 * that one criterion.
 */
internal object CatalogFilterChips {

    /**
     * Chips for a route catalogue.
     *
     * When [onMap] is set, every chip names the routes layer it belongs to, and the
     * search text gets a chip of its own.
     */
    fun route(
        ctx: Context,
        query: RouteQuery,
        open: () -> Unit,
        update: ((RouteQuery) -> RouteQuery) -> Unit,
        onMap: Boolean = false,
    ): List<CatalogChips.Spec.Active> {
        val chips = mutableListOf<CatalogChips.Spec.Active>()
        // layer stays null off the map, so active leaves labels unprefixed; on the map it holds
        // the routes layer name.
        val layer = if (onMap) ctx.getString(R.string.map_search_layer_routes) else null

        // Search text gets a chip only on the map, and blank text gets none; the label shows the
        // trimmed text, and removing it sets text to an empty string.
        if (onMap && query.text.isNotBlank()) {
            val label = ctx.getString(R.string.chip_name, query.text.trim())
            chips += active(ctx, layer, label, open) { update { it.copy(text = "") } }
        }

        query.place?.let { place ->
            chips += active(ctx, layer, ctx.getString(R.string.chip_near_place, place.label), open) {
                update { it.copy(place = null) }
            }
        }

        // One chip per selected status. Each removal lambda captures its own status, so removing
        // one chip leaves the other statuses in the set.
        for (status in query.walkStatuses) {
            chips += active(ctx, layer, ctx.getString(walkLabel(status)), open) {
                update { it.copy(walkStatuses = it.walkStatuses - status) }
            }
        }

        query.folder?.let { name ->
            chips += active(ctx, layer, name, open) { update { it.copy(folder = null) } }
        }

        for (type in query.types) {
            chips += active(ctx, layer, typeLabel(ctx, type), open) {
                update { it.copy(types = it.types - type) }
            }
        }

        // isSet decides whether the chip appears. CatalogLabels.range picks the both-ends,
        // minimum-only or maximum-only wording, and removal replaces the whole range with a
        // default Bounds.
        if (query.distanceKm.isSet) {
            val label = ctx.getString(R.string.chip_distance, CatalogLabels.range(ctx, query.distanceKm))
            chips += active(ctx, layer, label, open) { update { it.copy(distanceKm = Bounds()) } }
        }
        if (query.elevationM.isSet) {
            val label = ctx.getString(R.string.chip_elevation, CatalogLabels.range(ctx, query.elevationM))
            chips += active(ctx, layer, label, open) { update { it.copy(elevationM = Bounds()) } }
        }
        // Created dates are wrapped in the chip_created wording. The activity date chip, by
        // contrast, shows the bare range.
        if (query.created.isSet) {
            val dates = DateLabels.range(query.created.from, query.created.to)
            val label = ctx.getString(R.string.chip_created, dates)
            chips += active(ctx, layer, label, open) { update { it.copy(created = DayRange()) } }
        }

        for (v in query.visibility) {
            chips += active(ctx, layer, ctx.getString(visibilityLabel(v)), open) {
                update { it.copy(visibility = it.visibility - v) }
            }
        }

        return chips
    }

    /** Chips for the activity catalogue, including one per activity source.
     *  [onMap] works as it does for routes. */
    fun activity(
        ctx: Context,
        query: ActivityQuery,
        open: () -> Unit,
        update: ((ActivityQuery) -> ActivityQuery) -> Unit,
        onMap: Boolean = false,
    ): List<CatalogChips.Spec.Active> {
        val chips = mutableListOf<CatalogChips.Spec.Active>()
        // Same layer rule as for routes, but it names the activities layer.
        val layer = if (onMap) ctx.getString(R.string.map_search_layer_activities) else null

        if (onMap && query.text.isNotBlank()) {
            val label = ctx.getString(R.string.chip_name, query.text.trim())
            chips += active(ctx, layer, label, open) { update { it.copy(text = "") } }
        }

        for (type in query.types) {
            chips += active(ctx, layer, typeLabel(ctx, type), open) {
                update { it.copy(types = it.types - type) }
            }
        }

        if (query.distanceKm.isSet) {
            val label = ctx.getString(R.string.chip_distance, CatalogLabels.range(ctx, query.distanceKm))
            chips += active(ctx, layer, label, open) { update { it.copy(distanceKm = Bounds()) } }
        }
        if (query.durationMin.isSet) {
            val label = ctx.getString(R.string.chip_duration, CatalogLabels.range(ctx, query.durationMin))
            chips += active(ctx, layer, label, open) { update { it.copy(durationMin = Bounds()) } }
        }
        if (query.elevationM.isSet) {
            val label = ctx.getString(R.string.chip_elevation, CatalogLabels.range(ctx, query.elevationM))
            chips += active(ctx, layer, label, open) { update { it.copy(elevationM = Bounds()) } }
        }
        // The date range text is the whole label, with no criterion name around it.
        if (query.dates.isSet) {
            val label = DateLabels.range(query.dates.from, query.dates.to)
            chips += active(ctx, layer, label, open) { update { it.copy(dates = DayRange()) } }
        }

        for (s in query.source) {
            chips += active(ctx, layer, ctx.getString(sourceLabel(s)), open) {
                update { it.copy(source = it.source - s) }
            }
        }
        for (v in query.visibility) {
            chips += active(ctx, layer, ctx.getString(visibilityLabel(v)), open) {
                update { it.copy(visibility = it.visibility - v) }
            }
        }
        // Favourites give a chip only while the flag is true; removing the chip sets it back to
        // false.
        if (query.favoritesOnly) {
            chips += active(ctx, layer, ctx.getString(R.string.filter_favorites_only), open) {
                update { it.copy(favoritesOnly = false) }
            }
        }

        return chips
    }

    /** Builds one chip; when a [layer] is given, the label is prefixed with it. */
    private fun active(
        ctx: Context,
        layer: String?,
        label: String,
        open: () -> Unit,
        remove: () -> Unit,
    ): CatalogChips.Spec.Active {
        // With a layer, the label is formatted through map_search_chip together with the layer
        // name; without one, it is used unchanged.
        val text = if (layer != null) {
            ctx.getString(R.string.map_search_chip, layer, label)
        } else {
            label
        }
        // removeLabel wraps the final, possibly prefixed text, so the remove action also names the
        // layer. Every chip shares the same open callback.
        return CatalogChips.Spec.Active(
            label = text,
            removeLabel = ctx.getString(R.string.list_filter_remove, text),
            onOpen = open,
            onRemove = remove,
        )
    }

    /**
     * Finds the pair in CatalogFilterSheet.TYPES whose first element equals type and resolves its
     * second element as a string resource. A type that is not listed falls back to the raw type
     * string.
     */
    fun typeLabel(ctx: Context, type: String): String =
        CatalogFilterSheet.TYPES.firstOrNull { it.first == type }?.second
            ?.let(ctx::getString) ?: type

    /**
     * An exhaustive when with no else, so adding a WalkStatus value fails compilation until it is
     * given a resource here.
     */
    fun walkLabel(status: WalkStatus): Int = when (status) {
        WalkStatus.WALKED -> R.string.walk_filter_walked
        WalkStatus.PARTLY_WALKED -> R.string.walk_filter_partly
        WalkStatus.NOT_WALKED -> R.string.walk_filter_not_walked
    }

    /**
     * Returns a resource id, not text; callers resolve it with getString.
     */
    fun sourceLabel(source: ActivitySource): Int = when (source) {
        ActivitySource.UPLOAD -> R.string.filter_source_upload
        ActivitySource.STRAVA -> R.string.filter_source_strava
    }

    /**
     * Shared by both builders, so each visibility value reads the same in route and activity
     * chips.
     */
    fun visibilityLabel(visibility: Visibility): Int = when (visibility) {
        Visibility.PUBLIC -> R.string.visibility_public
        Visibility.FRIENDS -> R.string.visibility_friends
        Visibility.PRIVATE -> R.string.visibility_private
    }
}
