package com.dorvoro.app.api

import java.net.URI

/**
 * The hostnames this server has answered to, and how a stored address is
 * settled against the current one.
 */
object ServerHosts {
    /** The JVM system property `dorvoro.server`, when set, points the app at another server. */
    val SERVER_URL: String = System.getProperty("dorvoro.server") ?: "https://dorvoro.example"

    // Old host this server used to live at, mapped to the host that replaced it.
    private val renamed = mapOf(
        "geo.example" to "dorvoro.example",
    )

    data class Pin(val rewrite: Boolean, val endSession: Boolean)

    /**
     * What to do with a stored base URL at startup. Anything that is not exactly
     * the current address is rewritten; credentials stored against a host that is
     * not this server end the session.
     */
    fun pin(stored: String?, hasCredentials: Boolean): Pin = when {
        // Nothing stored: write the current address and keep any credentials.
        stored == null -> Pin(rewrite = true, endSession = false)
        // An old hostname of this server counts as this server, so its credentials survive; the
        // address is rewritten only when its text differs, e.g. a trailing slash.
        isThisServer(stored) -> Pin(rewrite = stored != SERVER_URL, endSession = false)
        else -> Pin(rewrite = true, endSession = hasCredentials)
    }

    /**
     * Rewrites an old hostname of this server to its current one. Anything else,
     * including a URL that cannot be parsed, is returned unchanged.
     */
    fun canonical(url: String): String {
        // Trimmed before parsing; a parse failure returns the input untrimmed.
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return url
        val host = uri.host?.lowercase()
        // Hosts are lowercased for lookup; a null or unlisted host returns the input unchanged.
        val replacement = renamed[host] ?: return url
        // Only the host is swapped; scheme, port, path, query and fragment are kept.
        return URI(uri.scheme, uri.userInfo, replacement, uri.port, uri.path, uri.query, uri.fragment).toString()
    }

    /**
     * The old hostname that [host] replaced, or [host] itself.
     */
    fun identity(host: String): String =
        renamed.entries.firstOrNull { it.value == host }?.key ?: host

    private fun isThisServer(url: String): Boolean {
        // An unparseable address yields a null host and so never counts as this server.
        val host = runCatching { URI(canonical(url.trim())).host }.getOrNull()?.lowercase()
        return host == URI(SERVER_URL).host
    }
}
