package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import java.time.Instant
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.JsonObject

class Analyst {

    data class Card(
        val topic: String,
        val adversarial: Boolean,
        val winner: String?,
        val score: Double?,
        val reason: String?,
        val keyPoints: Map<String, String>,
        val lines: List<HomeLine>,
    )

    companion object {
        private val LABELS = mapOf(
            "EN" to mapOf("claude" to "claude", "codex" to "codex", "gemini" to "gemini", "user" to "you"),
            "FR" to mapOf("claude" to "claude", "codex" to "codex", "gemini" to "gemini", "user" to "toi"),
        )
    }

    // One banter line, prefixed with the speaker's label for the given scope.
    private fun banterLine(scope: String, pair: Pair<String, String>): CharSequence {
        val (bot, line) = pair
        return "${LABELS.getValue(scope).getValue(bot)}: $line"
    }

    // Title-cased bot name for display ("claude" -> "Claude").
    private fun first(name: String) = name.replaceFirstChar { it.uppercase() }

    // Clock time shown in each numbered transcript line.
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm")

    private fun canonicalLine(i: Int, l: HomeLine): CharSequence =
        "[${i + 1}|${hhmm.format(Instant.ofEpochMilli(l.at))}|${l.from}]: ${l.text.replace('\n', ' ')}"

    private fun autoKey(k: String) = first(k)

    private fun autoEntry(e: Map.Entry<String, String>): CharSequence = "- ${e.key}: ${e.value}"

    // Up to 3 of one bot's own lines of at least 15 chars, each cut to 280 chars.
    private fun autoSamples(card: Card, who: String): CharSequence {
        val samples = card.lines
            .filter { it.from == who && it.text.length >= 15 }
            .sortedByDescending { it.at }
            .take(3)
        val quoted = samples.joinToString("\n") { "  \"${it.text.take(280)}\"" }
        return "${first(who)}'s actual messages:\n$quoted"
    }

    private fun autoText(data: JsonObject, k: String): String = data[k].str() ?: ""

    private fun autoEntryWithName(e: Map.Entry<String, String>): CharSequence = "- ${first(e.key)}: ${e.value}"

    private fun politicalEntry(e: Map.Entry<String, String>): CharSequence = "- ${first(e.key)}: ${e.value}"

    private fun politicalKey(k: String) = first(k)

    private fun plainLine(l: HomeLine): CharSequence = "${l.from}: ${l.text}"
}
