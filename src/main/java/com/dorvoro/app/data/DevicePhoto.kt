package com.dorvoro.app.data

import android.net.Uri

/** A photo on this device. */
data class DevicePhoto(
    val id: Long,
    val uri: Uri,
    val name: String,
    /** Milliseconds since epoch. */
    val takenAt: Long,
)
