package com.dorvoro.app.util

import java.net.URI

/**
 * Public profile, route and activity links on [HOST], parsed into typed values.
 * Works on non-Android value types like the other util files; opening the URL in a
 * browser stays the fallback for anything that doesn't parse.
 */
sealed interface AppLink {
    val username: String

    data class Profile(override val username: String) : AppLink
    data class Route(override val username: String, val id: Long) : AppLink
    data class Activity(override val username: String, val id: Long) : AppLink

    companion object {
        const val HOST = "dorvoro.example"
        private val USERNAME = Regex("[A-Za-z0-9_.-]+")

        /** Parse a public Dorvoro URL, or null when it isn't one of ours. */
        fun parse(url: String?): AppLink? {
            if (url == null) return null
            val uri = runCatching { URI(url) }.getOrNull() ?: return null
            if (uri.scheme != "https" || !HOST.equals(uri.host, ignoreCase = true)) return null

            // getPath decodes percent-encoding.
            val parts = uri.path.orEmpty().trim(' ').split('/')
            if (parts.size !in 2..4 || parts[0].isNotEmpty()) return null

            val username = parts[1].takeIf { USERNAME.matches(it) } ?: return null
            if (parts.size == 2) return Profile(username)
            if (parts.size != 4) return null

            val id = parts[3].takeIf { s -> s.all(Char::isDigit) }?.toLongOrNull()
                ?.takeIf { it > 0 } ?: return null
            return when (parts[2]) {
                "routes" -> Route(username, id)
                "activities" -> Activity(username, id)
                else -> null
            }
        }
    }
}
