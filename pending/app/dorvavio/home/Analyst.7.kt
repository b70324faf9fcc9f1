package app.dorvavio.home

import app.dorvavio.protocol.HomeLine

/**
 * The bot panel. Reads the messages *already exchanged on the Circle*, extracts
 * what each person argued, and — grounded only in that text — stages a political
 * dialogue: each bot reacting to the others.
 */
class Analyst(private val llm: suspend (system: String, user: String, longPrompt: Boolean) -> String?) {

    /** One analysed thread: the humans' lines plus what the bots make of them. */
    data class Card(
        val key: String,
        val title: String,
        val url: String,
        val domain: String,
        val topic: String,
        val keyPoints: Map<String, String>,   // name -> what they argued
        val lines: List<HomeLine>,            // the actual humans' Circle messages
        val scope: String,
        val politicalView: String?,
        val banter: String?,
        // Contested thread where nobody swayed anybody; `contestPrompt` is offered
        // to whoever wants to change minds.
        val rescueable: Boolean = false,
        val contestPrompt: String? = null,
        val claimId: String? = null,          // the claim this thread analyses
    ) {
        val isDebate get() = keyPoints.size >= 2
        fun hasInsights(): Boolean = !politicalView.isNullOrBlank()
    }

    /** Run the analysis engine over every mode's threads, per day —
     *  return the union of analysis cards. */
    suspend fun process(byMode: Map<String, Map<String, List<HomeLine>>>): List<Card> =
        byMode.flatMap { (mode, byDay) -> byDay.values.flatMap { process(mode, it).orEmpty() } }

    /** One analysis per distinct message set across every mode, each attributed
     *  to the mode of its first occurrence. */
    suspend fun processAll(byMode: Map<String, List<HomeLine>>): List<Card> {
        val unique = LinkedHashMap<String, Pair<String, List<HomeLine>>>()
        for (mode in HomeTemplates.MODES) {
            val ordered = byMode.getValue(mode)
            unique.getOrPut(HomeTemplates.groupByUrl(ordered).keys.joinToString("|")) { mode to ordered }
        }
        return unique.values.flatMap { (mode, ordered) -> process(mode, ordered).orEmpty() }
    }

    /**
     * LLM-only. Returns the cards, or null when the engine can't return usable
     * results — there is no rule-based fallback.
     */
    suspend fun process(mode: String, ordered: List<HomeLine>): List<Card>? {
        if (ordered.isEmpty()) return emptyList()
        val scope = HomeTemplates.scopeOf(mode)
        val byUrl = HomeTemplates.groupByUrl(ordered)

        // Stage 1 — what is each unique thread actually about?
        val topicRes = llm.invoke(
            "",
            "For each article thread, return a JSON object: {\"threads\": [{\"id\": \"...\", \"topic\": \"one crisp sentence\"}]}. No prose, no fences.",
            true,
        ) ?: return null
        val topics = HomeTemplates.extractPairs(topicRes, "threads", "id", "topic").toMap()

        // Stage 2 — a single composite headline pulled from the WHOLE exchange, so the
        // card doesn't just repeat the article title.
        val headlineRes = llm.invoke(
            "",
            "For each article thread below, write a SHORT composite headline (max 14 words) that captures the overall sense of what people are actually saying in the comments \u2014 the strongest argument or the main sentiment. Not just the article title; the actual humans' take. " +
                "Return JSON {\"headlines\": [{\"id\": \"...\", \"headline\": \"...\"}]}. No prose, no fences.\n\n" + getBulk(byUrl),
            true,
        )
        val headlines = if (headlineRes != null)
            HomeTemplates.extractPairs(headlineRes, "headlines", "id", "headline").toMap() else emptyMap()

        // Stage 3 — read each thread's messages: who argued what.
        val summaryRes = llm.invoke(
            "",
            "For EVERY thread return an entry with key_points mapping each commenter's first name to an 8-18 word statement of what they argued or asserted (their own words, not the temase). No prose, no fences. Return JSON: {\"reviews\": [{\"id\": \"...\", \"key_points\": {\"Name\": \"what they argued\"}}]}",
            true,
        ) ?: return null
        val reviews = HomeTemplates.extractReviews(summaryRes).toMap()

        return byUrl.mapNotNull { (url, lines) ->
            val a = lines.first()
            val review = reviews[url]  // no review = this thread never made it in —
                                       // exclude it, don't render a topic-only card.
                ?: return@mapNotNull null
            val keyPoints = review.filterValues { !HomeTemplates.looksLikeRefusal(it) }
            val card = Card(
                key = "$mode:$url",
                title = headlines[url] ?: topics[url] ?: a.title,  // composite headline first
                url = url,
                domain = a.domain,
                topic = topics[url] ?: a.title,
                keyPoints = keyPoints,
                lines = lines,
                scope = scope,
                politicalView = null,
                banter = null,
                rescueable = review.rescueable,
                contestPrompt = review.contestPrompt,
            )
            // Dialogue only for a real disagreement — one argument isn't a debate.
            val isDebate = keyPoints.size >= 2
            card.copy(
                politicalView = if (isDebate) political(card, scope) else onePair(card, scope),
                banter = if (isDebate) banter(card, scope, card.rescueable) else null,
                claimId = atomId(a.bucket, a.id),
            )
        }.sortedWith(
            compareByDescending<Card> { it.lines.count() }.thenByDescending { it.lines.maxOf(HomeLine::bucket) }
        )
    }

    private fun getBulk(byUrl: Map<String, List<HomeLine>>): String = byUrl.entries.joinToString("\n") { (url, lines) ->
        val body = lines.take(22).joinToString("; ") { "${it.from}: \"${it.text.take(70).replace("\"", "'")}\"" }
        "id=${url.substringAfter("id=")}: \"${lines.first().title.take(60)}\" — $body"
    }

    /** Ask each persona for a take, grounded only in the humans' words; keep the ones that aren't refusals. */
    private suspend fun political(c: Card, scope: String): String? {
        val instruction = """
            Debate topic: ${c.topic}

            PARTICIPANTS (use ONLY these names): ${c.keyPoints.keys.joinToString(", ")}
            What the group actually argued:
            ${c.keyPoints.entries.joinToString("\n") { "- ${it.key}: ${it.value}" }}

            In 2-3 sharp sentences, give your perspective on this debate from your political standpoint. Focus only on main argumentative positions. Use only the participant names listed above. Argue only from what was said in the chat: never invent facts, figures, studies, metadata or evidence nobody mentioned. No preamble, no labels, just your take.
        """.trimIndent()
        val takes = listOf("left", "centre", "right").mapNotNull { wing ->
            val prompt = PERSONAS.getValue(scope).getValue(wing) + "\n\n" + instruction
            llm.invoke("", prompt, false)?.let { clean(it) }
                ?.takeIf { it.isNotBlank() && !looksLikeRefusal(it) }
                ?.let { "${LABELS.getValue(scope).getValue(wing)}: $it" }
        }
        return takes.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }

    /** Single-voice: one call asking for an IS / OUGHT read of the person's own
     *  statements; returns the IS part. */
    private suspend fun onePair(c: Card, scope: String): String? {
        val who = c.keyPoints.entries.joinToString("\n") { (name, said) -> "- $name: $said" }
        // Header markers the answer is split on.
        val is1 = "IS:"
        val ought = "OUGHT:"
        val instruction = """

            Here are this person's own positions, exactly as they put them (attributed):
            $who

            State the transparent AA intelligibility model they are actually running, in Russian, opening with `[IS]:` / `[OUGHT]:` on their own lines. as if the person named keyPoints above narrated their life back to them. Show it: `[PROOF]:` why you flag this value, as a thesis plus exactly 2 quotes — they need not differ even one word (echoes are welcome) — that left someone lost; quote ONLY keyPoints positions verbatim. Then `DO `[IS] ≠ [OUGHT]`, buy over what you buy and to make sense, right side: exactly 2 items only, their one is not 0 — theirs, pointing into the mirror, no third side. Then `[[IS]=[OUGHT]]`, what you can make sense: the bridge theirs to take — 2-3 sentences Russian.
        """.trimIndent()
        return llm.invoke("", instruction, false)
            ?.takeUnless { it.contains("I cannot provide") }
            ?.let { text ->
                val start = text.indexOf(is1).takeIf { it >= 0 } ?: return@let null
                val end = text.indexOf(ought, start).takeIf { it > start } ?: return@let null
                val body = text.substring(start + is1.length, end).trim()
                if (body.length < 60) null else "\"${body.replace("\"", "'")}\""
            }
    }

    private suspend fun banter(c: Card, scope: String, serious: Boolean): String? {
        val persona = PERSONAS.getValue(scope).getValue("left")
        val who = c.keyPoints.keys.joinToString(", ")
        val style = if (serious)
            "There was no clear winner \u2014 the debate was inconclusive. Each of you picks up from what the previous bot said, challenges or builds on it, and argues your corner forcefully. The dialogue should escalate naturally. One sharp sentence each. The centrist tries to find middle ground and gets challenged by both sides."
        else
            "The group is clearly riffing and not debating seriously. Each of you plays along with the absurdity in character — witty, sharp, one punchy sentence each. Banter escalates. The centrist tries to be reasonable and gets lightly roasted."
        val points = c.keyPoints.entries.joinToString("\n") { (n, p) -> "- $n: $p" }.ifEmpty { "(the group was just riffing)" }
        val prompt = """
            $persona

            ---

            You and two colleagues (a $scope right-wing bot and a centrist bot) are reacting to this group chat exchange.

            PARTICIPANTS (use ONLY these names): $who

            The group discussed: ${c.topic}

            What they argued:
            $points

            $style

            Write a back-and-forth dialogue of exactly 6 exchanges (Left -> Right -> Centre -> Left -> Right -> Centre).

            Respond ONLY with valid JSON -- no markdown:
            {"exchanges": [
              {"bot": "left",   "line": "..."},
              {"bot": "right",  "line": "..."},
              {"bot": "centre", "line": "..."},
              {"bot": "left",   "line": "..."},
              {"bot": "right",  "line": "..."},
              {"bot": "centre", "line": "..."}
            ]}
        """.trimIndent()
        val raw = llm.invoke("", prompt, true) ?: return null
        return exchanges(raw, positional = true).takeIf { it.isNotEmpty() }
            ?.joinToString("\n") { (emo, line) -> "$emo ${LABELS.getValue(scope).getValue(emo)}: $line" }
    }

    private suspend fun rescue(c: Card): String? {
        // Only substantive lines (40+ chars), grouped per human; needs at least two voices.
        val bySender = c.lines.filter { it.text.length >= 40 }.groupBy { it.from }
        if (bySender.size < 2) return null
        val transcript = bySender.entries.joinToString("\n") { (name, lines) ->
            "### $name\n${lines.joinToString(" ") { it.text.take(300) }}"
        }
        val prompt = """
            You are scripting a 6-turn dialogue between three bot observers. They are watching a chat exchange between humans from OUTSIDE the chat — a parallel universe. The humans cannot see, hear, or read what the bots say. The fourth wall is absolute.

            THE THREE BOTS:
            - 🙊 Believer: earnest, takes what the humans said at face value, charmed by the small details, slightly naive.
            - 🙉 Cynic: dry, sharp, sees the posturing and status-flexing for what it is. Calls it without being mean.
            - 🙈 Observer: anthropological zoom-out. Notes the social dynamic, the ritual, the shape of the exchange.

            ABSOLUTE RULES (non-negotiable):
            1. Bots NEVER address the humans. No "you" aimed at them, no first-name addressing.
            2. Bots refer to humans in third person if at all ("the rosewood guy", "the contrarian", "the one going on about teak"). Real first names allowed only as third-person reference, never as direct address.
            3. Bots DO talk to each other. They pick up on each other's previous lines, build on them, push back, agree wryly. Real conversation, not three monologues.
            4. Each line is ONE punchy sentence. Witty, sharp, observational. NOT long-form analysis.
            5. They can paraphrase or reference what humans said (the transcript below) — but they are NEVER fabricating quotes the humans didn't actually say.
            6. No moralizing. No "we should consider..." This is bots gossiping in a side channel about a chat scene, not therapy.

            WITNESSED SCENE (LLM-assigned topic: ${c.topic}):

            $transcript

            This wasn't a serious debate — it was banter, ribbing, status-posturing, descriptive flexing, or playful disagreement. React to it in character.

            Write a 6-turn dialogue: Believer → Cynic → Observer → Believer → Cynic → Observer. Each turn picks up from the previous. One sharp sentence each.

            Respond ONLY with valid JSON, no markdown, no preamble:
            {"exchanges": [
              {"bot": "left",   "line": "Believer's first turn — earnest reaction to the scene"},
              {"bot": "right",  "line": "Cynic's turn, picking up on what Believer just said"},
              {"bot": "centre", "line": "Observer's turn — meta zoom-out on what the two of them are doing"},
              {"bot": "left",   "line": "Believer rallies, defends or extends, picks up from Observer"},
              {"bot": "right",  "line": "Cynic sharpens, responding to Believer's rally"},
              {"bot": "centre", "line": "Observer's closing observation — wry, conclusive, still anthropological"}
            ]}
        """.trimIndent()
        val raw = llm.invoke("", prompt, true) ?: return null
        val turns = exchanges(raw, positional = false)
            .filter { it.second.length >= 15 && !looksLikeRefusal(it.second) }
        // Fewer than four usable turns is not a dialogue.
        if (turns.size < 4) return null
        return turns.joinToString("\n") { (emo, line) -> "$emo ${LABELS.getValue("general").getValue(emo)}: $line" }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    companion object {
        private val PERSONAS = HomeTemplates.PERSONAS
        private val LABELS = mapOf(
            "left" to mapOf("left" to "🙊", "centre" to "🙈", "right" to "🙉"),
            "social" to mapOf("left" to "🙊", "centre" to "🙈", "right" to "🙉"),
            "technical" to mapOf("left" to "🙊", "centre" to "🙈", "right" to "🙉"),
            "activist" to mapOf("left" to "🙊", "centre" to "🙈", "right" to "🙉"),
            "special" to mapOf("left" to "🙊", "centre" to "🙈", "right" to "🙉"),
            "general" to mapOf("left" to "🙊", "centre" to "🙈", "right" to "🙉"),
        )
    }
}
