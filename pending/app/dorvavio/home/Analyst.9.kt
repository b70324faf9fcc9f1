package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import java.util.Locale
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull

class Analyst {

    private val lenient = Json

    /**
     * Map a model-written participant reference back to a participant name: exact match first,
     * then case-insensitive, then a unique first-name match, then a positional "P2"/"2" reference.
     * An ambiguous first-name match resolves to null.
     */
    internal fun resolve(raw: String, participants: List<String>): String? {
        val s = raw.trim().trim('*').trim()
        participants.firstOrNull { it == s }?.let { return it }
        participants.firstOrNull { it.equals(s, ignoreCase = true) }?.let { return it }
        val byFirst = participants.filter { first(it).equals(first(s), ignoreCase = true) }
        if (byFirst.size == 1) return byFirst[0]
        if (byFirst.size > 1) return null
        Regex("^[Pp]?(\\d+)$").find(s)?.let { return participants.getOrNull(it.groupValues[1].toInt() - 1) }
        return null
    }

    /** The first whitespace-separated word of [name], or [name] itself when that is empty. */
    private fun first(name: String): String =
        name.trim().split(Regex("\\s+")).firstOrNull().orEmpty().ifEmpty { name }

    /**
     * Parse the `exchanges` array into (bot, line) pairs. A missing or unknown `bot` falls back to
     * the entry's position when [positional] is set; otherwise the entry is dropped.
     */
    private fun exchanges(raw: String, positional: Boolean): List<Pair<String, String>> {
        val order = listOf("left", "right", "centre", "left", "right", "centre")
        return obj(raw)?.get("exchanges").arr().mapIndexedNotNull { i, e ->
            val o = e as? JsonObject ?: return@mapIndexedNotNull null
            val line = o["line"].str()?.trim()?.ifEmpty { null } ?: return@mapIndexedNotNull null
            val bot = o["bot"].str()?.lowercase(Locale.ROOT)?.takeIf { it in order }
                ?: if (positional) order.getOrNull(i) else null
            bot?.let { it to line }
        }
    }

    internal fun canonical(lines: List<HomeLine>): String =
        lines.withIndex().joinToString("\n") { v ->
            "[${v.index + 1}|${first(v.value.from)}|${v.value.from}] ${v.value.text}"
        }

    private fun plain(lines: List<HomeLine>): String =
        lines.joinToString("\n") { "${it.from}: ${it.text}" }

    /** Strip `<think>` blocks and code fences from a model reply. */
    internal fun clean(s: String): String =
        s.replace(Regex("(?s)<think>.*?</think>"), "").replace(Regex("```(json)?"), "").trim()

    /**
     * Extract the JSON object from a model reply, repairing trailing commas and Python literals.
     * If the whole span does not parse, the prefix up to the last balanced closing brace is tried.
     */
    internal fun obj(raw: String): JsonObject? {
        val text = clean(raw)
        val m = Regex("\\{[\\s\\S]*\\}").find(text)?.value ?: return null
        val repaired = m.replace(Regex(",\\s*([}\\]])"), "$1")
            .replace(Regex("\\bTrue\\b"), "true")
            .replace(Regex("\\bFalse\\b"), "false")
            .replace(Regex("\\bNone\\b"), "null")
        for (candidate in listOf(repaired, truncated(repaired))) {
            runCatching { return lenient.parseToJsonElement(candidate) as? JsonObject }
        }
        return null
    }

    /** Cut [s] after the last top-level closing brace (ignoring braces inside strings). */
    private fun truncated(s: String): String {
        var depth = 0
        var inString = false
        var escape = false
        var lastZero = -1
        s.forEachIndexed { i, ch ->
            when {
                escape -> escape = false
                ch == '\\' && inString -> escape = true
                ch == '"' -> inString = !inString
                !inString && ch == '{' -> depth++
                !inString && ch == '}' && --depth == 0 -> lastZero = i
            }
        }
        return if (lastZero >= 0) s.substring(0, lastZero + 1) else s
    }

    private fun JsonElement?.str(): String? =
        (this as? JsonPrimitive)?.takeIf { this !is JsonNull }?.content?.takeIf { it != "null" }

    private fun JsonElement?.int(): Int? =
        (this as? JsonPrimitive)?.let { it.intOrNull ?: it.content.toDoubleOrNull()?.toInt() }

    private fun JsonElement?.num(): Double? =
        (this as? JsonPrimitive)?.takeIf { this !is JsonNull }?.let { it.doubleOrNull ?: it.content.toDoubleOrNull() }

    private fun JsonElement?.bool(): Boolean? =
        (this as? JsonPrimitive)?.takeIf { this !is JsonNull }?.let {
            it.booleanOrNull ?: it.content.lowercase(Locale.ROOT).toBooleanStrictOrNull()
        }

    private fun JsonElement?.arr(): List<JsonElement> = (this as? JsonArray) ?: emptyList()

    private fun JsonElement?.objOrEmpty(): Map<String, JsonElement> = (this as? JsonObject) ?: emptyMap()

    companion object
}
