// Stands in for the Dorvoro server (https://dorvoro.example): the HTTP core of the local stand-in,
// started in-process on 127.0.0.1. Area files (AuthRoutes.kt, UpdateRoutes.kt, …) register the routes.
package com.dorvoro.stub

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

typealias Handler = Call.() -> Reply

class Server(val store: Store = Store()) {
    private class Route(val method: String, val segments: List<String>, val handler: Handler) {
        /** Literal segments outrank `{param}` ones, earlier segments first (`tracks-bundle` beats `{id}`). */
        val rank: Long = segments.fold(0L) { acc, s -> acc * 2 + if (s.startsWith("{")) 0 else 1 }

        fun match(path: List<String>): Map<String, String>? {
            if (path.size != segments.size) return null
            val params = HashMap<String, String>()
            for ((pattern, actual) in segments.zip(path)) {
                if (pattern.startsWith("{")) params[pattern.trim('{', '}')] = decodePath(actual)
                else if (pattern != actual) return null
            }
            return params
        }
    }

    private val routes = mutableListOf<Route>()
    private var http: HttpServer? = null
    private var pool: ExecutorService? = null

    /** `http://127.0.0.1:<port>`, no trailing slash; set by [start]. */
    lateinit var url: String
        private set

    init {
        // Each area adds its routes here.
        authRoutes()
        updateRoutes()
        activityRoutes()
        routeRoutes()
        poiRoutes()
        photoRoutes()
        visibilityRoutes()
        relatedRoutes()
        statsRoutes()
        friendRoutes()
        sharedRoutes()
        notificationRoutes()
        feedRoutes()
        mapFriendsRoutes()
    }

    fun route(method: String, pattern: String, handler: Handler) {
        routes += Route(method, segments(pattern), handler)
    }

    fun get(pattern: String, handler: Handler) = route("GET", pattern, handler)
    fun post(pattern: String, handler: Handler) = route("POST", pattern, handler)
    fun put(pattern: String, handler: Handler) = route("PUT", pattern, handler)
    fun patch(pattern: String, handler: Handler) = route("PATCH", pattern, handler)
    fun delete(pattern: String, handler: Handler) = route("DELETE", pattern, handler)

    /** Binds 127.0.0.1 on [port] (0 = a free one) and starts answering. */
    fun start(port: Int = 0): Server {
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
        val threads = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        server.executor = threads
        server.createContext("/") { exchange -> exchange.use { dispatch(it) } }
        server.start()
        http = server
        pool = threads
        url = "http://127.0.0.1:${server.address.port}"
        return this
    }

    fun stop() {
        http?.stop(0)
        pool?.shutdownNow()
        http = null
        pool = null
    }

    private fun dispatch(exchange: HttpExchange) {
        // The request line as sent: a target like `//api/x` would otherwise parse as host `api`.
        val path = segments(exchange.requestURI.toString().substringBefore('?'))
        val method = exchange.requestMethod.uppercase()
        val matching = routes.mapNotNull { r -> r.match(path)?.let { r to it } }
        val found = matching.filter { it.first.method == method }.maxByOrNull { it.first.rank }
        val reply = try {
            when {
                found != null -> {
                    val call = Call(this, exchange, found.second)
                    synchronized(store) { found.first.handler(call) }
                }
                matching.isNotEmpty() -> throw ApiException(405, "method_not_allowed", "Method not allowed")
                else -> throw ApiException(404, "not_found", "Not found")
            }
        } catch (e: ApiException) {
            e.reply()
        } catch (e: Exception) {
            e.printStackTrace()
            ApiException(500, "internal_error", e.toString()).reply()
        }
        try {
            reply.send(exchange)
        } catch (_: IOException) {
            // The client went away; nothing to answer.
        }
    }

    companion object {
        /** Path segments with empty ones dropped, so `//` collapses and a trailing slash is optional. */
        internal fun segments(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }
    }
}
