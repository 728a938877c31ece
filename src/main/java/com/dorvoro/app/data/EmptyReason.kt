package com.dorvoro.app.data

/**
 * DevicePhotos.emptyReason picks one; NOT_EMPTY wins whenever the count is positive.
 */
enum class EmptyReason {
    /** There are photos, so there is nothing to explain. */
    NOT_EMPTY,
    /** No access to the gallery. */
    NO_ACCESS,
    /** Limited access found nothing among the selected photos. */
    ONLY_SELECTED_PHOTOS,
    /** Access is granted but there are no photos. */
    NO_PHOTOS,
}
