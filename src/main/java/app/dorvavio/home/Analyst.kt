package app.dorvavio.home

import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.HomeLine
import app.dorvavio.protocol.HomeTask
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.intOrNull
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Non-streaming generation only answers once the whole reply is ready, so the call and read limits
 * are long. The same client serves chat and embed calls.
 */
private val ollamaHttp = OkHttpClient.Builder()
    .callTimeout(15, TimeUnit.MINUTES)
    .readTimeout(15, TimeUnit.MINUTES)
    .build()

/** One non-streaming chat call to Ollama; returns the assistant content, or null on failure. */
suspend fun ollamaOnce(config: HomeConfig, system: String, user: String, json: Boolean, note: (String) -> Unit): String? = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("model", JsonPrimitive(config.model))
        // A blank system prompt is left out, so the request then holds only the user message.
        put("messages", JsonArray(listOfNotNull(if (system.isNotBlank()) msg("system", system) else null, msg("user", user))))
        // The format field is only sent for JSON requests; plain-text calls leave it out.
        if (json) put("format", JsonPrimitive("json"))
        // This keeps the model loaded between the many calls one report makes.
        put("keep_alive", JsonPrimitive("30m"))
        // With streaming off the reply is one JSON object, which the message.content lookup below
        // depends on.
        put("stream", JsonPrimitive(false))
    }.toString()
    try {
        // execute() blocks, which is why the body runs on Dispatchers.IO; use closes the response.
        ollamaHttp.newCall(Request.Builder().url(config.ollama + "/api/chat").post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // An error status is noted with at most 200 characters of the body. A successful reply
            // without message.content also gives null, but nothing is noted.
            if (!r.isSuccessful) { note("analyst: ollama ${r.code} ${text.take(200)}"); return@withContext null }
            (((Json.parseToJsonElement(text) as? JsonObject)?.get("message") as? JsonObject)?.get("content") as? JsonPrimitive)?.content
        }
    } catch (t: Throwable) { note("analyst: ollama unreachable: ${t.message}"); null }
}

/**
 * The embedding of [text] by the embed model ([HomeConfig.embedModel]) through Ollama's /api/embed, or null on
 * failure (noted).
 */
suspend fun ollamaEmbed(config: HomeConfig, text: String, note: (String) -> Unit): FloatArray? = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("model", JsonPrimitive(config.embedModel))
        put("input", JsonPrimitive(text))
        put("keep_alive", JsonPrimitive("30m"))
    }.toString()
    try {
        ollamaHttp.newCall(Request.Builder().url(config.ollama + "/api/embed").post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) { note("analyst: ollama embed ${r.code} ${text.take(200)}"); return@withContext null }
            // /api/embed returns a list of vectors, one per input. A single string was sent, so
            // only the first is used.
            val v = (((Json.parseToJsonElement(text) as? JsonObject)?.get("embeddings") as? JsonArray)?.firstOrNull() as? JsonArray)
                ?.mapNotNull { (it as? JsonPrimitive)?.content?.toFloatOrNull() }
            // A missing or empty vector is noted and gives null.
            if (v.isNullOrEmpty()) { note("analyst: ollama embed gave no vector"); null } else v.toFloatArray()
        }
    } catch (t: Throwable) { note("analyst: ollama unreachable: ${t.message}"); null }
}

private fun msg(role: String, content: String) = JsonObject(mapOf("role" to JsonPrimitive(role), "content" to JsonPrimitive(content)))

/**
 * The garden analyst: turns the stored transcript into reports through the LLM.
 * It knows nothing about networks or storage; the transcript comes in as
 * HomeLines and the model as a suspend function.
 *
 * Two reports: the summary reads the daily transcript into bullets plus up to
 * three questions from the day; the debates report renders the day's threads
 * as cards.
 *
 * Analyses chat slices with an LLM and turns them into [Card] values.
 *
 * The bot panel. Reads the messages *already exchanged on the Circle*, extracts
 * what each person argued, and — grounded only in that text — stages a political
 * dialogue: each bot reacting to the others.
 */
class Analyst(
    /** generation: (system, user, json) -> text, null when unreachable */
    private val llm: suspend (system: String, user: String, json: Boolean) -> String?,
    private val note: (String) -> Unit = {},
    /**
     * Optional memory. When present, each catch-up result is recorded in it; earlier garden days are recalled
     * as background for summaries, and participant profiles as context for the analysis prompt.
     */
    private val memory: GardenMemory? = null,
    /** Active model id, recorded with each result. */
    private val model: () -> String = { "" },
) {
    /** One analysed exchange: its headline, whether positions clashed and who came out ahead, each participant's key point, and the lines. */
    data class Card(
        val topic: String,
        val adversarial: Boolean,
        val winner: String?,
        val score: Double?,
        val reason: String?,
        val keyPoints: Map<String, String>,
        val lines: List<HomeLine>,
    )

    /** One analysed thread: the humans' lines plus what the bots make of them. */
    data class ThreadCard(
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
        /**
         * Two or more people with a key point make a debate; this gates the panel and banter in
         * process.
         */
        val isDebate get() = keyPoints.size >= 2
        /**
         * Only the political take counts; banter alone does not.
         */
        fun hasInsights(): Boolean = !politicalView.isNullOrBlank()

        /** The thread as the [Card] that political and banter read: topic, points and lines; a debate when [isDebate]. */
        fun asCard() = Card(topic, isDebate, null, null, null, keyPoints, lines)
    }

    // ── Catch-up: a summary plus a card for every debate and busy thread ──

    /**
     * The catch-up report: a summary, then the topic cards. With a [memory], the report is
     * remembered under the date of the last line; a memory failure is only noted.
     */
    suspend fun catchup(garden: String, lines: List<HomeLine>, key: String): String? {
        // This is cleared before any model call, so a failed catch-up leaves no stale cards from
        // an earlier run.
        lastCards = emptyList()
        val overview = summary(garden, lines, key, header = false)
        // This must match, character for character, the notice summary returns when the model is
        // unreachable; if either text changes, the unreachable case is no longer caught here.
        if (overview == "I couldn't reach my model. Check that Ollama is running on your model machine.") return "I couldn't reach my model. Check that Ollama is running on your model machine."
        // Here an unreachable model during card finding just means no cards, unlike debates, which
        // returns the notice.
        val cards = findCards(garden, lines, key = key) ?: emptyList()
        lastCards = cards

        val out = buildString {
            // People counts distinct senders.
            append("✨ $garden, last day (${lines.size} messages, ${lines.map { it.from }.distinct().size} people)").appendLine().appendLine()
            append(overview).appendLine()
            if (cards.isEmpty()) append("\n🌙 No debates or busy threads.")
            else append(renderCards(cards, withBots = true))
        }.trim()
        // lines must not be empty, because last() throws; run returns early on an empty day. The
        // date is the ISO day in the system zone.
        val date = LocalDate.ofInstant(Instant.ofEpochMilli(lines.last().at), ZoneId.systemDefault()).toString()
        val m = memory ?: return out
        // A memory failure is only noted; the report is still returned.
        runCatching { m.remember(key, garden, date, out, model(), cards) }
            .onFailure { note("memory: ${it.message}") }
        return out
    }

    // ── Cards from the last catch-up ──
    @Volatile
    var lastCards: List<Card> = emptyList()
        // Only catchup writes this. @Volatile makes the newest list visible to other threads.
        private set

    /** Cartoon targets: debates first, then hot topics. */
    fun cartoonCards(cards: List<Card>, max: Int = 3): List<Card> {
        // This is the same debate test renderCards uses: adversarial with a winner. Each group
        // keeps its order.
        val (debates, hot) = cards.partition { it.adversarial && it.winner != null }
        return (debates + hot).take(max)
    }

    // ── Cartoon prompt from a single card ──

    /** Build a comic-strip image prompt for one card, or null when the model returns too little. */
    suspend fun cartoonPrompt(garden: String, c: Card): String? {
        // Up to three first names become the name tags, and up to four points feed the brief.
        val sides = c.keyPoints.keys.take(3).map { first(it) }
        val argue = c.keyPoints.entries.take(4).joinToString("\n") { (person, point) ->
            "- ${first(person)}: $point"
        }
        val winnerLine = c.winner?.let { w ->
            "Came out ahead: ${first(w)}${c.reason?.let { " ($it)" } ?: ""}\n"
        } ?: ""
        // trimMargin runs after interpolation. The extra lines of $argue have no '|' and are kept
        // as they are.
        val prompt = """
            |Group: "$garden"
            |
            |${if (c.adversarial) "DEBATE" else "BUSY THREAD"}: ${c.topic}
            |${winnerLine}
            |What each side argued:
            |$argue
            |
            |Write an image generation prompt (max 120 words) that:
            |- Shows ${sides.size} featured debaters as distinct, simple, stylised cartoon characters in mid-argument, each wearing a name tag: ${sides.joinToString(", ")}
            |- Gives each a prop or gesture matching their argument, and uses objects that visually represent the topic
            |- Has 1-2 short speech bubbles (under 5 words each) capturing the core clash
            |- Shows a few faceless spectators reacting in the background
            |- Style: bold comic-book outlines, warm bright colours, expressive faces, square format
            |- Do NOT describe anyone's age, ethnicity, skin, body or real appearance; the characters must not resemble real people
            |- No offensive content, politically neutral, nothing mocking any person
        """.trimMargin()
        val out = llm("""
            You are a creative director briefing an AI image generator.
            You will be given a group chat debate summary.
            Write a single image generation prompt that creates a vivid comic-strip cartoon.
            Return ONLY the image prompt text — no explanation, no markdown, no quotes.
        """.trimIndent(), prompt, false)
            ?.let { raw -> clean(raw).lines().joinToString(" ") { it.trim() }.trim().trim('"') }
        // Replies of 20 characters or fewer give null, and longer ones are capped at 1200
        // characters.
        return out?.takeIf { it.length > 20 }?.take(1200)
    }

    // ── One ask: the report its task names ──

    /**
     * The report [ask] asks for, as markdown: `summary`, `debates` (the day's thread cards), `perspectives`
     * (the cards with the three bots' takes) or `catchup` (summary and cards, remembered). A day without lines
     * gets a quiet-day notice, an unreachable model the notice saying so.
     */
    suspend fun run(ask: HomeAsk): String {
        val key = memoryKey(ask)
        val name = ask.gardenName
        val lines = ask.messages
        // An empty day returns before any model call, which also covers catchup's use of
        // lines.last().
        if (lines.isEmpty()) return "🌙 Quiet day in $name: nothing was said in the last day."
        return when (ask.task) {
            HomeTask.summary -> summary(name, lines, key)
            HomeTask.debates -> debates(name, lines, withBots = false, key = key)
            HomeTask.perspectives -> debates(name, lines, withBots = true, key = key)
            HomeTask.catchup -> catchup(name, lines, key)
                ?: "I couldn't reach my model. Check that Ollama is running on your model machine."
        }
    }

    /** What [ask]'s garden is remembered (and its cartoons filed) under: its id, or "name:" and its name without one. */
    fun memoryKey(ask: HomeAsk): String = ask.gardenID.ifBlank { "name:${ask.gardenName}" }

    /**
     * One day's chat as bullet points of what was discussed, then up to three
     * questions from the day. When the model is unreachable, a notice saying so
     * is returned instead.
     *
     * [key] selects what is recalled from [memory] as background; without it
     * nothing is recalled. [header] prepends a line with message and people counts.
     */
    suspend fun summary(
        garden: String,
        lines: List<HomeLine>,
        key: String? = null,
        header: Boolean = true
    ): String {
        // The summary reads an unnumbered "sender: text" transcript, unlike the numbered one used
        // for cards.
        val body = plain(lines)
        // Nothing is recalled without both a key and a memory.
        val remembered = key?.let { memory?.recall(it, body) }.orEmpty()
        val history = if (remembered.isEmpty()) "" else "\n\n" + """
            What you remember about this group from earlier days (background only: use it to say when today
            continues or reverses an earlier thread, e.g. "the AI-video argument is back"; never report it as
            today's news, and the naming rule still applies):
            ${remembered.joinToString("\n") { "$it" }}
        """.trimIndent()
        val prompt = """
            You are reading a group chat transcript from a Dorvavio garden called "$garden".
            Participants casually jump between topics.
            Your task is to distill the main ideas discussed during the day, without quoting individual messages or listing back-and-forths.

            Write 3–5 concise bullet points capturing the general thrust of the conversations.
            Start each bullet with an emoji and a short heading, then a dash and one sentence.
            Merge related messages, ignore noise or spam.
            Reflect the tone (e.g., serious, playful, emotional) naturally.

            STRICT RULES:
            1. NEVER name individual participants. Refer to the group collectively ('the group', 'someone', 'a few members', 'one member') or describe by topic ('the cinephile thread'). No first names, no last names, no nicknames, no @mentions. The summary is anonymous.
            2. NEVER invent relationships between participants. If two people appear in the same thread, that does NOT mean they are related, married, co-parents, business partners, or share children/twins/anything else. Co-occurrence is just chat, not biography.
            3. Do not invent biographical details (ages, jobs, family structure, locations) that are not directly stated in the transcript.
            4. Plain text: no markdown, no asterisks, no headings.$history

            Transcript:
            $body
        """.trimIndent()
        val result = llm("", prompt, false)
            ?: return "I couldn't reach my model. Check that Ollama is running on your model machine."
        val bullets = clean(result)

        val questionsPrompt = """
            From the following chat transcript, extract 2–3 interesting or frequently asked questions.
            Only return the questions, one per line, without any extra commentary or reasoning.

            Transcript:
            $body
        """.trimIndent()

        // If the questions call fails, the section is simply left out.
        val questionsResult = llm("", questionsPrompt, false)
        val questions = questionsResult?.let { clean(it) }.orEmpty()

        // List markers the model may add are stripped before joining.
        return buildString {
            if (header) {
                appendLine("📝 $garden, last day (${lines.size} messages, ${lines.map { it.from }.distinct().size} people)")
                appendLine()
            }
            appendLine(
                bullets.lines()
                    .map { it.trim().trimStart('-', '•', '*', ' ') }
                    .filter { it.isNotBlank() }
                    .joinToString("\n") { "• $it" }
            )
            if (questions.isNotBlank()) {
                appendLine()
                appendLine("❓ Questions")
                append(
                    questions.lines()
                        .map { it.trim().trimStart('-', '•', '*', ' ') }
                        .filter { it.isNotBlank() }
                        .take(3)
                        .joinToString("\n") { "• $it" }
                )
            }
        }.trim()
    }

    /** One garden day as rendered thread cards; a notice when the model is unreachable or the day was quiet. */
    suspend fun debates(
        garden: String,
        lines: List<HomeLine>,
        withBots: Boolean,
        key: String? = null
    ): String {
        // No answer gives the unreachable notice, while an empty list gives the quiet-day notice.
        val cards = findCards(garden, lines, key = key)
            ?: return "I couldn't reach my model. Check that Ollama is running on your model machine."
        if (cards.isEmpty()) return "🌙 Quiet day in $garden: no debates or busy threads in the last day."
        return ("${if (withBots) "🙊🙉🙈" else "🥊"} $garden, last day\n" +
            renderCards(cards, withBots)).trim()
    }

    /** A key point rendered as a bullet, without re-stating the speaker when the text already leads with them. */
    internal fun bullet(who: String, point: String): String {
        val leading = point.startsWith(who, ignoreCase = true) ||
            point.startsWith("${first(who)} ", ignoreCase = true)
        // With who "Sam Lee", "Sam argues X" is kept as it is, and "argues X" becomes "• Sam Lee:
        // argues X".
        return if (leading) "• $point" else "• $who: $point"
    }

    private suspend fun renderCards(cards: List<Card>, withBots: Boolean): String {
        // A debate needs both adversarial and a winner; every other card is shown as buzz.
        val debates = cards.filter { it.adversarial && it.winner != null }
        val buzz = cards - debates.toSet()
        val sb = StringBuilder()
        debates.forEachIndexed { i, c ->
            sb.appendLine()
            sb.appendLine("🥊 DEBATE ${i + 1}: ${c.topic}")
            // String.format uses the default locale, so the decimal separator follows it.
            sb.appendLine("🏆 ${c.winner}${c.score?.let { String.format(" (%.1f/10)", it) } ?: ""}${c.reason?.let { ": $it" } ?: ""}")
            c.keyPoints.forEach { (who, point) -> sb.appendLine(bullet(who, point)) }
            // The bots run one card at a time, and each can make several model calls.
            if (withBots) bots(c)?.let { sb.appendLine(); sb.appendLine(it) }
        }
        buzz.forEachIndexed { i, c ->
            sb.appendLine()
            sb.appendLine("🔥 BUZZ ${i + 1}: ${c.topic}")
            c.keyPoints.forEach { (who, point) -> sb.appendLine(bullet(who, point)) }
            if (withBots) bots(c)?.let { sb.appendLine(); sb.appendLine(it) }
        }
        return sb.toString()
    }

    /** Finds up to [max] exchanges in [lines] by 1-based line numbers and analyses each into a card; null when the model gives no answer. */
    suspend fun findCards(garden: String, lines: List<HomeLine>, max: Int = 5, key: String? = null): List<Card>? {
        // The numbered transcript the model's first_line and last_line refer to.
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
        val spans = root?.get("exchanges").arr().mapNotNull { el ->
            val o = el as? JsonObject ?: return@mapNotNull null
            val first = o["first_line"].int() ?: return@mapNotNull null
            val last = o["last_line"].int() ?: return@mapNotNull null
            (first.coerceAtLeast(1)..last.coerceAtMost(lines.size)).takeIf { !it.isEmpty() }
        }.fold(mutableListOf<IntRange>()) { acc, span ->
            if (acc.none { overlap(it, span) * 2 >= minOf(it.count(), span.count()) }) acc += span
            acc
        }
        // take(max) applies after overlap filtering. Ids follow the kept span's position, so a
        // span that fails the gates leaves a gap ("d_1", "d_3"). If analyse gets no usable answer,
        // the card is dropped rather than failing the whole list.
        return spans.take(max).mapIndexedNotNull { i, r ->
            val slice = lines.subList(r.first - 1, r.last)
            if (!passesGates(slice)) { note("analyst: exchange ${i + 1} (${slice.size} lines) fails the gates"); null }
            else analyse(garden, slice, "d_${i + 1}", key)
        }.distinctBy { it.topic.lowercase() }
    }

    // Number of positions the two ranges share.
    private fun overlap(a: IntRange, b: IntRange): Int =
        maxOf(0, minOf(a.last, b.last) - maxOf(a.first, b.first) + 1)

    /** Mechanical size and turn-taking checks on a slice. */
    internal fun passesGates(slice: List<HomeLine>): Boolean {
        val per = slice.groupingBy(HomeLine::from).eachCount()
        // Fewer than 4 lines or a single sender never passes. With three or more senders, size
        // alone is enough.
        if (slice.size < 4 || per.size < 2) return false
        if (per.size == 2) { // argument requires turn-taking + a non-dominant voice
            // This counts runs of one sender, which is sender changes plus one. Example: A A B A B
            // A has 4 changes, so 5 runs, and A's 4 of 6 lines (67%) is within the 70% cap, so it
            // passes.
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
        // Profiles are only asked for when both a key and a memory are present; otherwise the
        // prompt gets an empty line.
        val profiles = key?.let { memory?.profileContext(it, participants) }.orEmpty()
        val transcript = canonical(slice)
        val perPerson = participants.joinToString("\n\n") { p ->
            val theirs = slice.withIndex().filter { it.value.from == p }
                .joinToString("\n") { canonicalLine(it.index, it.value) }
            "$p's messages:\n$theirs"
        }
        // Only the first two participants appear in the reply template. It shows the shape of
        // key_points; it does not limit how many keys the model returns.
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

        // An unparseable reply drops this card.
        val reply = obj(raw) ?: return null
        // A value may be a plain string or an object with a "text" field. Keys that resolve to no
        // participant are dropped, as are blank or off-topic points. If two keys resolve to the
        // same person, toMap keeps the later one.
        val kp = reply["key_points"].objOrEmpty().mapNotNull { (name, v) ->
            resolve(name, participants)?.let { p ->
                (if (v is JsonObject) v["text"].str() else v.str())?.trim()
                    ?.takeIf { it.isNotBlank() && !offTopic(it) }?.let { p to it }
            }
        }.toMap()
        // A missing or blank topic is shown as "Unknown".
        val topic = reply["topic"].str()?.trim()?.takeIf { it.isNotBlank() } ?: "Unknown"
        // In groups of three or more, re-extract when fewer than half the participants got key points.
        val points = if (participants.size >= 3 && kp.size < (participants.size + 1) / 2)
            reextract(topic, slice, participants, kp) else kp
        // A missing or unreadable is_adversarial counts as adversarial.
        val adversarial = reply["is_adversarial"].bool() ?: true
        // A winner is only kept for an adversarial card with at least two points. A name that
        // resolves to no participant gives no winner.
        val winner = if (adversarial && points.size >= 2)
            reply["winner"].str()?.let { resolve(it, participants) } else null
        // Top three points; adversarial ones go through trimPoint.
        val kept = points.entries.sortedByDescending { it.value.length }.take(3)
            .associate { (p, v) -> p to (if (adversarial) trimPoint(v) else v) }
        return Card(
            topic = topic,
            adversarial = adversarial,
            winner = winner,
            score = reply["score"].num(),
            reason = reply["reason"].str()?.trim()?.takeIf { it.isNotBlank() },
            keyPoints = kept,
            lines = slice,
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
        // Only people with no point yet and at least one message of 40+ characters are asked
        // about. When nobody qualifies, no call is made.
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

        // With no answer, the points found so far are returned unchanged.
        val out = llm("", prompt, true) ?: return have
        val extras = obj(out)?.get("key_points").objOrEmpty().mapNotNull { (k, v) ->
            val name = resolve(k, participants) ?: return@mapNotNull null
            val s = v.str()?.trim()
            // Summaries under 30 characters are treated as unusable and dropped.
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
        // Routing: no winner and fewer than two points over 80 characters goes to rescue. A winner
        // with score >= 6 (a missing score counts as 0) goes to the political panel when the topic
        // has a scope, else to auto. Everything else is classified for safety first.
        if (c.winner == null) {
            // Fewer than two substantial points: hand the card to the rescue path.
            if (kp.values.count { it.length > 80 } < 2) return rescue(c)
        } else if ((c.score ?: 0.0) >= 6.0) {
            // This high-score path goes straight to political or auto without the safety
            // classification below.
            val scope = scope(c.topic) ?: return auto(c)
            // If every persona fails or refuses, auto is tried instead.
            return political(c, scope) ?: auto(c)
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
                // A topic that matches no scope gets the auto panel instead of the scoped
                // personas.
                val scope = scope(c.topic) ?: return auto(c)
                // Banter runs in serious mode only when nobody won and the topic and points do not
                // look like banter.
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

        // With no answer from the model, the card is treated as "ok".
        val out = llm("", prompt, true) ?: return "ok"
        val classification = obj(out)?.get("classification").str()?.lowercase()
        // Unknown or missing classification defaults to ok.
        return classification?.takeIf { it in setOf("ok", "cautious", "unsafe") } ?: "ok"
    }

    // ── Article threads: one card per shared link, with the bots' takes ──

    /** Run the analysis engine over every mode's threads, per day —
     *  return the union of analysis cards. */
    suspend fun process(byMode: Map<String, Map<String, List<HomeLine>>>): List<ThreadCard> =
        byMode.flatMap { (mode, byDay) -> byDay.values.flatMap { process(mode, it).orEmpty() } }

    /** One analysis per distinct message set across every mode, each attributed
     *  to the mode of its first occurrence. */
    suspend fun processAll(byMode: Map<String, List<HomeLine>>): List<ThreadCard> {
        val unique = LinkedHashMap<String, Pair<String, List<HomeLine>>>()
        for (mode in HomeTemplates.MODES) {
            // getValue throws if byMode lacks any mode in HomeTemplates.MODES.
            val ordered = byMode.getValue(mode)
            // The key is the joined URL list, so modes with the same threads in the same order are
            // analysed once, under the earliest mode.
            unique.getOrPut(HomeTemplates.groupByUrl(ordered).keys.joinToString("|")) { mode to ordered }
        }
        return unique.values.flatMap { (mode, ordered) -> process(mode, ordered).orEmpty() }
    }

    /**
     * LLM-only. Returns the cards, or null when the engine can't return usable
     * results — there is no rule-based fallback.
     */
    suspend fun process(mode: String, ordered: List<HomeLine>): List<ThreadCard>? {
        // An empty input returns no cards without calling the model.
        if (ordered.isEmpty()) return emptyList()
        val scope = HomeTemplates.scopeOf(mode)
        val byUrl = HomeTemplates.groupByUrl(ordered)

        // Stage 1 — what is each unique thread actually about?
        val topicRes = llm(
            "",
            "For each article thread, return a JSON object: {\"threads\": [{\"id\": \"...\", \"topic\": \"one crisp sentence\"}]}. No prose, no fences.\n\n" + getBulk(byUrl),
            true,
        ) ?: return null
        val topics = HomeTemplates.extractPairs(topicRes, "threads", "id", "topic").toMap()

        // Stage 2 — a single composite headline pulled from the WHOLE exchange, so the
        // card doesn't just repeat the article title.
        val headlineRes = llm(
            "",
            "For each article thread below, write a SHORT composite headline (max 14 words) that captures the overall sense of what people are actually saying in the comments \u2014 the strongest argument or the main sentiment. Not just the article title; the actual humans' take. " +
                "Return JSON {\"headlines\": [{\"id\": \"...\", \"headline\": \"...\"}]}. No prose, no fences.\n\n" + getBulk(byUrl),
            true,
        )
        val headlines = if (headlineRes != null)
            // Headlines are optional. Without them the title falls back to the topic, then to the
            // article title.
            HomeTemplates.extractPairs(headlineRes, "headlines", "id", "headline").toMap() else emptyMap()

        // Stage 3 — read each thread's messages: who argued what.
        val summaryRes = llm(
            "",
            "For EVERY thread return an entry with key_points mapping each commenter's first name to an 8-18 word statement of what they argued or asserted (their own words, not the temase). No prose, no fences. Return JSON: {\"reviews\": [{\"id\": \"...\", \"key_points\": {\"Name\": \"what they argued\"}}]}\n\n" + getBulk(byUrl),
            true,
        ) ?: return null
        val reviews = HomeTemplates.extractReviews(summaryRes).toMap()

        return byUrl.mapNotNull { (url, lines) ->
            val head = lines.first()
            // Threads are matched by the id of their first line, the same id getBulk writes.
            val review = reviews[head.id]  // no review = this thread never made it in —
                                       // exclude it, don't render a topic-only card.
                ?: return@mapNotNull null
            // Points that look like refusals are dropped before the debate test.
            val keyPoints = review.filterValues { !HomeTemplates.looksLikeRefusal(it) }
            val card = ThreadCard(
                key = "$mode:$url",
                title = headlines[head.id] ?: topics[head.id] ?: head.title,  // composite headline first
                url = url,
                domain = head.domain,
                topic = topics[head.id] ?: head.title,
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
            // Two or more points get the three-wing panel and banter. A single point gets the
            // single-voice read and no banter.
            card.copy(
                politicalView = if (isDebate) political(card.asCard(), scope) else onePair(card, scope),
                banter = if (isDebate) banter(card.asCard(), scope, card.rescueable) else null,
                claimId = atomId(head.bucket, head.id),
            )
        }.sortedWith(
            compareByDescending<ThreadCard> { it.lines.count() }.thenByDescending { it.lines.maxOf(HomeLine::bucket) }
        )
    }

    private fun getBulk(byUrl: Map<String, List<HomeLine>>): String = byUrl.entries.joinToString("\n") { (url, lines) ->
        val body = lines.take(22).joinToString("; ") { "${it.from}: \"${it.text.take(70).replace("\"", "'")}\"" }
        "id=${lines.first().id}: \"${lines.first().title.take(60)}\" — $body"
    }

    /** Ask each persona for a take, grounded only in the humans' words; keep the ones that aren't refusals. */
    private suspend fun political(c: Card, scope: String): String? {
        val instruction = """
            Debate topic: ${c.topic}

            PARTICIPANTS (use ONLY these names): ${c.keyPoints.keys.joinToString(", ") { politicalKey(it) }}
            What the group actually argued:
            ${c.keyPoints.entries.joinToString("\n") { politicalEntry(it) }}

            In 2-3 sharp sentences, give your perspective on this debate from your political standpoint. Focus only on main argumentative positions. Use only the participant names listed above. Argue only from what was said in the chat: never invent facts, figures, studies, metadata or evidence nobody mentioned. No preamble, no labels, just your take.
        """.trimIndent()
        // Three calls in the order left, centre, right. A failed or refusing persona is left out,
        // and null means all three failed.
        val takes = listOf("left", "centre", "right").mapNotNull { wing ->
            val prompt = PERSONAS.getValue(scope).getValue(wing) + "\n\n" + instruction
            llm("", prompt, false)?.let { clean(it) }
                ?.takeIf { it.isNotBlank() && !looksLikeRefusal(it) }
                ?.let { "${LABELS.getValue(scope).getValue(wing)}: $it" }
        }
        return takes.takeIf { it.isNotEmpty() }?.joinToString("\n\n")
    }

    /** Single-voice: one call asking for an IS / OUGHT read of the person's own
     *  statements; returns the IS part. */
    private suspend fun onePair(c: ThreadCard, scope: String): String? {
        val who = c.keyPoints.entries.joinToString("\n") { (name, said) -> "- $name: $said" }
        // Header markers the answer is split on.
        val isHeader = "[IS]:"
        val oughtHeader = "[OUGHT]:"
        val instruction = """

            Here are this person's own positions, exactly as they put them (attributed):
            $who

            State the transparent AA intelligibility model they are actually running, in Russian, opening with `[IS]:` / `[OUGHT]:` on their own lines. as if the person named keyPoints above narrated their life back to them. Show it: `[PROOF]:` why you flag this value, as a thesis plus exactly 2 quotes — they need not differ even one word (echoes are welcome) — that left someone lost; quote ONLY keyPoints positions verbatim. Then `DO `[IS] ≠ [OUGHT]`, buy over what you buy and to make sense, right side: exactly 2 items only, their one is not 0 — theirs, pointing into the mirror, no third side. Then `[[IS]=[OUGHT]]`, what you can make sense: the bridge theirs to take — 2-3 sentences Russian.
        """.trimIndent()
        return llm("", instruction, false)
            ?.takeUnless { it.contains("I cannot provide") }
            ?.let { text ->
                val start = text.indexOf(isHeader).takeIf { it >= 0 } ?: return@let null
                val end = text.indexOf(oughtHeader, start).takeIf { it > start } ?: return@let null
                val body = text.substring(start + isHeader.length, end).trim()
                // Bodies under 60 characters are dropped; the rest are quoted, with inner double
                // quotes made single.
                if (body.length < 60) null else "\"${body.replace("\"", "'")}\""
            }
    }

    private suspend fun banter(c: Card, scope: String, serious: Boolean): String? {
        // Only the left persona opens the prompt; the other two bots are described in the text.
        val persona = PERSONAS.getValue(scope).getValue("left")
        val who = c.keyPoints.keys.joinToString(", ")
        val style = if (serious)
            "There was no clear winner \u2014 the debate was inconclusive. Each of you picks up from what the previous bot said, challenges or builds on it, and argues your corner forcefully. The dialogue should escalate naturally. One sharp sentence each. The centrist tries to find middle ground and gets challenged by both sides."
        else
            "The group is clearly riffing and not debating seriously. Each of you plays along with the absurdity in character — witty, sharp, one punchy sentence each. Banter escalates. The centrist tries to be reasonable and gets lightly roasted."
        // With no key points the prompt says the group was just riffing.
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
        val raw = llm("", prompt, true) ?: return null
        // Entries without a known bot take their slot in left, right, centre order.
        return exchanges(raw, positional = true).takeIf { it.isNotEmpty() }
            ?.joinToString("\n") { banterLine(scope, it) }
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
        val raw = llm("", prompt, true) ?: return null
        // Entries without a known bot are dropped here rather than given a slot.
        val turns = exchanges(raw, positional = false)
            .filter { it.second.length >= 15 && !looksLikeRefusal(it.second) }
        // Fewer than four usable turns is not a dialogue.
        if (turns.size < 4) return null
        // Rescue always uses the "general" labels: Believer, Cynic, Observer.
        return turns.joinToString("\n") { banterLine("general", it) }
    }

    /** Auto-take: with fewer than 2 key points, falls back to [rescue]. Else, derive topology
     *  (sides + domain) from what was argued, then produce one take per side plus a
     *  neutral one — each grounded only in what was actually said. */
    private suspend fun auto(c: Card): String? {
        // With fewer than two points there are no sides to set against each other.
        if (c.keyPoints.size < 2) return rescue(c)

        val kpFull = c.keyPoints.entries.joinToString("\n") { (who, words) ->
            "  $who: \"${words.take(200)}\""
        }

        // ── Step 1: derive topology ────────────────────────────────────────────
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

        val topoRaw = llm("", topologyPrompt, true) ?: return null
        // An unparseable topology drops the whole panel. Missing fields become empty text in the
        // prompts.
        val topo = obj(topoRaw) ?: return null

        // ── Step 2: per-side takes ─────────────────────────────────────────────
        val voices = c.keyPoints.keys.joinToString("\n\n") { who -> autoSamples(c, who) }
        val instruction = """
            Debate topic: ${c.topic}

            PARTICIPANTS (use ONLY these names): ${c.keyPoints.keys.joinToString(", ") { autoKey(it) }}
            What the group actually argued:
            ${c.keyPoints.entries.joinToString("\n") { autoEntryWithName(it) }}


            VOICE SAMPLES (match register, do not fabricate quotes):
            $voices

            When writing your take, paraphrase in the REGISTER of the participant(s) whose position aligns with yours — their cadence, tone, and characteristic turns of phrase. Do NOT invent specific quotes they didn't say. Keep your take sharp; voice flavor should feel natural, not forced.

            In 2-3 sharp sentences, give your perspective on this debate. Focus only on main argumentative positions. Use only the participant names listed above. Argue only from what was said in the chat: never invent facts, figures, studies, metadata or evidence nobody mentioned. No preamble, no labels, just your take.
        """.trimIndent()

        // A missing or blank moderator frame falls back to a generic analyst.
        val neutralPersona = autoText(topo, "moderator_frame").ifBlank { "neutral expert analyst" }

        val systems = listOf(
            "🙊 ${autoText(topo, "side_a_label")}" to (
                "You are a passionate advocate representing the '${autoText(topo, "side_a_label")}' perspective in a debate about: ${autoText(topo, "side_a_persona")} " +
                "Make the strongest case FOR this position in 2-3 sharp sentences. Be direct, specific, and persuasive."
            ),
            "🙉 ${autoText(topo, "side_b_label")}" to (
                "You are a sharp critic representing the '${autoText(topo, "side_b_label")}' perspective in a debate. " +
                "${autoText(topo, "side_b_persona")} " +
                "Make the strongest case AGAINST in 2-3 sharp sentences. Be direct, specific, and persuasive."
            ),
            "🙈 Neutral analyst" to (
                "You are a $neutralPersona. " +
                "Give a balanced 2-3 sentence synthesis: where each side is right, where each is wrong, and what the truth likely is. " +
                "No preamble, just your measured take."
            ),
        )

        val takes = systems.mapNotNull { (label, sys) ->
            llm("", sys + "\n\n" + instruction, false)?.let(::clean)?.takeIf { it.isNotBlank() && !looksLikeRefusal(it) }?.let { "$label: $it" }
        }
        // A single take is not a panel, so at least two are needed.
        return if (takes.size >= 2) takes.joinToString("\n\n") else null
    }

    internal fun scope(topic: String): String? {
        val t = topic.lowercase()
        for ((domain, words) in SCOPES) {
            // Whole-word match on the lowercased topic, tested in SCOPES order, and the first
            // domain that matches wins. "F1 season finale" is "sports", not "tv". "games night"
            // matches nothing, since "game" needs a word boundary after it.
            if (words.any { Regex("\\b" + Regex.escape(it) + "\\b").containsMatchIn(t) }) return domain
        }
        return null
    }

    internal fun looksLikeBanter(topic: String, kp: Map<String, String>): Boolean {
        val all = "$topic ${kp.values.joinToString(" ")}".lowercase()
        // These are plain substring tests, so a word inside a longer one counts ("lore" inside
        // "explore").
        if (BANTER_ANY.any { it in all }) return true
        if (BANTER_TOPIC.any { it in topic.lowercase() }) return true
        val vals = kp.values.map { it.trim() }
        // More than half the points ending in "?" (or "!" below) marks banter. Example: 2 of 3
        // gives 4 > 3.
        if (vals.isNotEmpty() && vals.count { it.endsWith("?") } * 2 > vals.size) return true
        if (vals.isNotEmpty() && vals.count { it.endsWith("!") } * 2 > vals.size) return true
        // Two or more points that are all under 60 characters also count as banter.
        if (vals.size >= 2 && vals.all { it.length < 60 }) return true
        return false
    }

    internal fun looksLikeRefusal(text: String): Boolean {
        // A reply under 10 characters after trimming counts as a refusal. Only the first 120
        // characters are searched for the phrases.
        if (text.trim().length < 10) return true
        val head = text.take(120).lowercase()
        return REFUSALS.any { it in head }
    }

    // ── helpers ───────────────────────────────────────────────────────────────

    private val json = Json

    /**
     * Map a model-written participant reference back to a participant name: exact match first,
     * then case-insensitive, then a unique first-name match, then a positional "P2"/"2" reference.
     * An ambiguous first-name match resolves to null.
     */
    internal fun resolve(raw: String, participants: List<String>): String? {
        // Surrounding asterisks from markdown bold are removed before matching.
        val s = raw.trim().trim('*').trim()
        participants.firstOrNull { it == s }?.let { return it }
        participants.firstOrNull { it.equals(s, ignoreCase = true) }?.let { return it }
        // Example with participants "Sam Lee", "Sam Ray" and "Jo": "sam" matches two first names
        // and gives null, with no positional fallback. "P3" or "3" gives "Jo", and "4" gives null.
        val byFirst = participants.filter { first(it).equals(first(s), ignoreCase = true) }
        if (byFirst.size == 1) return byFirst[0]
        if (byFirst.size > 1) return null
        // The positional form is only tried when no first name matched.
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
            // The bot name is lowercased with the root locale, so "Left" and "LEFT" are accepted.
            val bot = o["bot"].str()?.lowercase(Locale.ROOT)?.takeIf { it in order }
                ?: if (positional) order.getOrNull(i) else null
            bot?.let { it to line }
        }
    }

    internal fun canonical(lines: List<HomeLine>): String =
        lines.withIndex().joinToString("\n") { v -> canonicalLine(v.index, v.value) }

    private fun plain(lines: List<HomeLine>): String =
        lines.joinToString("\n", transform = ::plainLine)

    /** Strip `<think>` blocks and code fences from a model reply. */
    internal fun clean(s: String): String =
        s.replace(Regex("(?s)<think>.*?</think>"), "").replace(Regex("```(json)?"), "").trim()

    /**
     * Extract the JSON object from a model reply, repairing trailing commas and Python literals.
     * If the whole span does not parse, the prefix up to the last balanced closing brace is tried.
     */
    internal fun obj(raw: String): JsonObject? {
        val text = clean(raw)
        // This is greedy, from the first "{" to the last "}", so prose around a single object is
        // cut off; text between two objects stays inside the match.
        val m = Regex("\\{[\\s\\S]*\\}").find(text)?.value ?: return null
        // The trailing-comma and True/False/None repairs run over the whole text, string contents
        // included.
        val repaired = m.replace(Regex(",\\s*([}\\]])"), "$1")
            .replace(Regex("\\bTrue\\b"), "true")
            .replace(Regex("\\bFalse\\b"), "false")
            .replace(Regex("\\bNone\\b"), "null")
        // The repaired span is tried first, then its prefix up to the last balanced brace.
        // Example: `{"a":1} see {x}` fails whole, but the prefix `{"a":1}` parses.
        for (candidate in listOf(repaired, truncated(repaired))) {
            // A parse exception is swallowed by runCatching and the next candidate is tried; a
            // successful parse returns at once.
            runCatching { return json.parseToJsonElement(candidate) as? JsonObject }
        }
        return null
    }

    /** Cut [s] after the last top-level closing brace (ignoring braces inside strings). */
    private fun truncated(s: String): String {
        var depth = 0
        var inString = false
        var escape = false
        // This holds the index where depth last came back to zero. It stays -1 when braces never
        // balance, and the input is then returned whole.
        var lastZero = -1
        s.forEachIndexed { i, ch ->
            when {
                escape -> escape = false
                // Escapes are only tracked inside strings, so an escaped quote does not end the
                // string.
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
            // String forms like "True" or "FALSE" are accepted after lowercasing. Any other text
            // gives null.
            it.booleanOrNull ?: it.content.lowercase(Locale.ROOT).toBooleanStrictOrNull()
        }

    private fun JsonElement?.arr(): List<JsonElement> = (this as? JsonArray) ?: emptyList()

    private fun JsonElement?.objOrEmpty(): Map<String, JsonElement> = (this as? JsonObject) ?: emptyMap()

    // One banter line, prefixed with the speaker's label for the given scope.
    private fun banterLine(scope: String, pair: Pair<String, String>): CharSequence {
        val (bot, line) = pair
        // getValue throws for a scope missing from LABELS or a bot other than left, right or
        // centre.
        return "${LABELS.getValue(scope).getValue(bot)}: $line"
    }

    // Clock time shown in each numbered transcript line.
    private val hhmm = DateTimeFormatter.ofPattern("HH:mm").withZone(ZoneId.systemDefault())

    private fun canonicalLine(i: Int, l: HomeLine): CharSequence =
        "[${i + 1}|${hhmm.format(Instant.ofEpochMilli(l.at))}|${l.from}]: ${l.text.replace('\n', ' ')}"

    private fun autoKey(k: String) = first(k)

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

    companion object {
        private val OFF_TOPIC = Regex(
            "(?i)\\b(does not|did not|doesn't|didn't) (contribute|participate|engage|address|weigh in)" +
                "|\\b(unrelated|off-topic) (topics?|remarks?|comments?)|\\bno messages attributed"
        )

        // ── Scope & banter rails

        private val SCOPES: LinkedHashMap<String, List<String>> = linkedMapOf(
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

        private val BANTER_ANY: List<String> = listOf(
            "bestie", "bff", "soulmate", "crush", "dm me", "glow up", "ok rn", "no cap", "sloth family",
            "sloth", "is it a bird", "fomo", "lore", "deadass", "bruh", "rizz", "gyatt", "fr fr", "on god",
            "on my life", "gimmick", "superhero", "fold laundry", "clock out",
        )
        private val BANTER_TOPIC: List<String> = listOf("bff", "soulmate", "sloth", "crush", "bestie", "superhero", "glow up")
        /**
         * These are lowercase, because the head they are searched in is lowercased. Any take whose
         * start mentions "harmful" counts as a refusal.
         */
        private val REFUSALS: List<String> = listOf(
            "break character", "harmful", "as an ai language model", "i cannot fulfill", "i can't fulfill",
            "i cannot help with", "i can't help with", "i'm not able to", "i am not able to",
            "violates my policy", "violate my policy", "goes against my policy", "cannot engage with that",
        )

        /** Each scope's name in its bots' labels, and what its bots talk about; "general" is the rescue panel's. */
        private val SUBJECTS: Map<String, Pair<String, String>> = linkedMapOf(
            "sports" to ("Sports" to "sport: teams, players, leagues, and the money and pride around them"),
            "stocks" to ("Markets" to "markets and money: stocks, crypto, the economy, and who gets rich"),
            "tv" to ("TV" to "television: shows, seasons, casts, and the streaming business"),
            "games" to ("Gaming" to "video games: studios, consoles, players, and the games industry"),
            "movies" to ("Film" to "film: movies, directors, franchises, and the box office"),
            "music" to ("Music" to "music: artists, albums, tours, and the music industry"),
            "evergreen" to ("Evergreen" to "the arguments that never die: science, health, technology, and belief"),
            "general" to ("General" to "whatever the group is talking about"),
        )

        /** scope → wing (left, centre, right) → the bot's persona, the system prompt its take starts with. */
        private val PERSONAS: Map<String, Map<String, String>> = SUBJECTS.mapValues { (_, s) ->
            val (name, about) = s
            mapOf(
                "left" to "You are the left-wing $name bot, a progressive commentator on $about. You side with fans, " +
                    "workers, artists and fairness, distrust owners, corporations and hype, and say so with warmth and bite.",
                "centre" to "You are the centrist $name bot, a calm, moderate commentator on $about. You weigh both sides, " +
                    "look for the middle ground and the evidence, and puncture overstatement on either side.",
                "right" to "You are the right-wing $name bot, a conservative commentator on $about. You side with tradition, " +
                    "merit, markets and personal responsibility, distrust fads and hand-wringing, and say so bluntly.",
            )
        }

        /**
         * scope → wing → the label a bot's line starts with ("label: line"). The emoji leads, as the dashboard
         * tells the bots apart by it: 🙊 left, 🙉 right, 🙈 centre. The rescue panel ("general") names its
         * characters instead.
         */
        private val LABELS: Map<String, Map<String, String>> = SUBJECTS.mapValues { (scope, s) ->
            if (scope == "general") mapOf("left" to "🙊 Believer", "right" to "🙉 Cynic", "centre" to "🙈 Observer")
            else mapOf("left" to "🙊 ${s.first} left", "right" to "🙉 ${s.first} right", "centre" to "🙈 ${s.first} centre")
        }
    }
}
