package com.dorvoro.app.data

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.content.FileProvider
import com.dorvoro.app.api.ApiClient
import java.io.File

/**
 * Fetches a route from the server as a GPX or .FIT file and hands it to
 * whatever the phone offers through a share intent.
 */
object GpxExporter {

    /** Returns a share intent; the caller starts it. Throws on failure. */
    suspend fun exportRoute(context: Context, routeId: Long, title: String): Intent {
        val gpx = ApiClient.get(context).routeGpx(routeId, true).use { it.bytes() }
        return share(context, gpx, title, "gpx", MIME)
    }

    /** A friend's route, the same way, as GPX. */
    suspend fun exportFriendRoute(
        context: Context, username: String, routeId: Long, title: String,
    ): Intent {
        val gpx = ApiClient.social(context).routeGpx(username, routeId)
            .use { it.bytes() }
        return share(context, gpx, title, "gpx", MIME)
    }

    private const val MIME = "application/gpx+xml"
    private const val FIT_MIME = "application/vnd.ant.fit"

    /** Your own route as binary .FIT, handed to a share intent. */
    suspend fun exportRouteFit(context: Context, routeId: Long, title: String): Intent {
        val fit = ApiClient.get(context).routeFit(routeId).use { it.bytes() }
        return share(context, fit, title, extension = "fit", mime = FIT_MIME)
    }

    private fun share(
        context: Context,
        bytes: ByteArray,
        title: String,
        extension: String,
        mime: String,
    ): Intent {
        // Every share reuses this folder, so at most one export file is left in the cache at a
        // time.
        val dir = File(context.cacheDir, "exports").apply { mkdirs() }
        // One file at a time: clear whatever a previous share left behind.
        dir.listFiles()?.forEach { it.delete() }
        val file = File(dir, "${safeName(title)}.$extension")
        file.writeBytes(bytes)
        val uri: Uri =
            FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file)
        return Intent(Intent.ACTION_SEND).apply {
            type = mime
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_SUBJECT, title)
            // Without this grant the receiving app cannot open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    // Keeps letters, digits, '-', '_' and spaces; anything else becomes '_'.
    private fun safeName(title: String): String {
        // Non-ASCII letters pass isLetterOrDigit. For example, "Loop #3 / Hills" becomes "Loop _3
        // _ Hills"; a title of only spaces becomes "route".
        val cleaned = title.map { c ->
            if (c.isLetterOrDigit() || c == '-' || c == '_' || c == ' ') c else '_'
        }.joinToString("").trim()
        return (cleaned.ifBlank { "route" }).take(60)
    }
}
