package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** What Analyst's article-thread pipeline ([Analyst.process]) reads threads and the model's answers with. */
object HomeTemplates {
    /** The modes threads are read in, one per bot panel: each is the scope of its panel's personas. */
    val MODES = listOf("sports", "stocks", "tv", "games", "movies", "music", "evergreen", "general")

    /** The bot panel a mode's threads get; "general" for a mode that has none of its own. */
    fun scopeOf(mode: String): String = if (mode in MODES) mode else "general"

    /**
     * The article threads of [lines], by link, in order of first appearance: a line with a link belongs to
     * that link's thread, a line without one to the thread of the last link before it (its comments);
     * lines before any link belong to no thread.
     */
    fun groupByUrl(lines: List<HomeLine>): Map<String, List<HomeLine>> {
        // The LinkedHashMap keeps threads in order of their first link. Lines [A, B(link x), C,
        // D(link y), E(link x)] give x=[B, C, E] and y=[D], and A is dropped.
        val byUrl = LinkedHashMap<String, MutableList<HomeLine>>()
        // Holds the last link seen. It stays null until the first link, so lines before it join no
        // thread.
        var url: String? = null
        for (l in lines) {
            // A line with its own link switches the thread; a line without one keeps the current
            // thread.
            url = l.link ?: url
            url?.let { byUrl.getOrPut(it) { mutableListOf() } += l }
        }
        return byUrl
    }

    /** The ([key], [value]) of each entry of the [list] array in the model's JSON answer [raw]; entries missing either are left out. */
    fun extractPairs(raw: String, list: String, key: String, value: String): List<Pair<String, String>> =
        entries(raw, list).mapNotNull { o -> o[key].str()?.let { k -> o[value].str()?.let { k to it } } }

    /** Each entry of the `reviews` array in [raw] by its `id`: the `key_points`, plus `rescueable` and `contest_prompt` when given. */
    fun extractReviews(raw: String): List<Pair<String, Review>> = entries(raw, "reviews").mapNotNull { o ->
        val points = (o["key_points"] as? JsonObject).orEmpty().mapNotNull { (n, v) -> v.str()?.let { n to it } }.toMap()
        // Entries without an id are dropped. rescueable is true only for the text "true", which a
        // JSON true or the string "true" both give. A key_points value that isn't an object gives
        // no points.
        o["id"].str()?.let { it to Review(points, o["rescueable"].str() == "true", o["contest_prompt"].str()) }
    }

    /** One thread's review: commenter → what they argued, whether nobody swayed anybody, and the prompt offered to change minds. */
    class Review(points: Map<String, String>, val rescueable: Boolean, val contestPrompt: String?) : Map<String, String> by points

    /** A model's refusal in place of an answer ("I can't help with that", "As an AI …"). */
    fun looksLikeRefusal(text: String): Boolean = REFUSAL.containsMatchIn(text)

    /**
     * This only matches at the start, after any leading non-word characters, and ignores case. "
     * Sorry, …" is a refusal; an answer that says sorry later is not.
     */
    private val REFUSAL = Regex("(?i)^\\W*(sorry|as an ai|i (cannot|can't|can not|won't|am unable|am not able)|i'm (unable|not able))")

    // The objects of the [list] array of the JSON object in a model reply (fences or prose around it are skipped).
    private fun entries(raw: String, list: String): List<JsonObject> =
        (Regex("\\{[\\s\\S]*\\}").find(raw)?.value?.let { runCatching { Json.parseToJsonElement(it) }.getOrNull() } as? JsonObject)
            ?.get(list).let { it as? JsonArray }.orEmpty().filterIsInstance<JsonObject>()

    /**
     * JsonNull is left out because its content is the text "null". Values blank after trimming
     * count as missing. Numbers and booleans give their text.
     */
    private fun JsonElement?.str(): String? =
        (this as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content?.trim()?.ifEmpty { null }
}

/** The claim a thread analyses: its [id] within its day [bucket]. */
fun atomId(bucket: Long, id: String): String = "$bucket:$id"

// HomeLine keeps its wire shape (from, text, at): what the thread pipeline reads of a line is computed from its text and at.
private val LINK = Regex("https?://[^\\s<>\"']+")

/** The first link in the line's text, or null. */
private val HomeLine.link: String? get() = LINK.find(text)?.value?.trimEnd('.', ',', ')', '!', '?', ';', ':')

/** The line's headline: its text without its link, or the link when that is all there is. */
internal val HomeLine.title: String get() = link?.let { text.replace(it, "").trim().ifEmpty { it } } ?: text

/** The host of the line's link, without "www.", or "" when it has none. */
internal val HomeLine.domain: String get() = link?.substringAfter("://")?.split('/', '?', '#', ':')?.first()?.removePrefix("www.").orEmpty()

/** The line's day (local epoch day), the bucket its thread is filed and ordered under. */
internal val HomeLine.bucket: Long get() = LocalDate.ofInstant(Instant.ofEpochMilli(at), ZoneId.systemDefault()).toEpochDay()

/** The id of the line's thread: its link's `id=` value (as the model is shown it), the link itself when it has none, or "". */
internal val HomeLine.id: String get() = link?.substringAfter("id=")?.substringBefore('&').orEmpty()
