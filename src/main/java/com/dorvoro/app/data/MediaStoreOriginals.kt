/*
 * Marks MediaStore URIs as requiring the original file, and passes URIs from any other authority
 * through unchanged.
 */
package com.dorvoro.app.data

import android.net.Uri
import android.provider.MediaStore

object MediaStoreOriginals {
    fun shouldRequireOriginal(authority: String?): Boolean {
        return authority == MediaStore.AUTHORITY
    }

    fun of(uri: Uri): Uri {
        if (!shouldRequireOriginal(uri.authority)) return uri
        // If setRequireOriginal throws, the unmarked uri is returned instead.
        return runCatching { MediaStore.setRequireOriginal(uri) }.getOrDefault(uri)
    }
}
