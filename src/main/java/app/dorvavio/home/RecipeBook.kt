package app.dorvavio.home

import java.math.BigDecimal
import java.math.RoundingMode
import kotlinx.coroutines.CancellationException

/**
 * Recipe files: a small header (name, the commands it answers to, which machine, its source),
 * then `answer shape`, `say it like` and notes as markdown sections.
 *
 * This object turns the markdown into a RecipeFile and back, shapes a machine's output into an
 * answer, and checks a change to a recipe.
 */
object RecipeBook {

    class Bad(message: String) : IllegalArgumentException(message)

    data class Prompt(val system: String, val user: String)

    /** What comes back from shaping: the text to show, whether the model shaped it, and why not. */
    data class Shaped(val text: String, val shaped: Boolean, val note: String? = null)

    val LENGTHS = mapOf("short" to 60, "medium" to 150, "full" to 0)  // full = as long as the shape needs

    /** Cap on how much raw output the model must read. */
    const val RAW_LIMIT = 24_000

    /** Chief's own commands; a recipe can't answer to any of them. */
    val RESERVED = setOf(
        "/update", "/reply", "/recipes", "/recipe", "/inventory", "/tune", "/undo", "/new", "/go", "/help", "/notify"
    )

    /** A recipe name: lowercase letters, digits, - and _. `source` and `link` name recipes too. */
    private val SAFE = Regex("""^[a-z0-9][a-z0-9_-]{0,39}$""")

    /** A machine's name, for `on`. */
    private val MACHINE = Regex("""^[A-Za-z0-9._-]{1,40}$""")

    /** A setting name and its value, as written in `params`. */
    private val PARAM_KEY = Regex("""^[a-z][a-z0-9_]{0,19}$""")
    private val PARAM_VALUE = Regex("""^[A-Za-z0-9._-]{1,40}$""")

    /** The keys a recipe header may set. */
    private val KEYS = listOf(
        "name", "title", "asks", "source", "on", "params", "link", "length", "shape", "version"
    )

    private const val SHAPE = "answer shape"
    private const val SAY_LIKE = "say it like"
    private const val NOTES = "notes"

    /** The only section names a recipe may use. */
    private val SECTIONS = setOf(SHAPE, SAY_LIKE, NOTES)

    // A number: digits with no word character or dot right before them, with any thousands commas
    // and decimals.
    private val NUMBER = Regex("""(?<![\w.])\d[\d,]*(?:\.\d+)?""")

    /** Read a recipe from its markdown; Bad says why. */
    fun parse(text: String): RecipeFile {
        val lines = text.replace("\r\n", "\n").split("\n")
        val open = lines.indexOfFirst { it.isNotBlank() }
        // Blank lines may come before the opening ---.
        if (open < 0 || lines[open].trim() != "---") throw Bad("A recipe file starts with a --- line.")
        val close = (open + 1 until lines.size).firstOrNull { lines[it].trim() == "---" }
            ?: throw Bad("The header has no closing --- line.")

        val head = HashMap<String, String>()
        for (line in lines.subList(open + 1, close)) {
            // Lines starting with # inside the header are skipped.
            if (line.isBlank() || line.trimStart().startsWith("#")) continue
            val colon = line.indexOf(':')
            // Only the first colon splits, so a value may hold more colons; zero means an empty
            // key.
            if (colon <= 0) throw Bad("A header line needs a key: \"${line.trim()}\".")
            val key = line.substring(0, colon).trim().lowercase()
            if (key !in KEYS) throw Bad("Unknown header key \"${key}\".")
            // A repeated key is refused rather than letting the last one win.
            if (key in head) throw Bad("\"$key\" is there twice.")
            head[key] = line.substring(colon + 1).trim()
        }

        val body = sections(lines.subList(close + 1, lines.size))
        val shapeValue = head["shape"]?.lowercase()
        val shaped = when (shapeValue) {
            // A missing or empty shape means the model shapes the answer.
            null, "", "model" -> true
            "off" -> false
            else -> throw Bad("shape is model or off, not \"$shapeValue\".")
        }

        // Missing name, title or source stay empty here and are refused by check. asks keeps its
        // order, so the first entry stays the /command.
        val r = RecipeFile(
            name = head["name"].orEmpty(),
            title = head["title"].orEmpty(),
            asks = head["asks"].orEmpty().split(",").map { it.trim().lowercase() }.filter { it.isNotEmpty() }.distinct(),
            source = head["source"].orEmpty(),
            on = head["on"]?.takeIf { it.isNotEmpty() } ?: "any",
            params = params(head["params"].orEmpty()),
            link = head["link"]?.takeIf { it.isNotEmpty() },
            length = head["length"]?.lowercase()?.takeIf { it.isNotEmpty() } ?: "short",
            shaped = shaped,
            version = head["version"]?.takeIf { it.isNotEmpty() }?.let { v ->
                v.toIntOrNull()?.takeIf { it >= 1 }
                    ?: throw Bad("version is a whole number from 1, not \"${v}\".")
            } ?: 1,
            shape = body[SHAPE].orEmpty(),
            sayLike = body[SAY_LIKE].orEmpty(),
            notes = body[NOTES].orEmpty(),
        )
        // Parse and tune go through the same rules.
        check(r)
        return r
    }

    /** Throws Bad if the recipe breaks a rule. */
    fun check(r: RecipeFile) {
        if (!SAFE.matches(r.name))
            throw Bad("A recipe name is lowercase letters, digits, - or _ (got \"${r.name}\").")
        if (r.title.isBlank()) throw Bad("The recipe has no title.")
        // Only the first ask must be a /command; the rest may be plain phrases.
        if (r.asks.isEmpty() || !r.asks.first().startsWith("/"))
            throw Bad("asks starts with a /command, e.g. /${r.name}.")
        // A comma is refused because render joins asks with ", " and parse splits on commas.
        if (r.asks.any { it.length > 60 || it.contains(',') })
            throw Bad("Each of asks is a short word or phrase.")
        if (!SAFE.matches(r.source))
            throw Bad("source is the name of a recipe a machine offers (got \"${r.source}\").")
        if (r.on != "any" && r.on != "each" && !MACHINE.matches(r.on))
            throw Bad("on is any, each or a machine's name.")
        r.link?.let {
            if (!SAFE.matches(it)) throw Bad("link is the name of a page recipe (got \"$it\").")
        }
        if (r.length !in LENGTHS) throw Bad("length is short, medium or full.")
        for ((k, v) in r.params) {
            if (!PARAM_KEY.matches(k)) throw Bad("A param's name is lowercase letters and digits (got \"$k\").")
            if (!PARAM_VALUE.matches(v)) throw Bad("$k's value is one plain word (got \"$v\").")
        }
        if (r.shaped && r.shape.isBlank())
            throw Bad("The recipe has no \"## Answer shape\" (or say shape: off).")
    }

    /** Write a recipe back as markdown that [parse] reads. */
    fun render(r: RecipeFile): String {
        val text = buildString {
            append("---").append('\n')
            append("name: ${r.name}").append('\n')
            append("title: ${r.title.trim()}").append('\n')
            append("asks: ${r.asks.joinToString(", ")}").append('\n')
            append("source: ${r.source}").append('\n')
            append("on: ${r.on}").append('\n')
            if (r.params.isNotEmpty()) {
                append("params: ${r.params.entries.joinToString(", ") { "${it.key}=${it.value}" }}").append('\n')
            }
            r.link?.let { append("link: $it").append('\n') }
            append("length: ${r.length}").append('\n')
            // Only "off" is written; leaving shape out reads back as model.
            if (!r.shaped) append("shape: off").append('\n')
            append("version: ${r.version}").append('\n')
            append("---").append('\n')
            for ((title, body) in listOf("Answer shape" to r.shape, "Say it like" to r.sayLike, "Notes" to r.notes)) {
                if (body.isNotBlank()) {
                    append("## $title").append('\n')
                    append(body.trim()).append('\n')
                    append('\n')
                }
            }
        }
        // The file always ends in exactly one line break.
        return text.trimEnd() + "\n"
    }

    /** `key=value, key=value` into a map; each key once. */
    private fun params(s: String): Map<String, String> {
        // Insertion order is kept so render writes params back in the order they were read.
        val out = LinkedHashMap<String, String>()
        for (part in s.split(",").map { it.trim() }.filter { it.isNotEmpty() }) {
            // A part with no '=' gets an empty key and is refused; a second '=' stays in the
            // value, which PARAM_VALUE then refuses.
            val k = part.substringBefore('=', "").trim()
            val v = part.substringAfter('=', "").trim()
            if (k.isEmpty() || v.isEmpty()) throw Bad("params are key=value, comma-separated (got \"$part\").")
            if (k in out) throw Bad("The param \"$k\" is there twice.")
            out[k] = v
        }
        return out
    }

    /** The `## ` sections after the header, keyed by their lowercase title. */
    private fun sections(lines: List<String>): Map<String, String> {
        val out = LinkedHashMap<String, StringBuilder>()
        var at: StringBuilder? = null
        for (l in lines) {
            // Only "## " at the very start of a line is a heading; "### " and indented lines stay
            // in the body.
            if (l.startsWith("## ")) {
                val title = l.removePrefix("## ").trim().lowercase()
                if (title !in SECTIONS)
                    throw Bad("Unknown section \"${l.removePrefix("## ").trim()}\" (Answer shape, Say it like or Notes).")
                if (title in out) throw Bad("\"${l.removePrefix("## ").trim()}\" is there twice.")
                at = StringBuilder().also { out[title] = it }
                continue
            }
            val current = at
            if (current != null) {
                current.append(l).append('\n')
                continue
            }
            // Text before the first heading is refused unless blank, so nothing is silently lost.
            if (l.isNotBlank()) throw Bad("Text after the header goes under a ## heading.")
        }
        return out.mapValues { it.value.toString().trim() }
    }

    /** The system and user messages that ask the model to shape [raw]. */
    fun prompt(r: RecipeFile, raw: String): Prompt {
        // check keeps length within LENGTHS, so 60 is used only for an unchecked recipe; 0 means
        // no word cap.
        val words = LENGTHS[r.length] ?: 60
        val system = listOf(
            "You turn a tool's output into an answer for the owner, who may hear it read aloud.",
            "Use only numbers and names that are in the output. Never invent, estimate or add up numbers yourself.",
            "Follow the answer shape exactly. If the output lacks something the shape asks for, say so in a few words.",
            "Plain sentences, no tables, no markdown.",
            if (words > 0) "At most $words words." else "As long as the shape needs.",
        ).joinToString("\n")
        // The marker tells the model the output is partial, so a missing part reads as cut rather
        // than absent.
        val cut = if (raw.length > RAW_LIMIT) raw.take(RAW_LIMIT) + "\n(cut here: the output was longer)" else raw
        val user = buildString {
            append("Answer shape:").append('\n')
            append(r.shape.trim()).append('\n')
            append('\n')
            if (r.sayLike.isNotBlank()) {
                // ungrounded compares only with raw, so any number copied from this example would
                // be flagged and the answer dropped.
                append("Say it like this (the form only; its numbers are made up):").append('\n')
                append(r.sayLike.trim()).append('\n')
                append('\n')
            }
            append("<<<OUTPUT").append('\n')
            append(cut.trim()).append('\n')
            append("OUTPUT>>>")
        }
        return Prompt(system, user)
    }

    /**
     * Shape [raw] with the model. Falls back to the raw output when the model doesn't answer or
     * its answer has numbers that aren't in the output.
     */
    suspend fun shape(r: RecipeFile, raw: String, llm: suspend (String, String) -> String): Shaped {
        // With shaping off the raw output is shown as it is, and no note is given.
        if (!r.shaped) return Shaped(raw.trim().ifEmpty { "(nothing to report)" }, false)
        if (raw.isBlank()) return Shaped("(nothing to report)", false, "empty output")
        val p = prompt(r, raw)
        // runCatching would also swallow coroutine cancellation; rethrowing it stops a cancelled
        // call from being reported as "model down".
        val said = runCatching { llm(p.system, p.user) }.onFailure { if (it is CancellationException) throw it }.getOrNull()?.trim()
        if (said.isNullOrEmpty()) {
            return Shaped(opening(raw) + "\n(not shaped: the model isn't answering)", false, "model down")
        }
        val made = ungrounded(said, raw)
        if (made.isNotEmpty()) {
            return Shaped(
                "\u26a0\ufe0f I couldn't shape this reliably; here it is as it came.\n" + opening(raw),
                false,
                "numbers not in the output: " + made.joinToString()
            )
        }
        return Shaped(fit(said, LENGTHS[r.length] ?: 60), true)
    }

    /** The start of the raw output, cut at a line break. */
    private fun opening(raw: String): String = raw.trim().let {
        // Without a line break in the first 1500 characters, substringBeforeLast keeps all 1500.
        if (it.length <= 1500) it else it.take(1500).substringBeforeLast('\n') + "\n\u2026"
    }

    /**
     * Commas are dropped, so "1,234" in raw and "1234" in the answer compare as the same number.
     */
    private fun numbers(text: String): List<String> =
        NUMBER.findAll(text)
            .map { it.value.replace(",", "") }
            .filter { it.isNotEmpty() && it.last() != '.' }
            .toList()

    /** Numbers in [answer] that don't come from [raw]. */
    fun ungrounded(answer: String, raw: String): List<String> {
        // Each number also counts a hundred times over, so a fraction may be said as a percentage.
        val known = numbers(raw).mapNotNull { it.toBigDecimalOrNull() }.flatMap { listOf(it, it.movePointRight(2)) }
        // Example: raw "0.4567" gives known 0.4567 and 45.67, so an answer of "45.7" matches 45.67
        // rounded to one place and passes, while "46" matches nothing and is returned.
        return numbers(answer).filter { s ->
            val n = s.toBigDecimalOrNull() ?: return@filter false
            // Small whole numbers are let through.
            if (n.scale() <= 0 && n <= BigDecimal.TEN) return@filter false
            val places = n.scale().coerceAtLeast(0)
            // A known number rounded to the answer's decimals may match.
            known.none { it.setScale(places, RoundingMode.HALF_UP).compareTo(n) == 0 }
        }.distinct()
    }

    /** Cut [text] to about [words] words, at a sentence end if one is past the middle. */
    fun fit(text: String, words: Int): String {
        val all = Regex("\\S+").findAll(text).toList()
        // Text up to half again the limit is kept whole: with 60 words, 90 words come back
        // unchanged and 91 are cut. A limit of 0 ("full") never cuts.
        if (words <= 0 || all.size <= words * 3 / 2) return text
        // The cut ends on the last character of the words-th word, keeping the spacing between
        // earlier words.
        val cut = text.substring(0, all[words - 1].range.last + 1)
        val stop = cut.lastIndexOfAny(charArrayOf('.', '!', '?'))
        // A sentence end in the first half is ignored, so the cut doesn't drop most of the text;
        // the ellipsis marks either kind of cut.
        return (if (stop > cut.length / 2) cut.substring(0, stop + 1) else cut).trimEnd() + " \u2026"
    }

    /** What is wrong with [new] as a tune of [old]; empty when it may replace it. */
    fun tuneProblems(
        old: RecipeFile,
        new: RecipeFile,
        allowed: Map<String, List<String>>,
        taken: Set<String> = emptySet()
    ): List<String> {
        val out = mutableListOf<String>()
        // A Bad from check becomes one entry here, so the rename, source, machine and command
        // problems are still all listed.
        runCatching { check(new) }.exceptionOrNull()?.let { out += it.message ?: "The recipe doesn't read." }
        if (new.name != old.name) out += "A tune can't rename the recipe; that is a new recipe."
        if (new.source != old.source)
            out += "A tune can't change where the data comes from (${old.source} \u2192 ${new.source})."
        if (new.on != old.on)
            out += "A tune can't change which machine runs it (${old.on} \u2192 ${new.on})."
        out += paramProblems(new, allowed)
        out += askProblems(new, taken)
        return out
    }

    /** Params the source has no setting for, or values it doesn't offer. */
    fun paramProblems(r: RecipeFile, allowed: Map<String, List<String>>): List<String> =
        r.params.mapNotNull { (k, v) ->
            val choices = allowed[k]
            when {
                // An empty map means the source offers no settings, so every param is a problem.
                choices == null -> "${r.source} has no setting \"$k\"" +
                    (if (allowed.isEmpty()) "." else " (it has ${allowed.keys.joinToString()}).")
                v !in choices -> "${r.asks.firstOrNull() ?: r.name} can do $k ${choices.joinToString(", ")}; " +
                    "$v needs a change to ${r.source} on its machine."
                else -> null
            }
        }

    /** Commands the recipe asks for that Chief or another recipe already has. */
    private fun askProblems(r: RecipeFile, taken: Set<String>): List<String> {
        // Clashes ignore the leading slash, so "update" collides with /update.
        fun bare(w: String) = w.removePrefix("/")
        val reserved = RESERVED.map(::bare).toSet()
        val others = taken.map(::bare).toSet()
        return r.asks.mapNotNull { w ->
            when {
                bare(w) in reserved -> "$w is one of Chief's own commands."
                bare(w) in others -> "$w already starts another recipe."
                else -> null
            }
        }
    }
}
