package com.dorvoro.app.ui

import com.dorvoro.app.api.ApiClient
import com.dorvoro.app.api.PhotoDto
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Background loader for [MapFragment.loadNavExtras]: fetches the photos
 *  inside the bounding box of the given coordinates, padded on each side. */
internal class PhotosInBoxLoader(
    private val fragment: MapFragment,
    private val lats: List<Double>,
    private val lngs: List<Double>,
) {
    suspend fun load(): List<PhotoDto> {
        return withContext(Dispatchers.IO) {
            val api = ApiClient.get(fragment.requireContext())
            // Pads each edge 0.004 degrees: lat 10.0 alone gives 9.996 to 10.004.
            val pad = 0.004
            // Empty lats or lngs make min() throw.
            api.photosInBox(
                lats.min() - pad, lats.max() + pad,
                lngs.min() - pad, lngs.max() + pad,
            )
        }
    }
}
