package app.dorvavio.home

import java.io.File
import java.io.RandomAccessFile
import java.time.Duration
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * What sessions Claude Code has open: the live ones (~/.claude/sessions, one file
 * per running `claude`) joined with their transcript (~/.claude/projects/…/<id>.jsonl).
 */
class ClaudeSessions(private val root: File = File(System.getProperty("user.home"), ".claude")) {
    private val json = Json { ignoreUnknownKeys = true }
    private val home = System.getProperty("user.home")

    data class Session(
        val id: String,
        val name: String,
        /** Project folder, with the home directory shown as `~`. */
        val folder: String,
        val running: Boolean,
        val state: String,
        /** Epoch millis when `state` was last updated. */
        val since: Long,
        val transcript: File?,
        val cwd: String = "",
    )

    fun list(hours: Long = 24): List<Session> {
        val transcripts = File(root, "projects").listFiles().orEmpty()
            .flatMap { d -> d.listFiles().orEmpty().filter { it.extension == "jsonl" } }
        // If one id appears in two project folders, the file listed last wins.
        val byId = transcripts.associateBy { it.nameWithoutExtension }

        // Live sessions: only interactive ones whose process is still alive.
        val live = File(root, "sessions").listFiles().orEmpty()
            .filter { it.extension == "json" }
            .mapNotNull { f ->
                val o = runCatching { json.parseToJsonElement(f.readText()).jsonObject }.getOrNull() ?: return@mapNotNull null
                val pid = o.long("pid") ?: return@mapNotNull null
                // Session files left behind by exited processes are skipped. ProcessHandle.of
                // gives an empty Optional for an unknown pid.
                if (!ProcessHandle.of(pid).map { it.isAlive }.orElse(false)) return@mapNotNull null
                val kind = o.str("kind")
                // A file without "kind" still counts as interactive.
                if (kind != null && kind != "interactive") return@mapNotNull null
                val sid = o.str("sessionId") ?: return@mapNotNull null
                val cwd = o.str("cwd").orEmpty()
                // Without a name, the last element of cwd is used. An empty cwd gives an empty
                // name.
                Session(sid, o.str("name") ?: File(cwd).name, tilde(cwd), true,
                    o.str("status") ?: "running", o.long("statusUpdatedAt") ?: o.long("updatedAt") ?: 0,
                    byId[sid], cwd = cwd)
            }.distinctBy { it.id }

        // Ended sessions: recent transcripts that have no live session file.
        val liveIds = live.map { it.id }.toSet()
        // 3,600,000 ms per hour. The default 24 hours gives a window of 86,400,000 ms.
        val cutoff = System.currentTimeMillis() - hours * 3_600_000
        val ended = transcripts
            .filter { it.nameWithoutExtension !in liveIds && it.lastModified() > cutoff }
            .map { f ->
                val cwd = realFolder(f)
                // The name comes from the cwd stamped in the transcript when there is one, else
                // from the project folder.
                Session(f.nameWithoutExtension, name = File(cwd ?: projectFolder(f)).name,
                    folder = cwd?.let(::tilde) ?: projectFolder(f),
                    running = false, state = "ended", since = f.lastModified(), transcript = f,
                    cwd = cwd.orEmpty())
            }

        // Busy sessions come first, then the most recently updated. Ended sessions always follow
        // all live ones.
        return live.sortedWith(compareByDescending<Session> { it.state == "busy" }.thenByDescending { it.since }) +
            ended.sortedByDescending { it.since }
    }

    /** A menu number, resolved against the menu shown within the last hour, else against the current order. */
    fun byNumber(n: Int): Session? {
        val live = list(72)
        val (at, ids) = shown
        // A number from a menu shown within the hour maps to the id it had then. If that id is no
        // longer in the 72-hour list, the result is null and current order is not tried.
        if (System.currentTimeMillis() - at < 3_600_000) ids.getOrNull(n - 1)?.let { id -> return live.firstOrNull { it.id == id } }
        return live.getOrNull(n - 1)
    }

    /** The session menu; sessions in `listening` are marked as hearing the user. */
    fun listText(listening: Set<String> = emptySet()): String {
        val live = list()
        // Recorded before the empty check, so an empty menu also replaces the previous numbering.
        shown = System.currentTimeMillis() to live.take(15).map { it.id }
        if (live.isEmpty()) return "No Claude Code sessions in the last day."
        return live.take(15).mapIndexed { i, s ->
            val info = s.transcript?.let(::tail)
            buildString {
                // A detached "HEAD" branch is left out of the menu. The detail view only drops a
                // blank branch.
                append("${i + 1}. ${s.name} (${s.folder}${info?.branch?.takeIf { it.isNotBlank() && it != "HEAD" }?.let { ", $it" }.orEmpty()})")
                append(" · ${stateWord(s)}")
                if (s.id in listening) append(" · 📡 hears you")
                info?.title?.let { append("\n   ${it.take(90)}") }
                val status = statusLine(info?.lastReply)
                if (status != null) {
                    // A 🛑 status is a question waiting on the user.
                    append(if (status.startsWith("🛑")) "\n   NEEDS YOUR ANSWER: ${status.removePrefix("🛑").trim().removePrefix("WAITING FOR YOU:").trim().take(220)}" else "\n   ${status.take(220)}")
                } else info?.lastAsk?.let { append("\n   Last asked: ${it.take(160)}") }
            }
        }.joinToString("\n\n") + if (live.size > 15) "\n\n… ${live.size - 15} more" else ""
    }

    /** The last non-blank line of the reply, if it is a status line (⏳, 🛑 or ✅). */
    private fun statusLine(reply: String?): String? {
        val t = reply?.trim() ?: return null
        val last = t.lines().lastOrNull { it.isNotBlank() }?.trim() ?: return null
        return if (listOf("⏳", "🛑", "✅").any { last.startsWith(it) }) last else null
    }

    private fun ago(epochMillis: Long): String {
        // A zero or missing timestamp shows as "?" rather than decades ago.
        if (epochMillis <= 0) return "?"
        val d = Duration.between(Instant.ofEpochMilli(epochMillis), Instant.now())
        return when {
            // Anything under a minute is shown as "1 min", never "0 min".
            d.toMinutes() < 1 -> "1 min"
            d.toMinutes() < 60 -> "${d.toMinutes()} min"
            // Up to 47 hours is shown in hours, from 48 on in days.
            d.toHours() < 48 -> "${d.toHours()} h"
            else -> "${d.toDays()} days"
        }
    }

    /** What the state means, followed by how long it has lasted. */
    private fun stateWord(s: Session): String {
        val ago = ago(s.since)
        return when (s.state) {
            "busy" -> "working · $ago"
            "idle" -> "idle (its turn is done) · $ago"
            "ended" -> "closed $ago ago"
            else -> "${s.state} · $ago"
        }
    }

    /**
     * One session's recent context: its title, the last thing the user asked, the last reply,
     * and the branch. Reads only the tail of the transcript.
     */
    data class Tail(
        val title: String?,
        val branch: String?,
        val lastAsk: String?,
        val lastReply: String?,
        /** The whole recent conversation in order — ("user"|"claude", text). */
        val turns: List<Pair<String, String>>,
        val tools: Int,
    )

    /**
     * What a specific session has been doing, with its recent turns in order.
     *
     * Accepts a menu number ("2", "#2"), a name, a session id prefix, or part of the name or folder.
     */
    fun detail(which: String): String {
        val live = list()
        val q = which.trim().removePrefix("#")
        /**
         * A numeric query never falls through to name matching, so a session named "2" is only
         * reachable by position.
         */
        val s = q.toIntOrNull()?.let { byNumber(it) ?: return "No session \"$which\". Sessions:\n\n${listText()}" }
            ?: live.firstOrNull { it.name.equals(q, true) }
            ?: live.firstOrNull { q.length >= 4 && it.id.startsWith(q) }
            ?: live.firstOrNull { q.isNotEmpty() && (it.name.contains(q, true) || it.folder.contains(q, true)) }
            ?: return "No session \"$which\". Sessions:\n\n${listText()}"
        val info = s.transcript?.let(::tail) ?: return "${s.name}: no transcript found."
        return buildString {
            append("${s.name} · ${s.folder}${info.branch?.takeIf { it.isNotBlank() }?.let { " · $it" }.orEmpty()} · ${stateWord(s)}").append('\n')
            info.title?.let { append(it).append('\n') }
            append('\n')
            // Oldest first, so it reads like a chat.
            for ((who, text) in info.turns.takeLast(8)) {
                append(if (who == "user") "You: ${text.take(400)}" else "Claude: ${text.take(700)}").append('\n')
                append('\n')
            }
            if (info.tools > 0) append("(${info.tools} tool calls in this stretch)")
        }.trim().take(6000)
    }

    fun tail(f: File): Tail {
        // Only the last ~2 MB is read; a partial first line is dropped.
        val text = RandomAccessFile(f, "r").use { r ->
            val from = maxOf(0, r.length() - 2_000_000)
            r.seek(from)
            // Reads at most 2,000,000 bytes, so the Int conversion cannot overflow. For a
            // 5,000,000-byte file, reading starts at 3,000,000 and the first, probably cut, line
            // is dropped.
            val bytes = ByteArray((r.length() - from).toInt()); r.readFully(bytes); bytes.toString(Charsets.UTF_8)
                .let { if (from > 0) it.substringAfter('\n') else it }
        }
        var title: String? = null
        var customTitle: String? = null
        var branch: String? = null
        val turns = mutableListOf<Pair<String, String>>()
        var tools = 0
        for (line in text.lineSequence()) {
            // Lines that are not JSON objects are skipped, including a record still being written
            // at the end of the file.
            val o = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
            when (o.str("type")) {
                "custom-title" -> customTitle = o.str("customTitle") ?: customTitle
                "ai-title" -> title = o.str("aiTitle") ?: title
                "user" -> if (o["isSidechain"]?.jsonPrimitive?.content != "true") {
                    branch = o.str("gitBranch") ?: branch
                    userText(o["message"]?.jsonObject)?.let { turns += "user" to redact(it) }
                }
                "assistant" -> if (o["isSidechain"]?.jsonPrimitive?.content != "true") {
                    // A record with no content array is skipped whole, so its tool calls are not
                    // counted.
                    val content = o["message"]?.jsonObject?.get("content") as? JsonArray ?: continue
                    tools += content.count { c -> (c as? JsonObject)?.str("type") == "tool_use" }
                    val t = content.mapNotNull { c ->
                        val co = c as? JsonObject ?: return@mapNotNull null
                        if (co.str("type") == "text") co.str("text") else null
                    }.joinToString("\n").trim()
                    // An assistant message can span several records; consecutive ones keep only the latest text.
                    if (t.isNotEmpty()) {
                        // Only the newest text of a run of assistant records is kept, so one reply
                        // shows up as one turn.
                        if (turns.lastOrNull()?.first == "claude") turns[turns.lastIndex] = "claude" to redact(t)
                        else turns += "claude" to redact(t)
                    }
                }
            }
        }
        // A user-set title wins over the generated one. Turns are already redacted, so lastAsk and
        // lastReply need no second pass.
        return Tail((customTitle ?: title)?.let { redact(it) }, branch, turns.lastOrNull { it.first == "user" }?.second,
            turns.lastOrNull { it.first == "claude" }?.second, turns, tools)
    }

    /** The text a user record carries — string content, or its text blocks. Skips tool results
     *  and the machine-injected wrappers that aren't something the user said. */
    private fun userText(m: JsonObject?): String? {
        val content = m?.get("content") ?: return null
        val text = when (content) {
            is JsonPrimitive -> content.content
            is JsonArray -> content.mapNotNull { c ->
                val co = c as? JsonObject ?: return@mapNotNull null
                if (co.str("type") == "text") co.str("text") else null
            }.joinToString("\n")
            else -> null
        }?.trim() ?: return null
        // Text starting with "<" is treated as an injected wrapper, so a real message starting
        // with "<" is dropped too.
        if (text.isEmpty() || text.startsWith("<") || text.startsWith("[Request interrupted")) return null
        return text
    }

    /** The folder stamped inside the transcript (`cwd`) — true where the flattened dir name is lossy. */
    private fun realFolder(f: File): String? = runCatching {
        // Only the first 200 lines are searched for a cwd.
        f.useLines { lines ->
            lines.take(200).firstNotNullOfOrNull { l -> runCatching { json.parseToJsonElement(l).jsonObject.str("cwd") }.getOrNull() }
        }
    }.getOrNull()

    private fun projectFolder(f: File): String {
        // The dir name is the folder with `/` turned into `-`, and `-` occurs in real folder
        // names, so prefer the folder the transcript reports.
        val dir = f.parentFile.name
        val real = runCatching {
            f.useLines { lines ->
                lines.take(200).firstNotNullOfOrNull { l ->
                    runCatching { json.parseToJsonElement(l).jsonObject.str("cwd") }.getOrNull()
                }
            }
        }.getOrNull()
        return real?.let(::tilde) ?: dir
    }

    private fun projectName(f: File): String = File(projectFolder(f)).name

    private fun tilde(p: String): String = if (p.startsWith(home)) "~" + p.removePrefix(home) else p

    /**
     * Only JSON strings count. A number or boolean under the key gives null.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it.isString }?.content
    /**
     * longOrNull also accepts a quoted number such as "123".
     */
    private fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull

    /**
     * Shared by every instance, so a menu shown by one numbers the lookups of another.
     */
    companion object {
        /** When the menu was last shown, and the session ids in its order. */
        @Volatile
        internal var shown: Pair<Long, List<String>> = 0L to emptyList()

        // High-precision secret shapes only: a false positive eats real words out of a message.
        private val secrets = listOf(
            Regex("-----BEGIN [A-Z ]*PRIVATE KEY-----[\\s\\S]*?-----END [A-Z ]*PRIVATE KEY-----"),
            Regex("""\b(sk-(ant-)?[A-Za-z0-9_\-]{16,}|gh[pousr]_[A-Za-z0-9]{20,}|github_pat_[A-Za-z0-9_]{20,}|AKIA[0-9A-Z]{16}|xox[abposr]-[A-Za-z0-9\-]{10,}|AIza[0-9A-Za-z_\-]{30,}|ya29\.[0-9A-Za-z_\-]{20,})"""),
        )
        // A labelled secret (`token=…`, `api_key: …`): a name containing the label, a colon or
        // an equals sign, then a value of at least 6 characters, with or without a quote.
        private val assignment = Regex("""(?i)\b([A-Z0-9_]*(api[_-]?key|token|secret|password|passwd)[A-Z0-9_]*)(\s*[:=]\s*)("?)[^\s"']{6,}""")

        /**
         * Example: `api_key: "abcdef12"` becomes `api_key: "[hidden]"`. The value stops before the
         * closing quote, so that quote stays.
         */
        fun redact(s: String): String {
            var t = s
            // Known key shapes go first. The labelled rule then sees "[hidden]" as a value and
            // rewrites it to the same text.
            for (r in secrets) t = r.replace(t, "[hidden]")
            // Keep the name, the separator and an opening quote; hide the value.
            return assignment.replace(t) { "${it.groupValues[1]}${it.groupValues[3]}${it.groupValues[4]}[hidden]" }
        }
    }
}
