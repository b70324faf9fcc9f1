package app.dorvavio.home

// What is left of Analyst.7.kt after the merge into Analyst.kt (issue 6), parked as its own class: the
// article-thread pipeline (process, processAll, getBulk, onePair) and its own Card, which clashes with the
// Card the rest of Analyst and GardenMemory use (notes/home-merge.md §2.2, §2.6). Nothing calls it. It needs
// HomeTemplates (MODES, scopeOf, groupByUrl, extractPairs, extractReviews, looksLikeRefusal), atomId and
// HomeLine fields (title, domain, bucket, id) that exist nowhere, and Analyst's political and banter.
// political, banter, rescue and the companion (PERSONAS, LABELS) stand in Analyst.kt.
import app.dorvavio.protocol.HomeLine

/**
 * The bot panel. Reads the messages *already exchanged on the Circle*, extracts
 * what each person argued, and — grounded only in that text — stages a political
 * dialogue: each bot reacting to the others.
 */
class ThreadAnalyst(private val llm: suspend (system: String, user: String, longPrompt: Boolean) -> String?) {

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
}
