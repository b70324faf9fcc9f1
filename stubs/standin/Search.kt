// Stands in for SearxNG, the metasearch engine (https://docs.searxng.org): a small working replacement of its JSON
// search, `GET /search?q=QUERY&format=json`, that searches the text files of one folder instead of the web.
// Started as `java -cp target/svayad.jar standin.SearchKt [--port 8888] [--bind 127.0.0.1] FOLDER`;
// `svayad set search URL`.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlin.system.exitProcess
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

fun main(args: Array<String>) {
    val folder = positional(args).firstOrNull()?.let(::File)?.takeIf { it.isDirectory } ?: run {
        System.err.println("usage: standin.SearchKt [--port 8888] [--bind ADDR] FOLDER  (a folder of text files to search)")
        exitProcess(64)
    }
    Search.serve(args, folder)
}

object Search {
    /** Serves on `--port` (default 8888, SearxNG's own), searching [folder] afresh on every request. */
    fun serve(args: Array<String>, folder: File): HttpServer = listen(args, 8888, "search") { ex -> route(ex, folder) }

    private fun route(ex: HttpExchange, folder: File) {
        if (ex.requestURI.path != "/search" || ex.requestMethod != "GET") {
            return ex.send(404, "Not Found".toByteArray(), "text/plain")
        }
        val p = ex.params()
        // SearxNG answers 403 for an output format its settings don't enable; this one enables only json.
        if (p["format"] != "json") return ex.send(403, "Forbidden".toByteArray(), "text/plain")
        val q = p["q"]?.trim().orEmpty()
        if (q.isEmpty()) return ex.json(400, JsonObject(mapOf("error" to JsonPrimitive("q is required"))))
        val found = search(folder, q)
        ex.json(200, buildJsonObject {
            put("query", q)
            put("number_of_results", found.size)
            putJsonArray("results") {
                found.forEachIndexed { i, hit ->
                    add(buildJsonObject {
                        put("url", hit.file.toPath().toUri().toString())
                        put("title", hit.title)
                        put("content", hit.snippet)
                        put("engine", "files")
                        putJsonArray("engines") { add(JsonPrimitive("files")) }
                        putJsonArray("positions") { add(JsonPrimitive(i + 1)) }
                        put("score", hit.score)
                        put("category", "general")
                    })
                }
            }
            for (empty in listOf("answers", "corrections", "infoboxes", "suggestions", "unresponsive_engines")) put(empty, JsonArray(emptyList()))
        })
    }

    private class Hit(val file: File, val title: String, val snippet: String, val score: Double)

    /** Text files under [folder] that hold words of [q], best first: more of the query's words, then more mentions
     *  (a mention in the title or file name counts three times). */
    private fun search(folder: File, q: String): List<Hit> {
        val terms = words(q).ifEmpty { q.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() } }.distinct()
        return folder.walkTopDown().onEnter { !it.name.startsWith(".") || it == folder }
            .filter { it.isFile && it.length() < 2_000_000 }
            .mapNotNull { f ->
                val raw = runCatching { f.readBytes() }.getOrNull() ?: return@mapNotNull null
                if (raw.take(4096).any { it == 0.toByte() }) return@mapNotNull null   // not text
                var text = raw.toString(Charsets.UTF_8)
                if (f.extension.lowercase() in setOf("html", "htm")) text = text.replace(Regex("(?s)<(script|style).*?</\\1>|<[^>]+>"), " ")
                val title = text.lines().map { it.trim().trimStart('#', ' ') }.firstOrNull { it.isNotBlank() }?.take(120) ?: f.name
                val lower = text.lowercase()
                val head = (title + " " + f.nameWithoutExtension).lowercase()
                val counts = terms.associateWith { t -> Regex(Regex.escape(t)).findAll(lower).count() + 3 * Regex(Regex.escape(t)).findAll(head).count() }
                val matched = counts.count { it.value > 0 }
                if (matched == 0) return@mapNotNull null
                // The snippet sits around the first mention of the rarest word found.
                val key = counts.filter { it.value > 0 }.minByOrNull { it.value }!!.key
                val at = lower.indexOf(key).coerceAtLeast(0)
                val from = text.lastIndexOfAny(charArrayOf('\n', '.'), at).let { if (it < 0 || at - it > 200) (at - 120).coerceAtLeast(0) else it + 1 }
                val snippet = text.substring(from, (from + 300).coerceAtMost(text.length)).replace(Regex("\\s+"), " ").trim()
                Hit(f, title, snippet, matched + counts.values.sum() / 100.0)
            }
            .sortedByDescending { it.score }
            .take(20).toList()
    }
}
