package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import kotlinx.serialization.json.JsonObject

/**
 * Analyses chat slices with an LLM and turns them into [Card] values.
 */
class Analyst(
    /** Completion: (model, prompt, jsonMode) -> raw text or null. */
    private val llm: suspend (model: String, prompt: String, json: Boolean) -> String?,
    /** Optional source of participant profiles for the prompt. */
    private val memory: GardenMemory? = null,
) {
    // Number of positions the two ranges share.
    private fun overlap(a: IntRange, b: IntRange): Int =
        maxOf(0, minOf(a.last, b.last) - maxOf(a.first, b.first) + 1)

    /** Mechanical size and turn-taking checks on a slice. */
    internal fun passesGates(slice: List<HomeLine>): Boolean {
        val per = slice.groupingBy(HomeLine::from).eachCount()
        if (slice.size < 4 || per.size < 2) return false
        if (per.size == 2) { // argument requires turn-taking + a non-dominant voice
            val alternations = slice.zipWithNext().count { (a, b) -> a.from != b.from } + 1
            if (alternations < 5 || per.values.max() > slice.size * 0.7) return false
        }
        return true
    }

    private suspend fun analyse(
        garden: String,
        slice: List<HomeLine>,
        id: String,
        key: String? = null,
    ): Card? {
        val participants = slice.map(HomeLine::from).distinct()
        val profiles = key?.let { memory?.profileContext(it, participants) }.orEmpty()
        val transcript = canonical(slice)
        val perPerson = participants.joinToString("\n\n") { p ->
            val theirs = slice.filter { it.from == p }
                .joinToString("\n") { "[${it.lineNum}|${it.time}|$p]: ${it.body.trim()}" }
            "$p's messages:\n$theirs"
        }
        val keyBlock = participants.take(2).joinToString(",\n") { "\"$it\": \"…\"" }
        val raw = llm("", """
            You are analysing a confirmed exchange from the group chat "$garden".
            CANONICAL MESSAGE FORMAT:
              [LineNum|HH:MM|Sender]: message body

            PARTICIPANTS: ${participants.joinToString(", ")}
            $profiles
            ATTRIBUTION RULES:
              1. Only attribute arguments to participants listed above.
              2. Names appearing inside message bodies (not as senders) are quoted references — ignore.
              3. winner and all key_points keys must be exact names from the participants list.
              4. A line "[N|HH:MM|X]: ..." expresses X's position, NEVER anyone else's — even if X addresses
                 someone by name, quotes them, paraphrases them, uses second-person ("you said..."), or agrees or
                 disagrees with them. The content belongs to the sender.
              5. Use DEBATE TRANSCRIPT for narrative flow, winner selection, and reason.
                 Use PER-PARTICIPANT MESSAGES as the AUTHORITATIVE source for each person's
                 key_points — key_points[P] must be derived ONLY from P's own block below.
                 If a phrase does not appear in P's block, it is not P's position, full stop.
              6. CRITICAL — content must match the key. When key_points[X] = "...", the
                 value must describe what X said, NOT what some other participant said.
                 The pairings: ${participants.joinToString(", ") { "$it's position is what $it said" }}.

            ADVERSARIAL CLASSIFICATION:
              Set "is_adversarial": true ONLY if participants are pushing back against each
              other — disagreeing, defending opposing positions, challenging claims with
              counter-claims. Multi-turn back-and-forth where ≥2 participants take
              contradictory stances qualifies as adversarial.

              Set "is_adversarial": false when participants are riffing on a shared topic,
              piling on with their own takes, telling stories together, or agreeing with
              variations. High volume and many participants do not make something
              adversarial — what matters is whether positions clash.

            DEBATE TRANSCRIPT (for flow and winner analysis):
            $transcript

            PER-PARTICIPANT MESSAGES (authoritative source for key_points):
            $perPerson

            Respond with ONLY valid JSON — no markdown, no explanation:
            {
              "debate_id": "$id",
              "topic": "<short headline-style title, 4-9 words. GOOD: 'SpaceX valuation and S&P 500 inclusion'. BAD: full sentences, 'Discussion of...' / 'Debate on...' prefixes. Just the topic itself, like a news headline.>",
              "is_adversarial": <true | false>,
              "winner": "<exact participant name — always pick whoever made the stronger case, even in an ongoing debate. Use null only if fewer than 3 substantive exchanges have occurred OR if is_adversarial is false>",
              "score": <float 0-10 or null>,
              "reason": "<1-2 sentences why they won, or null>",
              "key_points": {
            $keyBlock
              }
            }
        """.trimIndent(), true) ?: return null

        val o = obj(raw) ?: return null
        val kp = o["key_points"].objOrEmpty().mapNotNull { (name, v) ->
            resolve(name, participants)?.let { p ->
                (if (v is JsonObject) v["text"].str() else v.str())?.trim()
                    ?.takeIf { it.isNotBlank() && !offTopic(it) }?.let { p to it }
            }
        }.toMap()
        val topic = o["topic"].str()?.trim()?.takeIf { it.isNotBlank() } ?: "Unknown"
        // In groups of three or more, re-extract when fewer than half the participants got key points.
        val points = if (participants.size >= 3 && kp.size < (participants.size + 1) / 2)
            reextract(topic, slice, participants, kp) else kp
        val adversarial = o["is_adversarial"].bool() ?: true
        val winner = if (adversarial && points.size >= 2)
            o["winner"].str()?.let { resolve(it, participants) } else null
        // Top three points; adversarial ones go through trimPoint.
        val kept = points.entries.sortedByDescending { it.value.length }.take(3)
            .associate { (p, v) -> p to (if (adversarial) trimPoint(v) else v) }
        return Card(
            topic = topic,
            isAdversarial = adversarial,
            winner = winner,
            score = o["score"].num(),
            reason = o["reason"].str()?.trim()?.takeIf { it.isNotBlank() },
            keyPoints = kept,
            slice = slice,
        )
    }
}
