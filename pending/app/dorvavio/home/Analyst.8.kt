package app.dorvavio.home

// This file shows part of the Analyst class: it builds the debate summary from the
// participants' positions and holds the checks for topic scope, banter and refusals.
// Members from other parts that this code uses:
//   private suspend fun rescue(c: Card): String?
//   internal fun clean(s: String): String?
//   internal fun obj(raw: String): JsonObject?
//   private fun topoField(analyst: Analyst, topo: JsonObject, k: String): String
//   private fun voiceSample(c: Card, analyst: Analyst, who: String): CharSequence
//   private fun participantName(analyst: Analyst, it: String): CharSequence
//   private fun argumentLine(analyst: Analyst, it: Map.Entry<String, String>): CharSequence
class Analyst(
    private val llm: suspend (String, String, Boolean) -> String?,
) {
    /** Auto-take: with fewer than 2 key points, falls back to [rescue]. Else, derive topology
     *  (sides + domain) from what was argued, then produce one take per side plus a
     *  neutral one — each grounded only in what was actually said. */
    private suspend fun auto(c: Card): String? {
        if (c.keyPoints.size < 2) return rescue(c)

        val kpFull = c.keyPoints.entries.joinToString("\n") { (who, words) ->
            "  $who: \"${words.take(200)}\""
        }

        // ── Step 1: derive topology ────────────────────────────────────────────
        val memoryBlock = ""
        val topologyPrompt = """
            Debate topic: ${c.topic}

            Participants argued:
            $kpFull

            Identify the two opposing sides and a neutral moderator perspective for this debate.
            Respond ONLY with valid JSON — no markdown, no explanation:
            {
              "debate_domain": "one word domain e.g. sports / technology / finance / science / general",
              "domain_emoji": "one relevant emoji",
              "side_a_label": "2-3 word label for the PRO / believer side",
              "side_a_persona": "one sentence describing this side's persona for argument generation",
              "side_b_label": "2-3 word label for the AGAINST / skeptic side",
              "side_b_persona": "one sentence describing this side's persona for argument generation",
              "moderator_frame": "one sentence describing a neutral expert analyst persona"
            }
        """.trimIndent()

        val topoRaw = llm(memoryBlock, topologyPrompt, true) ?: return null
        val topo = obj(topoRaw) ?: return null

        // ── Step 2: per-side takes ─────────────────────────────────────────────
        val voices = c.keyPoints.keys.joinToString("\n\n") { who -> voiceSample(c, this@Analyst, who) }
        val instruction = """
            Debate topic: ${c.topic}

            PARTICIPANTS (use ONLY these names): ${c.keyPoints.keys.joinToString(", ") { participantName(this@Analyst, it) }}
            What the group actually argued:
            ${c.keyPoints.entries.joinToString("\n") { argumentLine(this@Analyst, it) }}


            VOICE SAMPLES (match register, do not fabricate quotes):
            $voices

            When writing your take, paraphrase in the REGISTER of the participant(s) whose position aligns with yours — their cadence, tone, and characteristic turns of phrase. Do NOT invent specific quotes they didn't say. Keep your take sharp; voice flavor should feel natural, not forced.

            In 2-3 sharp sentences, give your perspective on this debate. Focus only on main argumentative positions. Use only the participant names listed above. Argue only from what was said in the chat: never invent facts, figures, studies, metadata or evidence nobody mentioned. No preamble, no labels, just your take.
        """.trimIndent()

        val neutralPersona = topoField(this@Analyst, topo, "moderator_frame").ifBlank { "neutral expert analyst" }

        val systems = listOf(
            "🙊 ${topoField(this@Analyst, topo, "side_a_label")}" to (
                "You are a passionate advocate representing the '${topoField(this@Analyst, topo, "side_a_label")}' perspective in a debate about: ${topoField(this@Analyst, topo, "side_a_persona")} " +
                "Make the strongest case FOR this position in 2-3 sharp sentences. Be direct, specific, and persuasive."
            ),
            "🙉 ${topoField(this@Analyst, topo, "side_b_label")}" to (
                "You are a sharp critic representing the '${topoField(this@Analyst, topo, "side_b_label")}' perspective in a debate. " +
                "${topoField(this@Analyst, topo, "side_b_persona")} " +
                "Make the strongest case AGAINST in 2-3 sharp sentences. Be direct, specific, and persuasive."
            ),
            "🙈 Neutral analyst" to (
                "You are a $neutralPersona. " +
                "Give a balanced 2-3 sentence synthesis: where each side is right, where each is wrong, and what the truth likely is. " +
                "No preamble, just your measured take."
            ),
        )

        val takes = systems.mapNotNull { (label, sys) ->
            val out = llm("", sys + "\n\n" + instruction, false)
            out?.let(::clean)?.takeIf { !it.isNullOrBlank() && !looksLikeRefusal(it) }?.let { "$label: $it" }
        }
        return if (takes.size >= 2) takes.joinToString("\n\n") else null
    }

    // ── Scope & banter rails
    private companion object {

        val SCOPES: LinkedHashMap<String, List<String>> = linkedMapOf(
            "sports" to listOf("ipl", "cricket", "football", "soccer", "nba", "nfl", "ufc", "mma",
                "match", "playoffs", "world cup", "stanley cup", "wwe", "wrc", "rally", "motogp",
                "formula", "tennis", "boxing", "player", "tournament", "league", "le mans", "f1", "g.o.a.t"),
            "stocks" to listOf("stock", "crypto", "bitcoin", "ethereum", "nasdaq", "dow jones",
                "s&p 500", "trading", "invest", "dividend", "ipo", "forex", "shares", "portfolio",
                "hedge fund", "inflation", "recession", "dollar", "forecast", "datastream", "volatility"),
            "tv" to listOf("netflix", "tv show", "series", "season", "finale", "premiere", "episode",
                "actor", "cast", "showrun", "sitcom", "reality tv", "hbo", "stranger things", "better call"),
            "games" to listOf("game", "gaming", "esports", "xbox", "playstation", "nintendo",
                "steam", "console", "streamer", "fortnite", "minecraft"),
            "movies" to listOf("movie", "film", "box office", "oscar", "cinema", "trilogy", "franchise", "director", "sequel", "spinoff"),
            "music" to listOf("album", "song", "tour", "vocalist", "grammy", "billboard", "rapper", "concert", "taylor swift", "drake"),
            "evergreen" to listOf("flat earth", "evolution", "vaccine", "3d printing", "3d-printed", "3d-printing"),
        )

        val BANTER_ANY: List<String> = listOf(
            "bestie", "bff", "soulmate", "crush", "dm me", "glow up", "ok rn", "no cap", "sloth family",
            "sloth", "is it a bird", "fomo", "lore", "deadass", "bruh", "rizz", "gyatt", "fr fr", "on god",
            "on my life", "gimmick", "superhero", "fold laundry", "clock out",
        )
        val BANTER_TOPIC: List<String> = listOf("bff", "soulmate", "sloth", "crush", "bestie", "superhero", "glow up")
        val REFUSALS: List<String> = listOf(
            "break character", "harmful", "as an ai language model", "i cannot fulfill", "i can't fulfill",
            "i cannot help with", "i can't help with", "i'm not able to", "i am not able to",
            "violates my policy", "violate my policy", "goes against my policy", "cannot engage with that",
        )
    }

    internal fun scope(topic: String): String? {
        val t = topic.lowercase()
        for ((domain, words) in SCOPES) {
            if (words.any { Regex("\\b" + Regex.escape(it) + "\\b").containsMatchIn(t) }) return domain
        }
        return null
    }

    internal fun looksLikeBanter(topic: String, kp: Map<String, String>): Boolean {
        val all = "$topic ${kp.values.joinToString(" ")}".lowercase()
        if (BANTER_ANY.any { it in all }) return true
        if (BANTER_TOPIC.any { it in topic.lowercase() }) return true
        val vals = kp.values.map { it.trim() }
        if (vals.isNotEmpty() && vals.count { it.endsWith("?") } * 2 > vals.size) return true
        if (vals.isNotEmpty() && vals.count { it.endsWith("!") } * 2 > vals.size) return true
        if (vals.size >= 2 && vals.all { it.length < 60 }) return true
        return false
    }

    internal fun looksLikeRefusal(text: String): Boolean {
        if (text.trim().length < 10) return true
        val head = text.take(120).lowercase()
        return REFUSALS.any { it in head }
    }

}
