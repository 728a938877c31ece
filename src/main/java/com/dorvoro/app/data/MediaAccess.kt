package com.dorvoro.app.data

/**
 * How much of the phone's media we can see.
 */
enum class MediaAccess {
    /** READ_MEDIA_IMAGES on 33+, READ_EXTERNAL_STORAGE on older: the whole library. */
    FULL,

    /** Android 14's "Select photos": only what the user picked in the system picker. */
    LIMITED,

    /** Never asked, or denied. */
    NONE;

    /**
     * Pure from OS facts, so the decision is testable without a device:
     * media images granted on 33+, or external storage granted before 33, is FULL;
     * 34+ without media images but with the user-selected grant is LIMITED; anything else is NONE.
     */
    companion object {
        fun of(
            sdkInt: Int,
            readMediaImages: Boolean,
            readExternalStorage: Boolean,
            userSelected: Boolean,
        ): MediaAccess = when {
            // FULL is tested first, so on 34+ both grants give FULL. readExternalStorage counts
            // only below 33, and userSelected only from 34. Example: sdk 34 with only userSelected
            // gives LIMITED, but sdk 33 gives NONE.
            sdkInt >= 33 && readMediaImages -> FULL
            sdkInt < 33 && readExternalStorage -> FULL
            sdkInt >= 34 && userSelected -> LIMITED
            else -> NONE
        }
    }
}
