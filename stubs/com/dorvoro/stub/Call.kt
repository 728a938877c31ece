// Stands in for the Dorvoro server's request handling: one request (query, bearer, JSON, form and
// multipart bodies) and its reply, with errors as {"detail":{"code","message"}}.
package com.dorvoro.stub

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import java.net.URLEncoder
import kotlinx.serialization.SerializationException
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** The wire format: defaults written, nulls left out, unknown keys ignored. */
val json = Json { encodeDefaults = true; explicitNulls = false; ignoreUnknownKeys = true }

/** An error answer: `{"detail":{"code":…,"message":…}}` with [status]; a null [code] is left out. */
class ApiException(val status: Int, val code: String?, message: String) : RuntimeException(message) {
    fun reply(): Reply = Reply.json(buildJsonObject {
        putJsonObject("detail") { code?.let { put("code", it) }; put("message", message) }
    }.toString(), status)
}

class Reply(
    val status: Int,
    val body: ByteArray = ByteArray(0),
    val contentType: String? = null,
    val headers: Map<String, String> = emptyMap(),
) {
    fun send(exchange: HttpExchange) {
        contentType?.let { exchange.responseHeaders.set("Content-Type", it) }
        headers.forEach { (k, v) -> exchange.responseHeaders.set(k, v) }
        // -1: no body at all (0 would mean a chunked one).
        exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
        if (body.isNotEmpty()) exchange.responseBody.write(body)
    }

    companion object {
        fun json(text: String, status: Int = 200) =
            Reply(status, text.toByteArray(), "application/json; charset=utf-8")

        fun html(text: String, status: Int = 200) = Reply(status, text.toByteArray(), "text/html; charset=utf-8")

        fun bytes(data: ByteArray, contentType: String, status: Int = 200) = Reply(status, data, contentType)

        fun redirect(location: String) = Reply(302, headers = mapOf("Location" to location))

        fun noContent() = Reply(204)
    }
}

/** Encodes [value] with the wire [json]. */
inline fun <reified T> ok(value: T, status: Int = 200): Reply = Reply.json(json.encodeToString(value), status)

class Call(val server: Server, val exchange: HttpExchange, val params: Map<String, String>) {
    val store: Store get() = server.store
    val method: String get() = exchange.requestMethod.uppercase()

    /** Query parameters, percent-decoded; repeated names keep every value. */
    val query: Map<String, List<String>> by lazy { parseForm(exchange.requestURI.toString().substringAfter('?', "").substringBefore('#')) }

    val body: ByteArray by lazy { exchange.requestBody.readBytes() }

    fun param(name: String): String = params.getValue(name)

    fun query(name: String): String? = query[name]?.firstOrNull()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    /** The signed-in user from `Authorization: Bearer …`; 401 when missing, unknown or expired. */
    val user: Store.User by lazy {
        val token = header("Authorization")?.takeIf { it.startsWith("Bearer ", ignoreCase = true) }
            ?.substring(7)?.trim()
            ?: throw ApiException(401, "not_authenticated", "Sign in first")
        store.userForAccessToken(token) ?: throw ApiException(401, "invalid_token", "The token is invalid or expired")
    }

    /** The JSON body as [T]; 422 when it doesn't read. */
    inline fun <reified T> body(): T = try {
        json.decodeFromString<T>(body.toString(Charsets.UTF_8))
    } catch (e: SerializationException) {
        throw ApiException(422, "invalid_body", e.message ?: "The body does not read")
    } catch (e: IllegalArgumentException) {
        throw ApiException(422, "invalid_body", e.message ?: "The body does not read")
    }

    /** An `application/x-www-form-urlencoded` body; the first value of each name. */
    fun form(): Map<String, String> =
        parseForm(body.toString(Charsets.UTF_8)).mapValues { it.value.first() }

    /** A `multipart/form-data` body. */
    fun multipart(): Multipart {
        val type = header("Content-Type") ?: ""
        val boundary = Regex("boundary=(\"?)([^\";]+)\\1").find(type)?.groupValues?.get(2)
            ?: throw ApiException(422, "invalid_body", "Expected multipart/form-data")
        return Multipart.parse(body, boundary)
    }
}

/** The parts of a `multipart/form-data` body: file parts (with a filename) and text parts. */
class Multipart(val parts: List<Part>) {
    class Part(val name: String, val filename: String?, val contentType: String?, val data: ByteArray) {
        val text: String get() = data.toString(Charsets.UTF_8)
    }

    fun part(name: String): Part? = parts.firstOrNull { it.name == name }

    fun file(name: String): Part? = parts.firstOrNull { it.name == name && it.filename != null }

    fun text(name: String): String? = part(name)?.text

    companion object {
        fun parse(body: ByteArray, boundary: String): Multipart {
            val delimiter = "--$boundary".toByteArray()
            val parts = mutableListOf<Part>()
            var pos = indexOf(body, delimiter, 0)
            while (pos >= 0) {
                var start = pos + delimiter.size
                // "--" after the delimiter closes the body.
                if (start + 1 < body.size && body[start] == '-'.code.toByte() && body[start + 1] == '-'.code.toByte()) break
                start = indexOf(body, CRLF, start).takeIf { it >= 0 }?.plus(2) ?: break
                val next = indexOf(body, delimiter, start).takeIf { it >= 0 } ?: break
                val headerEnd = indexOf(body, CRLF + CRLF, start).takeIf { it in 0 until next } ?: break
                val headers = String(body, start, headerEnd - start, Charsets.UTF_8).split("\r\n")
                    .mapNotNull { line -> line.split(':', limit = 2).takeIf { it.size == 2 } }
                    .associate { (k, v) -> k.trim().lowercase() to v.trim() }
                // The part's data ends at the CRLF before the next delimiter.
                val data = body.copyOfRange(headerEnd + 4, maxOf(headerEnd + 4, next - 2))
                val disposition = headers["content-disposition"] ?: ""
                val name = dispositionParam(disposition, "name")
                if (name != null) {
                    parts += Part(name, dispositionParam(disposition, "filename"), headers["content-type"], data)
                }
                pos = next
            }
            return Multipart(parts)
        }

        private val CRLF = "\r\n".toByteArray()

        private fun dispositionParam(disposition: String, key: String): String? =
            Regex("(?:^|;)\\s*$key=(\"([^\"]*)\"|[^;]*)").find(disposition)?.let { m ->
                m.groups[2]?.value ?: m.groupValues[1].trim()
            }

        private fun indexOf(data: ByteArray, pattern: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pattern.size) {
                for (j in pattern.indices) if (data[i + j] != pattern[j]) continue@outer
                return i
            }
            return -1
        }
    }
}

/** `a=1&b=x%20y` → `{a:[1], b:[x y]}` (also the query string). */
fun parseForm(text: String?): Map<String, List<String>> {
    if (text.isNullOrEmpty()) return emptyMap()
    val out = LinkedHashMap<String, MutableList<String>>()
    for (pair in text.split('&')) {
        if (pair.isEmpty()) continue
        val kv = pair.split('=', limit = 2)
        val key = URLDecoder.decode(kv[0], Charsets.UTF_8)
        out.getOrPut(key) { mutableListOf() } += URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
    }
    return out
}

/** Percent-decodes a path segment (`+` stays a plus). */
fun decodePath(segment: String): String = URLDecoder.decode(segment.replace("+", "%2B"), Charsets.UTF_8)

/** Percent-encodes a query value. */
fun encodeQuery(value: String): String = URLEncoder.encode(value, Charsets.UTF_8).replace("+", "%20")

/** Escapes text for HTML. */
fun esc(text: String?): String = (text ?: "").replace("&", "&amp;").replace("<", "&lt;")
    .replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;")
