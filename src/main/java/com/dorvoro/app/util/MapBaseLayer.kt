package com.dorvoro.app.util

import com.dorvoro.app.R
import org.osmdroid.tileprovider.tilesource.ITileSource
import org.osmdroid.tileprovider.tilesource.TileSourceFactory

/** Which basemap the user has asked for. */
enum class MapBaseLayer(
    val label: Int,
    val tiles: ITileSource,
    /** Street styles get the tone filter; photographs keep their own colour. */
    val toned: Boolean
) {
    /**
     * Street tiles take the MapTone filter.
     */
    STREET(R.string.map_base_street, TileSourceFactory.MAPNIK, toned = true),
    /**
     * Satellite colours are drawn without that filter.
     */
    SATELLITE(R.string.map_base_satellite, EsriWorldImagery, toned = false)
}
