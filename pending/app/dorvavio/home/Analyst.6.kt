package app.dorvavio.home

import app.dorvavio.protocol.HomeLine

class Analyst(
    private val llm: suspend (model: String, prompt: String, expectJson: Boolean) -> String?,
) {
    companion object {
        private val OFF_TOPIC = Regex(
            "(?i)\\b(does not|did not|doesn't|didn't) (contribute|participate|engage|address|weigh in)" +
                "|\\b(unrelated|off-topic) (topics?|remarks?|comments?)|\\bno messages attributed"
        )
    }

    /**
     * Participants with no key point who wrote at least one substantial message (40+ chars) get one
     * LLM call that summarises their specific position in 1-2 sentences from their messages.
     * Returns the (possibly augmented) map.
     */
    private suspend fun reextract(
        topic: String,
        slice: List<HomeLine>,
        participants: List<String>,
        have: Map<String, String>,
    ): Map<String, String> {
        val missing = participants.filter { p ->
            !have.containsKey(p) && slice.any { it.from == p && it.text.length >= 40 }
        }
        if (missing.isEmpty()) return have

        val sections = missing.joinToString("\n\n") { p ->
            val msgs = slice.filter { it.from == p }.joinToString("\n") { "  ${it.text.take(200)}" }
            "$p:\n$msgs"
        }
        val prompt = """
            The discussion was about: $topic

            Below are individual participants' messages from this discussion. For each participant, write a single 1-2 sentence summary describing THEIR specific position or contribution. Use third-person ("X argues...", "Y notes...", "Z pushes back that...").

            $sections

            Respond with ONLY valid JSON in this exact format — no markdown, no explanation:
            {"key_points": {${missing.joinToString(", ") { "\"$it\": \"...\"" }}}}

            Use the exact participant names shown above. Each value must be a non-empty 1-2 sentence string in third person describing what THAT participant said.
        """.trimIndent()

        val out = llm("", prompt, true) ?: return have
        val m = obj(out)
        val extras = objOrEmpty(m?.get("key_points")).mapNotNull { (k, v) ->
            val name = resolve(k, participants) ?: return@mapNotNull null
            val s = str(v)?.trim()
            if (s.isNullOrEmpty() || s.length < 30) null else name to s
        }.filter { (name, _) -> !have.containsKey(name) }.toMap()
        return have + extras
    }

    /**
     * True when the point says the participant didn't contribute, only made unrelated remarks,
     * or had no messages attributed to them.
     */
    internal fun offTopic(point: String): Boolean =
        OFF_TOPIC.containsMatchIn(point)

    /**
     * Bounds a point to at most two sentences; if those run past 160 chars, cuts back to a whole
     * word within the first 159 and appends an ellipsis.
     */
    internal fun trimPoint(p: String): String {
        val sentences = Regex("(?<=[.!?])\\s+").split(p.trim())
        val twoSentences = sentences.take(2).joinToString(" ")
        // Short enough → keep it whole.
        if (twoSentences.length <= 160) return twoSentences
        // Too long: cut to 159 chars, then back up to a word boundary.
        return twoSentences.take(159).substringBeforeLast(' ') + "…"
    }

    /**
     * The bot commentary for a card. Returns null when the topic is classified unsafe, or when
     * no commentary could be produced.
     */
    suspend fun bots(c: Card): String? {
        val kp = c.keyPoints
        if (c.winner == null) {
            // Fewer than two substantial points: hand the card to the rescue path.
            if (kp.values.count { it.length > 80 } < 2) return rescue(c)
        } else if ((c.score ?: 0.0) >= 6.0) {
            val scope = scope(c.topic) ?: return auto(c)
            val result = political(c, scope)
            return result ?: auto(c)
        }

        // Safety assessment — call LLM for a safety check before bot commentary.
        return when (safety(c)) {
            "unsafe" -> {
                null
            }
            "cautious" -> {
                auto(c)
            }
            else -> {
                val scope = scope(c.topic) ?: return auto(c)
                val serious = c.winner == null && !looksLikeBanter(c.topic, kp)
                banter(c, scope, serious)
            }
        }
    }

    /**
     * Safety assessment of a card: determines whether bot commentary is appropriate.
     * Returns "ok" (light banter), "cautious" (serious dialogue only), or "unsafe" (skip bots).
     * If the model gives no answer or an unknown one, defaults to "ok".
     */
    private suspend fun safety(c: Card): String {
        val prompt = """
            You are classifying whether a group chat topic is safe
            for humorous commentary by three satirical "wise bot" characters.

            Topic: ${c.topic}

            What the group said:
            ${c.keyPoints.entries.joinToString("\n") { "  - ${it.key}: ${it.value.take(200)}" }}

            Classify into exactly ONE of these categories:
            - "ok": lighthearted, absurd, or casual banter-safe topics (food, hobbies, pop
              culture, politics-as-sport, tech gossip, absurd hypotheticals). Bots can be
              playful and roast each other freely.
            - "cautious": real debate on a topic where humor could land poorly — e.g., a
              participant clearly shared a personal medical situation, grief, a loved
              one's illness, a recent bereavement, abuse, addiction, or trauma, even if
              other participants joked about it. Use serious dialogue mode.
            - "unsafe": topic is inherently sensitive enough that ANY bot commentary,
              including serious-mode, risks being hurtful — e.g., suicide, severe illness
              naming a specific person present, fresh bereavement involving the group.
              Skip bot commentary entirely.

            Respond with a single JSON object: {"classification": "ok"} or {"classification": "cautious"} or {"classification": "unsafe"}.
            No explanation, no markdown.
        """.trimIndent()

        val out = llm("", prompt, true) ?: return "ok"
        val m = obj(out)
        val classification = str(m?.get("classification"))?.lowercase()
        // Unknown or missing classification defaults to ok.
        return classification?.takeIf { it in setOf("ok", "cautious", "unsafe") } ?: "ok"
    }

}
