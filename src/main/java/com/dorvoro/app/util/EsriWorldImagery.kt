/*
 * An osmdroid tile source for satellite imagery at zooms 0 to 19 in 256 px tiles; osmdroid asks it
 * for each tile's URL by packed tile index.
 */
package com.dorvoro.app.util

import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/** Esri World Imagery satellite tiles; the service orders the path zoom/row(y)/column(x). */
object EsriWorldImagery : OnlineTileSourceBase(
    "EsriWorldImagery",
    0,
    19,
    256,
    ".jpg",
    arrayOf("https://server.arcgisonline.com/ArcGIS/rest/services/World_Imagery/MapServer/tile/"),
    "Tiles © Esri, Maxar, Earthstar Geographics, and the GIS User Community",
) {
    /**
     * Unpacks the index with y before x, so zoom 3, x 5, y 2 gives the base plus "3/2/5".
     */
    override fun getTileURLString(pMapTileIndex: Long): String =
        baseUrl + MapTileIndex.getZoom(pMapTileIndex) + "/" +
            MapTileIndex.getY(pMapTileIndex) + "/" + MapTileIndex.getX(pMapTileIndex)
}
