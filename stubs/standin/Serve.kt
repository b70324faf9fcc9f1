// Stands in for nothing itself: the plumbing the stand-in servers in this folder share (Ollama.kt, Search.kt,
// Comfy.kt, GitHub.kt): command-line options, one JDK HttpServer on loopback, replies.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** The value after `--name` in [args], or null. */
internal fun option(args: Array<String>, name: String): String? =
    args.indexOf("--$name").takeIf { it >= 0 && it + 1 < args.size }?.let { args[it + 1] }

/** The arguments that are neither `--options` nor their values. */
internal fun positional(args: Array<String>): List<String> {
    val out = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
        if (args[i].startsWith("--")) i += 2 else out += args[i++]
    }
    return out
}

/**
 * Starts [name]'s server on `--bind` (default 127.0.0.1) and `--port` (default [port]; 0 picks a free one),
 * prints where it listens, and answers every request with [handle]. A throw becomes a 500 with `{"error":…}`.
 */
internal fun listen(args: Array<String>, port: Int, name: String, handle: (HttpExchange) -> Unit): HttpServer =
    serve(option(args, "bind") ?: "127.0.0.1", option(args, "port")?.toInt() ?: port, handle).also {
        println("standin $name: listening on http://${it.address.hostString}:${it.address.port}")
    }

/** An HttpServer on [bind]:[port] whose every request goes to [handle]. */
internal fun serve(bind: String, port: Int, handle: (HttpExchange) -> Unit): HttpServer =
    HttpServer.create(InetSocketAddress(bind, port), 0).apply {
        executor = Executors.newCachedThreadPool()
        createContext("/") { ex ->
            try {
                handle(ex)
            } catch (t: Throwable) {
                runCatching { ex.json(500, JsonObject(mapOf("error" to JsonPrimitive(t.message ?: t.toString())))) }
            } finally {
                ex.close()
            }
        }
        start()
    }

/** The request body as text. */
internal fun HttpExchange.text(): String = requestBody.readBytes().toString(Charsets.UTF_8)

/** The decoded query parameters (the first value of each). */
internal fun HttpExchange.params(): Map<String, String> =
    requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate { p ->
        val k = p.substringBefore('=')
        URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(p.substringAfter('=', ""), "UTF-8")
    }

internal fun HttpExchange.send(status: Int, body: ByteArray, type: String) {
    responseHeaders.set("Content-Type", type)
    if (status == 204) { sendResponseHeaders(204, -1); return }
    sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
    if (body.isNotEmpty()) responseBody.write(body)
}

internal fun HttpExchange.json(status: Int, body: JsonElement) =
    send(status, body.toString().toByteArray(), "application/json; charset=utf-8")

/** Words of three or more letters or digits, lowercased, without the commonest English ones. */
internal fun words(s: String): List<String> =
    Regex("[\\p{L}\\p{N}][\\p{L}\\p{N}'-]*[\\p{L}\\p{N}]|[\\p{L}\\p{N}]").findAll(s.lowercase())
        .map { it.value.removeSuffix("'s") }
        .filter { it.length >= 3 && it !in STOP }.toList()

internal val STOP = setOf(
    "the", "and", "for", "are", "but", "not", "you", "your", "yours", "all", "any", "can", "had", "her", "was", "one",
    "our", "out", "has", "him", "his", "how", "its", "may", "who", "did", "get", "got", "let", "say", "she", "too",
    "use", "that", "this", "with", "from", "they", "them", "then", "than", "there", "their", "what", "when", "where",
    "which", "while", "will", "would", "could", "should", "about", "into", "have", "been", "were", "also", "just",
    "like", "some", "such", "only", "very", "more", "most", "much", "over", "each", "other", "these", "those",
    "here", "does", "doing", "done", "it's", "i'm", "don't", "isn't", "yes", "okay", "really", "lol", "yeah",
)
