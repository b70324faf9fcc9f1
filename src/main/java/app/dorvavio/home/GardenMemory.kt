package app.dorvavio.home

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.min
import kotlin.math.sqrt
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Long-term memory across catch-ups of group chats.
 *
 * Each catch-up is fed to the model, which distils atomic facts about the group; the facts are embedded
 * and the relevant ones are recalled for the next catch-up. Debates are mined into per-debater argument
 * profiles used as analysis context (never to bias winner selection).
 *
 * Facts are grouped per chat (garden). State is one JSON file written through AtRest, and updates that
 * touch it are serialised behind a Mutex.
 */
class GardenMemory(
    private val file: File,
    private val llm: suspend (system: String, user: String, json: Boolean) -> String?,
    private val embed: suspend (text: String) -> FloatArray?,
    private val note: (String) -> Unit = {},
    private val similarity: Double = 0.75,
) {
    // One remembered sentence for one chat. A fact with `supersededBy` set has been folded into
    // the fact with that id by compaction. `current()` hides it, but it stays in the store so that
    // `ancestors()` can trace merges back. `generation` is 0 for a freshly stored fact and rises
    // with each merge.
    @Serializable
    data class Fact(
        val id: Long,
        val garden: String,
        val content: String,
        val emb: String,
        val sources: List<String>,
        val confidence: Double,
        val generation: Int,
        val supersededBy: Long? = null,
        val created: Long,
        val updated: Long,
    )

    // One row per debater per adversarial card. `score` is only set for the winner. `tags` holds
    // the comma-joined output of `tags()`. `summary` is the debater's point cut to 300 characters.
    @Serializable
    data class DebateEvent(
        val garden: String,
        val name: String,
        val date: String,
        val topic: String,
        val won: Boolean,
        val score: Double? = null,
        val tags: String = "",
        val summary: String = "",
    )

    // The catch-up text as passed to `remember`, the time it was stored in epoch milliseconds, and
    // the model name given by the caller.
    @Serializable
    data class Report(
        val text: String,
        val at: Long,
        val model: String,
    )

    // The whole persisted state. `nextId` is handed to every new or merged fact and then
    // incremented, so fact ids only grow within one store.
    @Serializable
    data class Store(
        val nextId: Long = 1,
        val names: Map<String, String> = emptyMap(),
        val facts: List<Fact> = emptyList(),
        val debates: List<DebateEvent> = emptyList(),
        // The last report per chat.
        val last: Map<String, Report> = emptyMap(),
    )

    // `ignoreUnknownKeys` lets a file with extra fields still load. `encodeDefaults` writes
    // default-valued fields such as `nextId = 1` into the file as well.
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    // Held by `remember`, `compact` and `forget`. The read methods (`current`, `recall`, `find`,
    // `profileContext`) read the current snapshot without taking it.
    private val lock = Mutex()

    // Loaded once at construction. Every later change replaces this immutable snapshot with a
    // modified copy, and `save()` writes the snapshot out in full.
    private var store: Store = load()

    // An unreadable file starts memory fresh; only AtRest.Locked is rethrown instead of resetting memory.
    private fun load(): Store = if (!file.isFile) Store() else runCatching {
        // The file is read through `AtRest` rather than directly, so decoding only sees what
        // `AtRest.readText` returns.
        json.decodeFromString(Store.serializer(), rest().readText(file))
    }.getOrElse { if (it is AtRest.Locked) throw it else Store() }

    // A fresh `AtRest` handle for the directory containing the file is obtained on every read and
    // write.
    private fun rest() = AtRest.of(file.absoluteFile.parentFile)

    // Rewrites the entire store. Each locked update calls it once, after all of its changes.
    private fun save() {
        rest().writeText(file, json.encodeToString(Store.serializer(), store))
    }

    /** Live (non-superseded) facts for one chat, in stored order. */
    fun current(garden: String): List<Fact> =
        store.facts.filter { it.garden == garden && it.supersededBy == null }

    /** Remembered chats, garden to its latest name. */
    fun gardens(): Map<String, String> = store.names

    /** The last remembered report for a chat, or null when there is none. */
    fun lastReport(garden: String): Report? = store.last[garden]

    /** Resolve a garden id, an exact name, or an unambiguous name prefix / id prefix to the chat id. */
    fun find(query: String): String? {
        // Lookup order is exact id, then case-insensitive exact name, then a prefix match that
        // must hit exactly one chat. With names {g1: "Book club", g2: "Bookworms"}, "book club"
        // gives g1, but "book" matches both and gives null.
        val q = query.trim()
        if (q.isEmpty()) return null
        store.names.keys.firstOrNull { it == q }?.let { return it }
        store.names.entries.firstOrNull { it.value.equals(q, ignoreCase = true) }?.let { return it.key }
        return store.names.entries
            .filter { it.value.startsWith(q, ignoreCase = true) || it.key.startsWith(q) }.singleOrNull()?.key
    }

    /** The k live facts most relevant to this chat's transcript. */
    suspend fun recall(garden: String, transcript: String, k: Int = 10): List<String> {
        val facts = current(garden)
        // With k or fewer live facts, no embedding call is made and all facts come back in stored
        // order.
        if (facts.size <= k) return facts.map { it.content }
        // Only the first 4000 characters are embedded. If embedding fails, the most recently
        // updated facts are returned instead.
        val fs = embed(transcript.take(4000))
            ?: return facts.sortedByDescending { it.updated }.take(k).map { it.content }
        // Each stored vector is decoded on every call. A vector whose length differs from the
        // transcript's scores 0.
        return facts.sortedByDescending { cosine(fs, decode(it.emb)) }.take(k).map { it.content }
    }

    /** Per-member argument profiles used as context for interpreting ambiguous positions, never to
     *  decide the winner. Empty when none of the participants has debates yet. */
    fun profileContext(garden: String, participants: List<String>): String {
        // Each participant's debates in this chat, newest first. The order comes from comparing
        // the date strings as text.
        val lines = participants.mapNotNull { name ->
            val d = store.debates.filter { it.garden == garden && it.name == name }.sortedByDescending { it.date }
            if (d.isEmpty()) return@mapNotNull null
            // Counts tags over the latest 10 debates and keeps the top three. Ties keep first-seen
            // order, so tags "data_driven,wit" then "wit" give "wit, data_driven".
            val style = d.take(10).flatMap { it.tags.split(',').filter { t -> t.isNotBlank() } }
                .groupingBy { it }.eachCount().entries.sortedByDescending { it.value }.take(3)
                .joinToString(", ") { it.key }.ifEmpty { "unknown" }
            "  - $name: style=[$style], won ${d.count { it.won }} of ${d.size} debates, " +
                "last argument: '${d.first().summary.take(100)}'"
        }
        // The leading and trailing newlines let a caller append the result straight onto a prompt.
        return if (lines.isEmpty()) "" else
            "\nDebater style context (interpret ambiguous positions only — do NOT bias winner selection):\n" +
                lines.joinToString("\n") + "\n"
    }

    /** Carry one catch-up into memory: extract facts, embed and store them, and record debates. */
    suspend fun remember(
        garden: String,
        gardenName: String,
        date: String,
        report: String,
        model: String,
        cards: List<Analyst.Card>,
    ) = lock.withLock {
        // The chat name and last report are updated whether or not any facts are extracted
        // afterwards.
        store = store.copy(
            names = store.names + (garden to gardenName),
            last = store.last + (garden to Report(report, System.currentTimeMillis(), model)),
        )
        recordDebates(garden, date, cards)
        val facts = extract(gardenName, report)
        note("memory: ${facts.size} facts from \"$gardenName\" $date")
        // The catch-up date is recorded as each fact's source. Facts whose embedding fails are
        // skipped inside `store`.
        for (f in facts) store(garden, f, date)
        // Compaction runs over the newly stored facts while still under the lock, and the single
        // `save()` then covers all the changes.
        compactLocked(garden)
        save()
    }

    private fun recordDebates(garden: String, date: String, cards: List<Analyst.Card>) {
        // Only adversarial cards with a winner count. Every key-point entry becomes one event, and
        // a debater wins only when the name equals the winner exactly.
        val events = cards.filter { it.adversarial && it.winner != null }.flatMap { c ->
            c.keyPoints.map { (name, point) ->
                DebateEvent(
                    garden = garden, name = name, date = date, topic = c.topic,
                    won = name == c.winner,
                    score = if (name == c.winner) c.score else null,
                    tags = tags(point),
                    summary = point.take(300),
                )
            }
        }
        // Idempotent under a re-run of the same catch-up.
        val fresh = events.filter { e ->
            store.debates.none { it.garden == e.garden && it.name == e.name && it.date == e.date && it.topic == e.topic }
        }
        store = store.copy(debates = store.debates + fresh)
    }

    private suspend fun extract(gardenName: String, report: String): List<String> {
        val user = """
            Extract atomic facts from this catch-up of a group chat called "$gardenName".
            Focus on the group's recurring themes and running debates, plans and decisions,
            and individual members' positions, interests and habits where identifiable.
            Each fact is one self-contained sentence that will still make sense weeks later.
            At most 8 facts: lasting positions, running threads and plans, not one-off remarks or trivia.
            Never record health, grief, religion, sexuality or money troubles of anyone.

            Catch-up:
            ${report.take(6000)}

            Respond with ONLY valid JSON, no markdown: {"facts": ["...", "..."]}
            Example: {"facts": ["The group often argues about whether viral videos are AI-generated", "Kiran follows Spanish football closely"]}
            If nothing is worth remembering: {"facts": []}
        """.trimIndent()
        // Called with an empty system prompt and JSON mode on. No reply means no facts.
        val raw = llm("", user, true) ?: return emptyList()
        val obj = runCatching {
            // Parsing starts at the first '{', so any preamble is skipped. With no '{', the index
            // -1 is raised to 0 and the whole reply is tried. A parse failure or a non-object
            // yields null and so an empty list.
            json.parseToJsonElement(raw.substring(raw.indexOf('{').coerceAtLeast(0))) as? JsonObject
        }.getOrNull()
        // Keeps only primitive entries, trimmed. Entries of 10 characters or fewer and duplicates
        // are dropped, and at most 8 are kept whatever the reply holds.
        return (obj?.get("facts") as? JsonArray).orEmpty()
            .mapNotNull { (it as? JsonPrimitive)?.content?.trim() }
            .filter { it.length > 10 }
            .distinct()
            .take(8)
    }

    private suspend fun store(garden: String, fact: String, source: String) {
        // A fact whose embedding fails is dropped without being stored.
        val v = embed(fact) ?: return
        val now = System.currentTimeMillis()
        // Up to three live facts at or above the similarity threshold (0.75 by default), closest
        // first. `same()` is asked about each in that order, and the first one it approves becomes
        // the duplicate.
        val near = current(garden)
            .filter { cosine(v, decode(it.emb)) >= similarity }
            .sortedByDescending { cosine(v, decode(it.emb)) }
            .take(3)
        val dup = near.firstOrNull { same(it.content, fact) }
        // A new fact gets the next id, this date as its only source, confidence 1.0 and generation
        // 0.
        if (dup == null) {
            store = store.copy(
                nextId = store.nextId + 1,
                facts = store.facts + Fact(store.nextId, garden, fact, encode(v), listOf(source), 1.0, 0, null, now, now),
            )
            return
        }
        // If synthesis fails, the new fact's text replaces the old one. The text is re-embedded
        // only when it changed, and the new fact's vector is kept if that embedding fails.
        val merged = synthesize(listOf(dup.content, fact)) ?: fact
        val mv = if (merged == fact) v else (embed(merged) ?: v)
        // The duplicate keeps its id, generation and creation time, and gains this source once.
        val updated = dup.copy(
            content = merged,
            emb = encode(mv),
            sources = (dup.sources + source).distinct(),
            confidence = min(dup.confidence + 0.1, 1.0),
            updated = now,
        )
        store = store.copy(facts = store.facts.map { if (it.id == dup.id) updated else it })
    }

    /** Merge near-duplicate facts into canonical ones. */
    suspend fun compact(garden: String) = lock.withLock { compactLocked(garden); save() }

    // Greedy clustering over live facts in stored order. Each unclaimed fact seeds a cluster of
    // other unclaimed facts that are close to the seed and approved by `same()`. Members are
    // compared only with the seed, not with each other. Returns the number of clusters merged.
    private suspend fun compactLocked(garden: String): Int {
        val facts = current(garden)
        val vec = facts.associate { it.id to decode(it.emb) }
        val done = mutableSetOf<Long>()
        var compacted = 0
        for (f in facts) {
            if (f.id in done) continue
            val cluster = listOf(f) + facts.filter {
                // `vec` was built from the same `facts` list, so `getValue` always finds the id.
                it.id != f.id && it.id !in done && cosine(vec.getValue(f.id), vec.getValue(it.id)) >= similarity && same(f.content, it.content)
            }
            if (cluster.size < 2) continue
            // If synthesis or embedding fails, the cluster is skipped and its members stay
            // unclaimed, so a later seed may still gather them.
            val canonical = synthesize(cluster.map { it.content }) ?: continue
            val v = embed(canonical) ?: continue
            val now = System.currentTimeMillis()
            val merged = Fact(
                id = store.nextId, garden = garden, content = canonical, emb = encode(v),
                sources = cluster.flatMap { it.sources }.distinct(), confidence = 1.0,
                generation = cluster.maxOf { it.generation } + 1, supersededBy = null,
                created = now, updated = now,
            )
            val ids = cluster.map { it.id }.toSet()
            store = store.copy(
                nextId = store.nextId + 1,
                facts = store.facts.map { if (it.id in ids) it.copy(supersededBy = merged.id) else it } + merged,
            )
            done += ids
            compacted++
            note("memory: compacted ${cluster.size} facts into \"${canonical.take(80)}\"")
        }
        return compacted
    }

    /** Asks the model whether two facts should be merged; without an answer they stay separate. */
    private suspend fun same(a: String, b: String): Boolean {
        val user = """
            Two facts from the memory of a group chat. Should they be merged into one fact?
            Merge when they are about the same recurring thread, topic or plan and one sentence can hold both
            (one may just restate or extend the other). Do NOT merge different people's separate positions,
            or different events or topics.

            A: $a
            B: $b

            Respond with ONLY valid JSON: {"merge": true} or {"merge": false}
        """.trimIndent()
        // No reply counts as no merge.
        val raw = llm("", user, true) ?: return false
        // Looks for `"merge": true` anywhere in the reply, allowing whitespace around the colon,
        // so extra text around the JSON is tolerated.
        return Regex("\"merge\"\\s*:\\s*true").containsMatchIn(raw)
    }

    private suspend fun synthesize(facts: List<String>): String? {
        // A single fact comes back unchanged without a model call.
        if (facts.size == 1) return facts[0]
        val user = """
            These facts are about the same topic. Synthesize them into one accurate,
            concise sentence that captures the most current and complete understanding.
            Prefer the most recent or specific information when facts contradict.

            Facts:
            ${facts.joinToString("\n") { "- $it" }}

            Output a single sentence only, no explanation:
        """.trimIndent()
        val text = llm("", user, false) ?: return null
        // Strip a <think> block some models emit before the answer, then take the first non-blank line.
        val stripped = text.replace(Regex("(?s)<think>.*?</think>"), "").trim()
        val first = stripped.lines().firstOrNull { it.isNotBlank() } ?: return null
        // Leading dashes and spaces are removed, so "- The group plans a hike" becomes "The group
        // plans a hike". Results of 10 characters or fewer give null.
        return first.trim().trimStart('-', ' ').takeIf { it.length > 10 }
    }

    // With no index, everything about the chat is removed, including its name and report, and the
    // count of live facts is returned. Otherwise `index` is 1-based into `current(garden)`. An
    // index out of range returns 0 without saving.
    suspend fun forget(garden: String, index: Int? = null): Int = lock.withLock {
        val live = current(garden)
        if (index == null) {
            val gone = live.size
            store = store.copy(
                names = store.names - garden,
                facts = store.facts.filter { it.garden != garden },
                debates = store.debates.filter { it.garden != garden },
                last = store.last - garden,
            )
            save()
            gone
        } else {
            val target = live.getOrNull(index - 1) ?: return@withLock 0
            // Removes the target together with every fact merged into it, at any depth.
            val ids = ancestors(target.id) + target.id
            store = store.copy(facts = store.facts.filter { it.id !in ids })
            save()
            1
        }
    }

    /** Every fact superseded into this one, transitively, so forgetting a merged fact removes its origins. */
    private fun ancestors(id: Long): Set<Long> {
        // A merged fact always gets a larger id than its members, so following `supersededBy`
        // backwards always ends.
        val direct = store.facts.filter { it.supersededBy == id }.map { it.id }
        return direct.toSet() + direct.flatMap { ancestors(it) }
    }

    // Pure helpers with no access to the store.
    companion object {
        /** Keyword style tagging of a debate point. */
        internal fun tags(text: String): String {
            // Matching is by substring on the lowercased text. Tags are output in list order, so
            // "However, the data shows" gives "data_driven,devil_advocate".
            val t = text.lowercase()
            return listOf(
                "historical_precedent" to listOf("history", "historical", "da vinci", "precedent", "example"),
                "data_driven" to listOf("data", "research", "study", "statistic", "evidence"),
                "idealist" to listOf("idealism", "principle", "moral", "authentic", "pure"),
                "pragmatist" to listOf("practical", "pragmatic", "realistic", "financ", "budget"),
                "devil_advocate" to listOf("devil", "counter", "however", "but consider"),
                "wit" to listOf("one-liner", "joke", "humour", "witty"),
            ).filter { (_, ks) -> ks.any { t.contains(it) } }.joinToString(",") { it.first }
        }

        internal fun cosine(a: FloatArray, b: FloatArray): Double {
            // Returns 0 for different lengths, empty vectors or a zero vector. Otherwise the
            // result lies between -1 and 1.
            if (a.size != b.size || a.isEmpty()) return 0.0
            var dot = 0.0
            var ma = 0.0
            var mb = 0.0
            for (i in a.indices) {
                dot += a[i] * b[i]; ma += a[i] * a[i]; mb += b[i] * b[i]
            }
            return if (ma == 0.0 || mb == 0.0) 0.0 else dot / (sqrt(ma) * sqrt(mb))
        }

        internal fun encode(v: FloatArray): String {
            // Four bytes per float, little-endian, then Base64. For example, 3 floats make 12
            // bytes and 16 characters.
            val buf = ByteBuffer.allocate(v.size * 4).order(ByteOrder.LITTLE_ENDIAN)
            v.forEach { buf.putFloat(it) }
            return Base64.getEncoder().encodeToString(buf.array())
        }

        internal fun decode(s: String): FloatArray {
            val buf = ByteBuffer.wrap(Base64.getDecoder().decode(s)).order(ByteOrder.LITTLE_ENDIAN)
            // Integer division ignores any trailing bytes beyond a multiple of four.
            val n = buf.remaining() / 4
            return FloatArray(n) { buf.float }
        }
    }
}
