package com.dorvoro.app.util

import java.util.Locale

/** A point as a Google Maps link, and as the plain coordinates text shown beside it. */
object GoogleMapsLink {

    /** Opens a maps app (or the browser) at the point through an ACTION_VIEW intent. */
    fun url(lat: Double, lng: Double): String =
        "https://www.google.com/maps/search/?api=1&query=${coordinates(lat, lng).replace(" ", "")}"

    /** "lat, lng" with six decimals and a dot whatever the locale, so it can be pasted anywhere. */
    fun coordinates(lat: Double, lng: Double): String =
        String.format(Locale.ROOT, "%.6f, %.6f", lat, lng)
}
