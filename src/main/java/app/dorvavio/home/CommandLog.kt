package app.dorvavio.home

import java.io.File
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/**
 * An on-device history of what you asked Dorvavio and what came of it — every command you sent
 * and the reply Dorvavio returned. Kept locally, each line sealed through [AtRest].
 *
 * Capped at the last [keep] entries so it can't grow forever; outcomes are clipped so a
 * long reply can't bloat the file.
 */
class CommandLog(
    private val file: File,
    private val keep: Int = 200,
    // Seals and opens each stored line — see [AtRest].
    private val rest: AtRest = AtRest.of(file.absoluteFile.parentFile),
) {
    @Synchronized
    fun add(c: Command) {
        val entry = c.copy(
            text = oneLine(c.text, TEXT),
            // A long outcome must not hide the line that failed, so the kept text is
            // reordered before it is clipped.
            outcome = lines(kept(c.outcome, c.state), OUTCOME),
        )
        val line = json.encodeToString(Command.serializer(), entry)
        try {
            file.parentFile?.mkdirs()
            val lines = if (file.isFile) file.readLines().filter { it.isNotBlank() } else emptyList()
            // Append is the common case; only rewrite (to enforce the cap) when over it.
            if (lines.size >= keep * 2) {
                // Carried-over lines are written back as stored; only the new line is sealed.
                val kept = lines.takeLast(keep - 1) + rest.sealLine(line)
                rest.writeRaw(
                    file,
                    kept.joinToString("\n", postfix = "\n").toByteArray(Charsets.UTF_8),
                )
            } else file.appendText(rest.sealLine(line) + "\n")
        } catch (_: Throwable) {
            // Logging is best-effort; a failure here is ignored.
        }
    }

    /** The last [n] entries, oldest first. */
    @Synchronized
    fun recent(n: Int = 20): List<Command> = try {
        if (!file.isFile) emptyList()
        else file.readLines()
            .takeLast(n)
            // Lines that can't be opened or decoded are skipped.
            .mapNotNull { rest.openLine(it) }
            .mapNotNull { runCatching { json.decodeFromString(Command.serializer(), it) }.getOrNull() }
    } catch (_: Throwable) {
        emptyList()
    }

    /**
     * The last [n] entries serialized as a JSON list, each outcome clipped to
     * [SENT_OUTCOME] chars. While the result is longer than [budget], the oldest entries
     * are dropped.
     */
    fun wire(n: Int = SENT, budget: Int = WIRE): String {
        var kept = recent(n).map { c ->
            if (c.outcome.length > SENT_OUTCOME) c.copy(outcome = c.outcome.take(SENT_OUTCOME) + "…") else c
        }
        var json = Companion.json.encodeToString(ListSerializer(Command.serializer()), kept)
        while (json.length > budget && kept.isNotEmpty()) {
            kept = kept.drop(1)
            json = Companion.json.encodeToString(ListSerializer(Command.serializer()), kept)
        }
        return json
    }

    /** Where a command came from. These strings are stored in the log and shown in it. */
    companion object {
        // The surfaces a command can be sent from.
        const val CHIEF_OF_STAFF = "Chief of Staff"
        const val WINDOW = "Dorvavio Home window"
        const val CLAUDE_CHAT = "Claude chat"
        const val OK: String = "ok"
        const val BAD: String = "bad"

        /** Default number of recent commands in [wire]. */
        const val SENT = 20
        /** Default character budget for [wire]. */
        const val WIRE = 20_000
        /** Per-outcome clip for [wire] — the log itself keeps the stored outcome. */
        private const val SENT_OUTCOME = 800

        /**
         * Whether [text] is an explicit command rather than a chat message — it starts
         * with `/` (after leading whitespace) and is more than the slash alone.
         */
        fun isCommand(text: String): Boolean = text.trimStart().startsWith("/") && text.trim().length > 1

        private val json = Json { ignoreUnknownKeys = true }
        private const val TEXT = 140 // clipped command text — commands are short
        private const val OUTCOME = 2000 // bounds the stored outcome

        // What marks a reply as a failure.
        private val FAILED = Regex("""(?i)\bfail|offline|couldn't|can't|\berror|no recipe answers|isn't running|not allowed|refuse""")
        // A slash command of the shape /name or /name <handle>.
        private val WINDOW_ASK = Regex("""/[a-z][a-z0-9-]{0,30}( [A-Za-z0-9._-]{1,40})?""")

        /**
         * Whether a command may be mirrored into the window session: it must have the
         * [WINDOW_ASK] shape, and of the /update forms only `/update check` qualifies.
         */
        fun windowAskable(text: String): Boolean {
            val t = text.trim()
            if (!WINDOW_ASK.matches(t)) return false
            val word = t.substringBefore(' ')
            return word != "/update" || t == "/update check"
        }

        /**
         * A reply reordered for display: the lines that mark a failure move to the top, so
         * the reader meets the failing line first. Only bad outcomes reorder; a success
         * that incidentally mentions "fail" keeps its shape.
         */
        fun kept(outcome: String, state: String): String {
            if (state != BAD) return outcome
            val lines = outcome.lines()
            val bad = lines.filter { it.isNotBlank() && FAILED.containsMatchIn(it) }
            if (bad.isEmpty() || bad.contains(lines.firstOrNull { it.isNotBlank() })) return outcome
            return (bad + lines.filterNot { it in bad }).joinToString("\n")
        }

        // A reply that reads like a failure is marked so the history can show it without
        // re-reading; a misread costs a colour, never a fact.
        fun stateOf(outcome: String): String =
            if (FAILED.containsMatchIn(outcome)) BAD else OK

        /** The key a command is grouped by: its trimmed, lowercase, whitespace-collapsed
         *  text. `/update` and every `/update <argument>` form collapse to `/update`. */
        fun subject(text: String): String = text.trim().lowercase()
            .replace(Regex("\\s+"), " ").let { if (it == "/update" || it.startsWith("/update ")) "/update" else it }

        /**
         * Each [subject]'s most recent command, with how many earlier commands share that
         * subject. Most recent first.
         */
        data class Latest(val command: Command, val earlier: Int)
        fun latest(list: List<Command>): List<Latest> = list
            .sortedByDescending { it.at }
            .groupBy { subject(it.text) }
            .map { (_, same) -> Latest(same.first(), same.size - 1) }
            .sortedByDescending { it.command.at }

        /** Decode a JSON list of commands; a null or undecodable input yields an empty list. */
        fun parse(raw: String?): List<Command> = runCatching {
            json.decodeFromString(ListSerializer(Command.serializer()), raw ?: "[]")
        }.getOrDefault(emptyList())

        /**
         * Plain-text view for sharing/pasting — most recent first, one line per command.
         * Defaults to the device's time zone.
         */
        fun text(list: List<Command>, zone: ZoneId = ZoneId.systemDefault()): String =
            list.sortedByDescending { it.at }.joinToString("\n") { c ->
                val time = Instant.ofEpochMilli(c.at).atZone(zone).format(DateTimeFormatter.ofPattern("d MMM HH:mm"))
                // The outcome is not clipped here, only joined onto one line.
                "$time  ${c.text}  (${c.source})  ${oneLine(c.outcome, Int.MAX_VALUE)}"
            }

        /**
         * Clip to [max] chars on line boundaries: whole trimmed, non-empty lines within
         * budget, then a continuation marker. A single first line longer than the budget is
         * cut.
         */
        private fun lines(s: String, max: Int): String {
            val all = s.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
            val out = StringBuilder()
            for (l in all) {
                val next = if (out.isEmpty()) l else "\n$l"
                if (out.length + next.length <= max) {
                    out.append(next)
                } else {
                    if (out.isEmpty()) out.append(l.take(max - 1))
                    out.append(" …")
                    break
                }
            }
            return out.toString()
        }

        private fun oneLine(s: String, max: Int): String {
            val collapsed = s.lineSequence()
                .map { it.trim() }
                .filter { it.isNotEmpty() }
                .joinToString(" · ")
            return if (collapsed.length > max) collapsed.take(max - 1) + "…" else collapsed
        }
    }
}
