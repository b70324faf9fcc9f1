// Stands in for Ollama, the local model server (https://ollama.com): a plain stand-in for the model that answers
// what svayad calls, POST /api/chat (plain, with `format: "json"`, with `tools`; streamed or not), POST /api/embed
// and GET /api/ps, every answer computed from the request (no model, no canned text). Started as
// `java -cp target/svayad.jar standin.OllamaKt [--port 11434] [--bind 127.0.0.1]`; `svayad set ollama URL`.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.time.Instant
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.sqrt
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun main(args: Array<String>) {
    Ollama.serve(args)
}

object Ollama {
    /** Serves on `--port` (default 11434). */
    fun serve(args: Array<String>): HttpServer = listen(args, 11434, "ollama", ::route)

    /** Model name to the time (ms) it stays loaded, from each request's `keep_alive`. */
    private val loaded = ConcurrentHashMap<String, Long>()

    private fun route(ex: HttpExchange) {
        // Only these three routes are answered, and every other path gets the 404 text, whereas
        // Ollama also serves endpoints such as /api/generate, /api/tags, /api/show and /api/pull.
        when (ex.requestMethod to ex.requestURI.path) {
            "POST" to "/api/chat" -> chat(ex)
            "POST" to "/api/embed" -> embed(ex)
            "GET" to "/api/ps" -> ps(ex)
            else -> ex.send(404, "404 page not found".toByteArray(), "text/plain")
        }
    }

    private fun error(ex: HttpExchange, status: Int, message: String) =
        ex.json(status, JsonObject(mapOf("error" to JsonPrimitive(message))))

    private fun request(ex: HttpExchange): JsonObject? =
        runCatching { Json.parseToJsonElement(ex.text()) as? JsonObject }.getOrNull()

    // — /api/chat ————————————————————————————————————————————————————————————————

    private fun chat(ex: HttpExchange) {
        val req = request(ex) ?: return error(ex, 400, "invalid JSON in the request body")
        // Any non-blank model name is accepted and answered. Ollama instead returns an error when
        // the named model has not been pulled.
        val model = req.str("model")?.takeIf { it.isNotBlank() } ?: return error(ex, 400, "model is required")
        val messages = (req["messages"] as? JsonArray).orEmpty().filterIsInstance<JsonObject>()
        val tools = (req["tools"] as? JsonArray).orEmpty().mapNotNull(::toolOf)
        // Any non-null format switches to JSON mode. That includes a JSON schema object, whose
        // fields are never read here, whereas Ollama constrains its output to the schema it is
        // given. Sampling fields such as `options` are ignored, although Ollama applies them.
        val format = req["format"]?.takeIf { it !is JsonNull }
        val stream = (req["stream"] as? JsonPrimitive)?.content?.toBooleanStrictOrNull() ?: true
        keep(model, req["keep_alive"])
        val started = System.nanoTime()
        // The content and tool calls come from rule-based reading of the messages, not from
        // generation. They depend only on the request, so sending the same request twice yields
        // the same answer.
        val (content, calls) = Mind(messages, tools, format != null).answer()
        val toolCalls = calls.takeIf { it.isNotEmpty() }?.let { cs ->
            JsonArray(cs.mapIndexed { i, (name, args) ->
                buildJsonObject {
                    put("id", "call_" + Integer.toHexString((name + args + i).hashCode()))
                    putJsonObject("function") { put("index", i); put("name", name); put("arguments", args) }
                }
            })
        }
        // Counts here are words of the message contents, split by the same words helper used
        // elsewhere. Ollama counts tokens, and its prompt count includes the chat template.
        val promptCount = messages.sumOf { words(it.str("content").orEmpty()).size }
        fun message(text: String, withCalls: Boolean) = buildJsonObject {
            put("role", "assistant")
            put("content", text)
            if (withCalls && toolCalls != null) put("tool_calls", toolCalls)
        }
        fun last(evals: Int) = buildJsonObject {
            put("model", model)
            put("created_at", Instant.now().toString())
            put("message", message("", !stream))
            // The reason is always "stop", whereas Ollama can end with "length" when the
            // prediction limit is hit.
            put("done_reason", "stop")
            put("done", true)
            put("total_duration", System.nanoTime() - started)
            // This is fixed at 0, whereas Ollama reports the time actually spent loading the
            // model.
            put("load_duration", 0)
            put("prompt_eval_count", promptCount)
            put("eval_count", evals)
        }
        if (!stream) {
            val whole = last(words(content).size).let { JsonObject(it + ("message" to message(content, true))) }
            return ex.json(200, whole)
        }
        // Streamed: one JSON line per piece of the answer, the tool calls with the first, then the closing line.
        ex.responseHeaders.set("Content-Type", "application/x-ndjson")
        ex.sendResponseHeaders(200, 0)
        // Each streamed piece is one run of non-space characters plus the whitespace after it. For
        // example, "Hi there." streams as "Hi " and then "there.", where Ollama would stream model
        // tokens. An empty answer still streams one empty piece before the closing line.
        val pieces = Regex("\\S+\\s*|\\s+").findAll(content).map { it.value }.toList().ifEmpty { listOf("") }
        pieces.forEachIndexed { i, piece ->
            val line = buildJsonObject {
                put("model", model)
                put("created_at", Instant.now().toString())
                put("message", message(piece, i == 0))
                put("done", false)
            }
            ex.responseBody.write((line.toString() + "\n").toByteArray())
            ex.responseBody.flush()
        }
        ex.responseBody.write((last(pieces.size).toString() + "\n").toByteArray())
    }

    /** Remembers [model] as loaded for its keep_alive ("30m", "10s", "1h", seconds; negative = always; 0 = unload). */
    private fun keep(model: String, keepAlive: JsonElement?) {
        val raw = (keepAlive as? JsonPrimitive)?.content ?: "5m"
        val m = Regex("^(-?\\d+(?:\\.\\d+)?)(ms|s|m|h)?$").find(raw.trim())
        val n = m?.groupValues?.get(1)?.toDoubleOrNull() ?: 300.0
        val ms = n * when (m?.groupValues?.get(2)) { "ms" -> 1.0; "m" -> 60_000.0; "h" -> 3_600_000.0; else -> 1000.0 }
        when {
            n < 0 -> loaded[model] = Long.MAX_VALUE
            n == 0.0 -> loaded.remove(model)
            else -> loaded[model] = System.currentTimeMillis() + ms.toLong()
        }
    }

    // — /api/embed ———————————————————————————————————————————————————————————————

    private fun embed(ex: HttpExchange) {
        val req = request(ex) ?: return error(ex, 400, "invalid JSON in the request body")
        val model = req.str("model")?.takeIf { it.isNotBlank() } ?: return error(ex, 400, "model is required")
        val inputs = when (val i = req["input"]) {
            is JsonArray -> i.map { (it as? JsonPrimitive)?.content.orEmpty() }
            is JsonPrimitive -> listOf(i.content)
            else -> return error(ex, 400, "input is required")
        }
        keep(model, req["keep_alive"])
        ex.json(200, buildJsonObject {
            put("model", model)
            // Each input becomes a 256-long hashed word vector, whatever the model is. The length
            // of Ollama's embeddings depends on the model that produced them.
            putJsonArray("embeddings") { inputs.forEach { add(JsonArray(vector(it).map(::JsonPrimitive))) } }
            put("prompt_eval_count", inputs.sumOf { words(it).size })
        })
    }

    /** A unit vector of hashed word (and word-pair) counts: texts that share words point the same way. */
    internal fun vector(text: String, size: Int = 256): List<Float> {
        val v = FloatArray(size)
        val ws = Regex("[\\p{L}\\p{N}]+").findAll(text.lowercase()).map { stem(it.value) }.filter { it !in STOP }.toList()
        ws.forEach { v[Math.floorMod(it.hashCode(), size)] += 1f }
        ws.zipWithNext().forEach { (a, b) -> v[Math.floorMod("$a $b".hashCode(), size)] += 0.5f }
        if (ws.isEmpty()) v[0] = 1f
        val norm = sqrt(v.sumOf { it.toDouble() * it }).toFloat()
        return v.map { it / norm }
    }

    // — /api/ps ——————————————————————————————————————————————————————————————————

    private fun ps(ex: HttpExchange) {
        val now = System.currentTimeMillis()
        loaded.entries.removeIf { it.value <= now }
        ex.json(200, buildJsonObject {
            putJsonArray("models") {
                loaded.forEach { (name, until) ->
                    // The size follows the parameter count in the name ("20b" → 20 billion at ~4.5 bits), else 300 MB.
                    val billions = Regex("(\\d+(?:\\.\\d+)?)b\\b").find(name.lowercase())?.groupValues?.get(1)?.toDouble()
                    // The size is estimated from the name alone at 0.56 bytes per parameter, so
                    // "llama3:8b" gives 4.48 GB, and `size_vram` below repeats it. Ollama reports
                    // the memory the loaded model actually uses.
                    val size = billions?.let { (it * 1e9 * 0.56).toLong() } ?: 300_000_000L
                    add(buildJsonObject {
                        put("name", name)
                        put("model", name)
                        put("size", size)
                        // The digest is the hex form of the name's String hash, at most eight
                        // characters long. Ollama reports the model's sha256 digest. The format
                        // and quantization values below are fixed here rather than read from any
                        // model file.
                        put("digest", Integer.toHexString(name.hashCode()))
                        putJsonObject("details") {
                            put("format", "gguf")
                            put("family", name.substringBefore(':').substringBefore('-'))
                            put("parameter_size", billions?.let { "${it}B" } ?: "?")
                            put("quantization_level", "Q4_K_M")
                        }
                        put("expires_at", if (until == Long.MAX_VALUE) "2318-01-01T00:00:00Z" else Instant.ofEpochMilli(until).toString())
                        put("size_vram", size)
                    })
                }
            }
        })
    }

    // — the "model" ——————————————————————————————————————————————————————————————

    /** A tool offered in the request, in either shape: Ollama's `{type, function:{name, description, parameters}}`
     *  or `{name, description, input_schema}`. */
    private class Tool(val name: String, val description: String, val params: List<Pair<String, String>>, val required: Set<String>)

    private fun toolOf(e: JsonElement): Tool? {
        val o = e as? JsonObject ?: return null
        val fn = o["function"] as? JsonObject ?: o
        val name = fn.str("name") ?: return null
        val schema = (fn["parameters"] ?: fn["input_schema"]) as? JsonObject
        val props = (schema?.get("properties") as? JsonObject).orEmpty()
            .map { (k, v) -> k to ((v as? JsonObject)?.str("description") ?: k) }
        val required = (schema?.get("required") as? JsonArray).orEmpty().mapNotNull { (it as? JsonPrimitive)?.content }.toSet()
        return Tool(name, fn.str("description").orEmpty(), props, required)
    }

    /** One line of a chat transcript found in a prompt. */
    private class Said(val who: String, val text: String, val line: Int)

    /** Reads a chat request and computes the answer: tool calls, JSON, or text. */
    private class Mind(val messages: List<JsonObject>, val tools: List<Tool>, val json: Boolean) {
        val lastUser = messages.indexOfLast { it.str("role") == "user" }
        val question = messages.getOrNull(lastUser)?.str("content").orEmpty()
        val system = messages.filter { it.str("role") == "system" }.joinToString("\n") { it.str("content").orEmpty() }
        val prompt = (system + "\n" + question).trim()
        /** Tool results since the last user message, with the name of the tool that gave each. */
        val results = messages.drop(lastUser + 1).filter { it.str("role") == "tool" }
            .map { (it.str("tool_name") ?: it.str("name") ?: "tool") to it.str("content").orEmpty() }
        /** Names of the tools already called since the last user message, with their arguments. */
        val called = messages.drop(lastUser + 1).filter { it.str("role") == "assistant" }
            .flatMap { (it["tool_calls"] as? JsonArray).orEmpty() }
            .mapNotNull { ((it as? JsonObject)?.get("function") as? JsonObject) }
            .map { it.str("name").orEmpty() to (it["arguments"]?.toString() ?: "") }

        val said: List<Said> = chatLines(prompt)
        val people: List<String> = Regex("(?m)^\\s*PARTICIPANTS[^:\\n]*:\\s*(.+)$").find(prompt)?.groupValues?.get(1)
            ?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }
            ?: said.map { it.who }.distinct()
        val topic: String = Regex("(?im)^\\s*(?:debate topic|topic|the discussion was about|the group discussed|debate|busy thread)\\s*:\\s*(.+)$")
            .find(prompt)?.groupValues?.get(1)?.trim()
            ?: Regex("topic:\\s*([^)\\n]+)\\)").find(prompt)?.groupValues?.get(1)?.trim()
            ?: headline(said.joinToString(" ") { it.text }.ifBlank { question }, 6)
        /** The person who said the most, by characters. */
        val winner: String? = people.maxByOrNull { p -> said.filter { it.who == p }.sumOf { it.text.length } }

        fun answer(): Pair<String, List<Pair<String, JsonObject>>> {
            if (tools.isNotEmpty()) chooseTool()?.let { return "" to listOf(it) }
            if (results.isNotEmpty()) return fromResults() to emptyList()
            if (json) return fillJson().toString() to emptyList()
            return text() to emptyList()
        }

        // — tools —

        fun chooseTool(): Pair<String, JsonObject>? {
            if (results.isEmpty()) {
                val qs = words(question).map(::stem).toSet()
                return tools.mapNotNull { t ->
                    val args = argsFor(t) ?: return@mapNotNull null
                    val own = words(t.name.replace('_', ' ') + " " + t.description).map(::stem).toSet()
                    var score = qs.count { it in own }
                    if (question.contains(t.name)) score += 10
                    pathIn(question)?.takeIf { t.params.any { it.first == "path" } }?.let { path ->
                        // A file is read, a folder listed.
                        score += 3
                        val file = Regex("\\.[A-Za-z0-9]{1,5}$").containsMatchIn(path)
                        if (file && "read" in t.name || !file && "list" in t.name) score += 2
                    }
                    Triple(t, args, score)
                }.filter { it.third > 0 }.maxByOrNull { it.third }?.let { (t, a, _) -> t.name to a }
            }
            // After a search that named files, read the best one when the question wants its contents.
            val wantsContents = Regex("(?i)\\b(read|say|says|said|contain|contains|content|open|what's in|tell me what|when|how much)\\b")
                .containsMatchIn(question)
            val reader = tools.firstOrNull { t -> "read" in t.name && t.params.any { it.first == "path" } && called.none { it.first == t.name } }
            val path = pathIn(results.last().second)
            if (wantsContents && reader != null && path != null && called.none { it.first == reader.name }) {
                val args = buildJsonObject {
                    put("path", path)
                    reader.params.filter { it.first != "path" }.forEach { (k, d) -> value(k, d)?.let { put(k, it) } }
                }
                if (reader.required.all { it in args }) return reader.name to args
            }
            return null
        }

        /** The arguments [t] needs, filled from the question; null when a required one can't be. */
        fun argsFor(t: Tool): JsonObject? {
            val args = buildJsonObject { t.params.forEach { (k, d) -> value(k, d)?.let { put(k, it) } } }
            return args.takeIf { t.required.all { it in args } }
        }

        fun value(key: String, about: String): String? {
            val k = key.lowercase()
            return when {
                k == "path" || "path" in about.lowercase() -> pathIn(question)
                k == "machine" || "computer" in about.lowercase() -> {
                    val names = about.substringAfter(':').split(Regex("\\s+or\\s+|,")).map { it.trim() }.filter { it.isNotEmpty() }
                    names.firstOrNull { question.contains(it, ignoreCase = true) } ?: names.singleOrNull()
                }
                k == "session" -> Regex("\\b\\d+\\b").find(question)?.value
                else -> {
                    // What the question is about: the part after its last colon when that is a phrase, else its words.
                    val tail = question.substringAfterLast(": ", "").trim()
                    (if (words(tail).size >= 2) tail else words(question).filter { w ->
                        w !in ASKING && tools.none { t -> w in t.name.lowercase() }
                    }.joinToString(" ").ifBlank { question.trim() }).take(200).ifBlank { null }
                }
            }
        }

        /** The answer once the tools have spoken: the lines of their results nearest the question, and the sources. */
        fun fromResults(): String {
            val qs = words(question).map(::stem).toSet()
            val all = results.joinToString("\n") { it.second }
            val lines = all.lines().flatMap { it.split(Regex("(?<=[.!?])\\s+")) }.map { it.trim() }
                .filter { it.length > 3 && !SOURCE.matches(it) }
            val best = lines.map { l -> l to words(l).map(::stem).count { it in qs } }
                .filter { it.second > 0 }.sortedByDescending { it.second }.map { it.first }.distinct().take(3)
                .ifEmpty { lines.take(2) }
            val sources = SOURCE_IN.findAll(all).map { it.value.trimEnd('.', ',', ')') }.distinct().take(3).toList()
            val verdict = if (Regex("(?i)\\bverdict\\b").containsMatchIn(question)) {
                val claim = words(question.substringAfterLast(": ")).map(::stem).toSet()
                val found = words(all).map(::stem).toSet()
                val cover = if (claim.isEmpty()) 0.0 else claim.count { it in found }.toDouble() / claim.size
                when {
                    all.trim() == "No results." || cover < 0.4 -> "Verdict: unclear, the sources don't speak to it. "
                    Regex("(?i)\\b(myth|false|hoax|not true|debunked)\\b").containsMatchIn(all) -> "Verdict: false. "
                    cover >= 0.7 -> "Verdict: true. "
                    else -> "Verdict: misleading, only partly supported. "
                }
            } else ""
            val used = results.map { it.first }.distinct().joinToString()
            return (verdict + "From $used: " + best.joinToString(" ").take(700) +
                (if (sources.isEmpty()) "" else "\nSources: " + sources.joinToString(", "))).trim()
        }

        // — text —

        fun text(): String {
            val p = prompt.lowercase()
            val texts = said.map { it.text }
            return when {
                "question" in p && "extract" in p -> {
                    val asked = texts.flatMap(::sentences).filter { it.endsWith("?") }.distinct().take(3)
                    asked.ifEmpty { top(texts.joinToString(" "), 3).map { "What's next on ${it}?" } }.joinToString("\n")
                }
                "image" in p && "prompt" in p -> {
                    val names = Regex("name tag:\\s*([^\\n]+)").find(prompt)?.groupValues?.get(1)?.trim() ?: people.joinToString(", ")
                    "Comic-strip cartoon, bold outlines, warm bright colours: ${names.ifBlank { "two friends" }} argue about $topic, " +
                        "each holding a prop for ${top(texts.joinToString(" ") + " " + topic, 3).joinToString(", ")}; " +
                        "one speech bubble says \"${headline(topic, 3)}?\", faceless spectators react behind them, square format."
                }
                "single sentence" in p || "one sentence" in p && "facts" in p -> {
                    val facts = prompt.lines().map { it.trim() }.filter { it.startsWith("- ") }.map { it.removePrefix("- ").trim() }
                    facts.maxByOrNull { it.length }?.let { longest ->
                        val extra = facts.flatMap { words(it) }.distinct().filter { it !in words(longest) }.take(3)
                        if (extra.isEmpty()) longest else longest.trimEnd('.') + ", also touching on " + extra.joinToString(", ") + "."
                    } ?: sentence(question)
                }
                "ought" in p -> {
                    val points = said.ifEmpty { listOf(Said(winner ?: "They", question, 0)) }
                    "[IS]: " + points.take(2).joinToString(" ") { "${it.who} holds that ${point(it, 20)}." } +
                        "\n[OUGHT]: ${people.firstOrNull() ?: "They"} would rather see ${headline(topic, 4).lowercase()} settled on what was actually said."
                }
                "bullet" in p -> {
                    val pool = texts.ifEmpty { sentences(question) }
                    val used = mutableSetOf<String>()
                    top(pool.joinToString(" "), 4).map { w ->
                        val having = pool.filter { stem(w) in words(it).map(::stem) || it.contains(w, true) }
                        val line = (having.firstOrNull { it !in used } ?: having.first()).also { used += it }
                        "${EMOJI[Math.floorMod(w.hashCode(), EMOJI.size)]} ${w.replaceFirstChar { it.uppercase() }} - the group talked about $w: \"${clip(line, 14)}\""
                    }.ifEmpty { listOf("• ${headline(question, 4)} - the group talked about it.") }.joinToString("\n")
                }
                said.size >= 2 || "perspective" in p || "take" in p -> {
                    val lead = said.filter { it.who == winner }.maxByOrNull { it.text.length }
                    val other = said.filter { it.who != winner }.maxByOrNull { it.text.length }
                    listOfNotNull(
                        lead?.let { "On $topic, ${it.who}'s point that ${point(it, 18)} carries the most weight." },
                        other?.let { "${it.who}'s objection that ${point(it, 18)} still needs an answer." },
                    ).joinToString(" ").ifEmpty { "On $topic: ${sentence(question)}" }
                }
                else -> {
                    val earlier = messages.count { it.str("role") == "user" } - 1
                    val about = headline(question, 5).lowercase()
                    (if (about.isEmpty()) "You said \"${clip(question, 30)}\"." else "About $about: ${sentence(question)}") +
                        (if (earlier > 0) " (following on from $earlier earlier message${if (earlier == 1) "" else "s"})" else "")
                }
            }
        }

        // — JSON —

        /** The JSON the prompt asks for: its template (after the last mention of JSON) filled from the prompt. */
        fun fillJson(): JsonElement {
            val at = Regex("(?i)json").findAll(prompt).map { it.range.first }.toList().asReversed()
            for (from in at + listOf(0)) {
                var open = prompt.indexOf('{', from)
                while (open >= 0) {
                    val p = TemplateParser(prompt, open)
                    val t = runCatching { p.value() }.getOrNull()
                    if (t is TObj && t.entries.isNotEmpty()) {
                        alternatives = generateSequence(prompt.indexOf('{', p.i)) { prompt.indexOf('{', it + 1) }
                            .takeWhile { it >= 0 && it - p.i < 200 }.mapNotNull { o ->
                                runCatching { TemplateParser(prompt, o).value() as? TObj }.getOrNull()
                            }.toList()
                        return fill(t, null, 0)
                    }
                    open = if (t == null) prompt.indexOf('{', open + 1) else -1
                }
            }
            return buildJsonObject { put("answer", text()) }
        }

        /** Other objects offered as choices ("{"x": "a"} or {"x": "b"}"). */
        var alternatives: List<TObj> = emptyList()

        fun fill(t: T, key: String?, index: Int): JsonElement = when (t) {
            is TObj -> if (key == "key_points" || t.entries.isNotEmpty() && t.entries.all { it.first in people }) {
                val who = if (key == "key_points") people else t.entries.map { it.first }
                JsonObject(who.associateWith { JsonPrimitive(statement(it)) })
            } else JsonObject(t.entries.associate { (k, v) -> k to fill(v, k, index) })
            is TArr -> array(key, t)
            is TStr -> if (hole(t.s)) JsonPrimitive(phrase(key.orEmpty(), t.s, index)) else choose(key, JsonPrimitive(t.s))
            is TLit -> literal(key.orEmpty(), t.raw)
        }

        fun array(key: String?, t: TArr): JsonArray {
            val objs = t.items.filterIsInstance<TObj>()
            return when {
                // One object standing for many: one per thread id in the prompt, or one per exchange found.
                objs.size == 1 && t.items.size == 1 -> {
                    val ids = Regex("(?m)\\bid=([^:\\s]+):").findAll(prompt).map { it.groupValues[1] }.distinct().toList()
                    val idHole = objs[0].entries.any { it.first == "id" && it.second.let { v -> v is TStr && hole(v.s) } }
                    when {
                        idHole -> JsonArray(ids.mapIndexed { i, id ->
                            JsonObject(objs[0].entries.associate { (k, v) -> k to if (k == "id") JsonPrimitive(id) else fill(v, k, i) })
                        })
                        else -> JsonArray(listOf(fill(objs[0], key, 0)))
                    }
                }
                objs.isNotEmpty() -> JsonArray(t.items.mapIndexed { i, it -> fill(it, key, i) })
                t.items.all { it is TStr && hole(it.s) } -> {
                    // A list of sentences: the facts or points of the material the prompt carries, at most 8.
                    val pool = material()
                    JsonArray(pool.take(8).map(::JsonPrimitive))
                }
                else -> JsonArray(t.items.mapIndexed { i, it -> fill(it, key, i) })
            }
        }

        /** A concrete value offered with alternatives is chosen by how sensitive the prompt's chat is. */
        fun choose(key: String?, given: JsonPrimitive): JsonElement {
            val options = listOf(given) + alternatives.mapNotNull { o -> o.entries.firstOrNull { it.first == key }?.second }
                .mapNotNull { (it as? TStr)?.s?.let(::JsonPrimitive) }
            if (options.size < 2) return given
            val text = said.joinToString(" ") { it.text }.ifBlank { prompt }.lowercase()
            val level = when {
                Regex("\\b(suicide|kill (my|him|her)self|self-harm|overdose)").containsMatchIn(text) -> 2
                Regex("\\b(died|death|funeral|cancer|hospital|illness|grief|diagnos|chemo|abuse|addiction|passed away|bereave)").containsMatchIn(text) -> 1
                else -> 0
            }
            return options[level.coerceAtMost(options.size - 1)]
        }

        fun literal(key: String, raw: String): JsonElement {
            val hint = raw.trim().removePrefix("<").removeSuffix(">").lowercase()
            val k = key.lowercase()
            val numbered = said.filter { it.line > 0 }.map { it.line }
            return when {
                hint == "null" -> JsonNull
                hint == "true" || hint == "false" || "true" in hint && "false" in hint -> JsonPrimitive(decide(k, hint))
                "first" in k && "line" in k -> JsonPrimitive(numbered.minOrNull() ?: 1)
                "last" in k && "line" in k -> JsonPrimitive(numbered.maxOrNull() ?: said.size.coerceAtLeast(1))
                k == "score" || "float" in hint -> {
                    val all = said.sumOf { it.text.length }.coerceAtLeast(1)
                    val share = said.filter { it.who == winner }.sumOf { it.text.length }.toDouble() / all
                    JsonPrimitive(Math.round((5 + 5 * share).coerceAtMost(9.5) * 10) / 10.0)
                }
                hint.toDoubleOrNull() != null -> JsonPrimitive(hint.toDouble().let { if (it % 1.0 == 0.0) it.toLong() as Number else it })
                else -> JsonPrimitive(said.size)
            }
        }

        fun decide(key: String, given: String): Boolean = when {
            "merge" in key || "same" in key || "duplicate" in key -> {
                val a = Regex("(?m)^\\s*A:\\s*(.+)$").find(prompt)?.groupValues?.get(1).orEmpty()
                val b = Regex("(?m)^\\s*B:\\s*(.+)$").find(prompt)?.groupValues?.get(1).orEmpty()
                val x = words(a).map(::stem).toSet(); val y = words(b).map(::stem).toSet()
                x.isNotEmpty() && y.isNotEmpty() && x.intersect(y).size.toDouble() / x.union(y).size >= 0.34
            }
            "adversarial" in key || "debate" in key || "disagree" in key ->
                people.size >= 2 && said.count { DISAGREE.containsMatchIn(it.text) } >= 1
            else -> given != "false"
        }

        /** Text for a string placeholder of [key], shaped by its [hint] (word counts, labels, sentences). */
        fun phrase(key: String, hint: String, index: Int): String {
            val k = key.lowercase()
            val h = hint.lowercase()
            val max = Regex("(\\d+)\\s*[-–]\\s*(\\d+)\\s*words?").find(h)?.groupValues?.get(2)?.toInt()
                ?: Regex("max(?:imum)?\\s+(\\d+)\\s*words").find(h)?.groupValues?.get(1)?.toInt()
                ?: if ("one word" in h) 1 else null
            return when {
                k == "winner" -> winner.orEmpty()
                k == "reason" -> "${winner ?: "One side"} made the longest and most specific case " +
                    "(${said.count { it.who == winner }} of ${said.size} messages)."
                "emoji" in k -> EMOJI[Math.floorMod(topic.hashCode(), EMOJI.size)]
                "domain" in k -> {
                    val choices = h.substringAfter("e.g.", "").split('/').map { it.trim() }.filter { it.isNotEmpty() }
                    val text = (topic + " " + said.joinToString(" ") { it.text }).lowercase()
                    choices.firstOrNull { it != "general" && text.contains(it) } ?: choices.lastOrNull() ?: "general"
                }
                "topic" in k || "headline" in k || "title" in k -> headline(topic, max ?: 9)
                "label" in k || "label" in h -> {
                    val side = Regex("\\b(PRO|AGAINST|FOR)\\b").find(hint)?.value?.lowercase()?.replaceFirstChar { it.uppercase() }
                    listOfNotNull(side, headline(topic, (max ?: 3) - (if (side != null) 1 else 0))).joinToString(" ")
                }
                "persona" in k || "frame" in k || "persona" in h -> {
                    val role = Regex("\\b(believer|skeptic|neutral|critic|advocate|analyst|expert)\\b").find(h)?.value
                        ?: when { "a_" in k -> "supportive"; "b_" in k -> "sceptical"; else -> "neutral" }
                    "A $role voice on ${topic.lowercase()}, arguing only from what the group said."
                }
                "line" == k || "statement" in k || "argued" in h -> {
                    val s = said.ifEmpty { listOf(Said(winner ?: "Someone", topic, 0)) }[index % said.size.coerceAtLeast(1)]
                    when (index % 3) {
                        0 -> "${s.who}'s point that ${point(s, 14)} is what $topic comes down to."
                        1 -> "Nobody has answered ${s.who} on ${point(s, 10)}, and that says a lot."
                        else -> "Both camps circle ${headline(point(s, 40), 2).lowercase()}, and ${s.who} knows it."
                    }
                }
                else -> material().let { pool -> pool.getOrNull(index % pool.size.coerceAtLeast(1)) }
                    ?.let { if (max != null) clip(it, max) else it } ?: headline(topic, max ?: 6)
            }
        }

        /** What [who] argued, in the third person, from their own lines. */
        fun statement(who: String): String {
            val theirs = said.filter { it.who == who }.maxByOrNull { it.text.length }?.text
            return if (theirs == null) "$who argues about ${topic.lowercase()} in the same thread as the others."
            else "$who argues that ${point(Said(who, theirs, 0), 24)}."
        }

        /** Sentences the prompt carries as its material: chat lines, else the lines after a `Something:` header. */
        fun material(): List<String> {
            if (said.isNotEmpty()) return said.map { "${it.who}: ${clip(it.text, 30)}" }.distinct()
            val body = Regex("(?m)^\\s*[A-Z][\\w -]{1,30}:\\s*$").findAll(prompt).lastOrNull()
                ?.let { prompt.substring(it.range.last + 1) } ?: question
            val upto = Regex("(?m)^\\s*(Respond|Output|Return|Example)").find(body)?.range?.first ?: body.length
            return body.substring(0, upto).lines()
                .map { it.trim().trimStart('-', '•', '*', ' ').replace(Regex("^[^\\p{L}\\p{N}\"]+"), "").trim() }
                .flatMap(::sentences).filter { words(it).size >= 3 && it.length > 10 }.distinct()
        }
    }

    // — the JSON template a prompt shows: parsed leniently (placeholders like <N> or <true | false> allowed) —

    private sealed interface T
    private class TObj(val entries: List<Pair<String, T>>) : T
    private class TArr(val items: List<T>) : T
    private class TStr(val s: String) : T
    private class TLit(val raw: String) : T

    private class TemplateParser(val s: String, var i: Int) {
        fun value(): T {
            ws()
            return when (s[i]) {
                '{' -> obj()
                '[' -> arr()
                '"' -> TStr(str())
                else -> lit()
            }
        }

        private fun ws() { while (i < s.length && s[i].isWhitespace()) i++ }

        private fun obj(): TObj {
            i++
            val entries = mutableListOf<Pair<String, T>>()
            while (true) {
                ws()
                if (s[i] == '}') { i++; return TObj(entries) }
                val key = if (s[i] == '"') str() else s.substring(i, s.indexOf(':', i)).trim().also { i = s.indexOf(':', i) }
                ws()
                require(s[i] == ':')
                i++
                entries += key to value()
                ws()
                if (s[i] == ',') i++ else require(s[i] == '}')
            }
        }

        private fun arr(): TArr {
            i++
            val items = mutableListOf<T>()
            while (true) {
                ws()
                if (s[i] == ']') { i++; return TArr(items) }
                items += value()
                ws()
                if (s[i] == ',') i++ else require(s[i] == ']')
            }
        }

        private fun str(): String {
            val b = StringBuilder()
            i++
            while (s[i] != '"') {
                if (s[i] == '\\') { i++; b.append(if (s[i] == 'n') '\n' else s[i]) } else b.append(s[i])
                i++
            }
            i++
            return b.toString()
        }

        private fun lit(): TLit {
            val start = i
            while (i < s.length && s[i] !in ",}]\n") i++
            return TLit(s.substring(start, i).trim().also { require(it.isNotEmpty() && it.length < 120) })
        }
    }

    /** A template string that asks to be written rather than copied. */
    private fun hole(s: String): Boolean =
        s.isBlank() || "..." in s || "…" in s || s.startsWith("<") || s.trim().split(Regex("\\s+")).size >= 3

    // — text helpers —

    /** Chat lines in a prompt: "[N|time|Who]: text", "### Who" blocks, and "Who: text" lines after a transcript header. */
    private fun chatLines(prompt: String): List<Said> {
        val out = mutableListOf<Said>()
        val bracket = Regex("^\\s*\\[(\\d+)\\|[^|\\]]*\\|([^\\]]+)\\]:?\\s*(.+)$")
        prompt.lines().forEach { l -> bracket.find(l)?.let { out += Said(it.groupValues[2].trim(), it.groupValues[3].trim(), it.groupValues[1].toInt()) } }
        if (out.isNotEmpty()) return out.distinctBy { it.line to it.who }
        Regex("(?m)^###\\s*(.+)\\n(.+)$").findAll(prompt).forEach { out += Said(it.groupValues[1].trim(), it.groupValues[2].trim(), 0) }
        if (out.isNotEmpty()) return out
        val after = Regex("(?im)^\\s*(transcript|what the group (actually )?argued|participants argued|what they argued)[^\\n]*:\\s*$")
            .findAll(prompt).lastOrNull()?.let { prompt.substring(it.range.last + 1) } ?: return out
        val plain = Regex("^\\s*(?:- )?([\\p{Lu}][\\p{L}.'-]*(?: [\\p{Lu}][\\p{L}.'-]*){0,2}):\\s+\"?(.+?)\"?$")
        after.lines().forEach { l -> plain.find(l)?.let { out += Said(it.groupValues[1], it.groupValues[2], 0) } }
        return out
    }

    /** What [s] said, as a clause to follow "that": without their own name, fillers or final stop. */
    private fun point(s: Said, n: Int): String =
        clip(s.text.trim()
            .replace(Regex("^${Regex.escape(s.who)}\\s*(:|argues|notes|says|thinks|pushes back)?\\s*(that\\s+)?", RegexOption.IGNORE_CASE), "")
            .replace(Regex("^(i think|i believe|i feel|no way|but|actually|well|so)[,\\s]+", RegexOption.IGNORE_CASE), "")
            .trimEnd('.', '!'), n).replaceFirstChar { it.lowercase() }

    /** The [n] most frequent content words of [text], first seen first among equals. */
    private fun top(text: String, n: Int): List<String> =
        words(text).groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(n).map { it.key }

    /** A headline of at most [n] words: the most frequent content words, in title case. */
    private fun headline(text: String, n: Int): String =
        top(text, n.coerceAtLeast(1)).joinToString(" ") { it.replaceFirstChar(Char::uppercase) }

    private fun sentences(text: String): List<String> =
        text.split(Regex("(?<=[.!?])\\s+|\\n")).map { it.trim() }.filter { it.isNotEmpty() }

    /** The first sentence of [text], at most 30 words. */
    private fun sentence(text: String): String = clip(sentences(text).firstOrNull() ?: text, 30)

    /** [text] cut to [n] words, ending with a full stop when cut. */
    private fun clip(text: String, n: Int): String {
        val ws = text.trim().split(Regex("\\s+"))
        return if (ws.size <= n) text.trim() else ws.take(n).joinToString(" ").trimEnd(',', ';', ':') + "…"
    }

    private fun stem(w: String): String = when {
        w.length > 5 && w.endsWith("ing") -> w.dropLast(3)
        w.length > 4 && w.endsWith("ed") -> w.dropLast(2)
        w.length > 4 && w.endsWith("es") -> w.dropLast(2)
        w.length > 3 && w.endsWith("s") && !w.endsWith("ss") -> w.dropLast(1)
        else -> w
    }

    /** Paths and links: what a tool result names. */
    private val SOURCE_IN = Regex("(?:https?|file)://\\S+|~/\\S+|(?<![\\w.])/[\\w.-]+(?:/[\\w .-]+)+")
    private val SOURCE = Regex("^(?:https?|file)://\\S+$")
    /** Words of asking, not of what is asked about. */
    private val ASKING = setOf("tell", "find", "show", "give", "know", "want", "need", "please", "look", "search", "check")
    private val DISAGREE = Regex("(?i)\\b(no|not|wrong|disagree|but|nonsense|never|actually|rubbish|nope|doubt)\\b")
    private val EMOJI = listOf("⚽", "📈", "📺", "🎮", "🎬", "🎵", "🔬", "💬", "🧠", "🍕")

    /** A path in [text]: `~/…`, `/…`, `dir/file` or `name.ext`. */
    private fun pathIn(text: String): String? =
        Regex("(~/[^\\s'\"`,;!?()]+|(?<![\\w:/])/[^\\s'\"`,;!?()]+|[\\w.-]+/[\\w./-]+|[\\w-]+\\.[A-Za-z0-9]{1,5}\\b)")
            .find(text)?.value?.trimEnd('.', ':')

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
