package com.dorvoro.app.ui

import com.dorvoro.app.database.WalkStatus

/** Facet counts: [walk] maps each walk status to a count, while [folders]
 *  and [types] are (name, count) lists. */
data class RouteFacets(
    val walk: Map<WalkStatus, Int>,
    val folders: List<Pair<String, Int>>,
    val types: List<Pair<String, Int>>,
)
