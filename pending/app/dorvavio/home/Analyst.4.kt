package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import kotlinx.serialization.json.JsonObject

class Analyst(
    private val llm: suspend (String, String, Boolean) -> String?,
    private val note: (String) -> Unit,
) {

    /** A key point rendered as a bullet, without re-stating the speaker when the text already leads with them. */
    internal fun bullet(who: String, point: String): String {
        val leading = point.startsWith(who, ignoreCase = true) ||
            point.startsWith("${first(who)} ", ignoreCase = true)
        return if (leading) "• $point" else "• $who: $point"
    }

    private suspend fun renderCards(cards: List<Card>, withBots: Boolean): String {
        val debates = cards.filter { it.adversarial && it.winner != null }
        val buzz = cards - debates.toSet()
        val b = StringBuilder()
        debates.forEachIndexed { i, c ->
            b.appendLine()
            b.appendLine("🥊 DEBATE ${i + 1}: ${c.topic}")
            b.appendLine("🏆 ${c.winner}${c.score?.let { String.format(" (%.1f/10)", it) } ?: ""}${c.reason?.let { ": $it" } ?: ""}")
            c.keyPoints.forEach { (who, point) -> b.appendLine(bullet(who, point)) }
            if (withBots) bots(c)?.let { b.appendLine(); b.appendLine(it) }
        }
        buzz.forEachIndexed { i, c ->
            b.appendLine()
            b.appendLine("🔥 BUZZ ${i + 1}: ${c.topic}")
            c.keyPoints.forEach { (who, point) -> b.appendLine(bullet(who, point)) }
            if (withBots) bots(c)?.let { b.appendLine(); b.appendLine(it) }
        }
        return b.toString()
    }

    /** Finds up to [max] exchanges in [lines] by 1-based line numbers and analyses each into a card; null when the model gives no answer. */
    suspend fun findCards(garden: String, lines: List<HomeLine>, max: Int, key: String?): List<Card>? {
        val transcript = canonical(lines)
        val prompt = """
            Below is a numbered group chat transcript from "$garden". Find the exchanges where at least two
            people went back and forth on one topic: a debate, an argument, or a busy shared thread. Ignore
            greetings, logistics and one-off remarks. At most $max exchanges, the most substantive first.

            $transcript

            Respond with ONLY valid JSON — no markdown, no explanation:
            {"exchanges": [{"topic": "<4-9 word headline>", "first_line": <N>, "last_line": <N>}]}
        """.trimIndent()
        val raw = llm("", prompt, true) ?: return null
        val root = obj(raw)
        // Keep spans in the model's order, drop any that overlaps a kept span by at least half of the
        // smaller one, then gate and analyse one exchange at a time.
        val spans = arr(root?.get("exchanges")).mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val first = int_(o["first_line"]) ?: return@mapNotNull null
            val last = int_(o["last_line"]) ?: return@mapNotNull null
            (first.coerceAtLeast(1)..last.coerceAtMost(lines.size)).takeIf { !it.isEmpty() }
        }.fold(mutableListOf<IntRange>()) { acc, span ->
            if (acc.none { overlap(it, span) * 2 >= minOf(it.count(), span.count()) }) acc += span
            acc
        }
        return spans.take(max).mapIndexedNotNull { i, r ->
            val slice = lines.subList(r.first - 1, r.last)
            if (!passesGates(slice)) { note("analyst: exchange ${i + 1} (${slice.size} lines) fails the gates"); null }
            else analyse(garden, slice, "d_${i + 1}", key)
        }.distinctBy { it.topic.lowercase() }
    }
}
