package app.dorvavio.home

import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/**
 * Remote self-update: the pure logic (request ids, parsing /update,
 * status lines). The host-side updater does the deploying.
 * See docs/updater.md.
 */
object Update {
    const val OP = "update.request"

    // `state` values the updater reports back.
    const val REQUESTED = "requested"   // update asked
    const val BUILDING = "building"     // updater took it
    const val WAITING = "waiting"       // built, waiting (force restarts anyway)
    const val RESTARTING = "restarting" // restart in progress
    const val DONE = "done"             // updater says the deploy finished
    const val FAILED = "failed"         // deploy refused, message says why
    const val NO_UPDATER = "no-updater" // no updater installed there

    const val ALIVE_MS = 3L * 60_000
    const val DEFAULT_REF = "main"

    /** Only main or a commit hash (7 to 40 hex digits) may be deployed. */
    fun mainOrCommit(ref: String): Boolean =
        ref == DEFAULT_REF || ref.matches(Regex("[0-9a-f]{7,40}"))

    /**
     * A ref name with a safe charset, 1 to 100 characters, no ".."
     * and no trailing ".lock" or "/".
     */
    fun validRef(ref: String): Boolean =
        ref.length in 1..100 &&
            ref.matches(Regex("[A-Za-z0-9][A-Za-z0-9._/-]*")) &&
            !ref.contains("..") && !ref.endsWith(".lock") && !ref.endsWith("/")

    // --- wire types -----------------------------------------------

    /** Serialized as a string map; `at` is epoch millis. */
    data class Report(
        val id: String = "",       // the request id this answers
        val ref: String = "",      // the ref asked to deploy ("" when unknown)
        val state: String = "",
        val commit: String = "",   // the commit built or deployed (may end in "+dirty")
        val message: String = "",  // why it failed, or what it's waiting on
        val at: Long = 0L,
        val updater: Boolean = false, // an updater is running there
    ) {
        fun toMap(): Map<String, String> = mapOf(
            "id" to id, "ref" to ref, "state" to state, "commit" to commit,
            "message" to message, "at" to at.toString(), "updater" to updater.toString(),
        )
        companion object {
            fun from(m: Map<String, String>): Report = Report(
                m["id"].orEmpty(), m["ref"].orEmpty(), m["state"].orEmpty(),
                m["commit"].orEmpty(), m["message"].orEmpty(),
                m["at"]?.toLongOrNull() ?: 0L, m["updater"] == "true",
            )
        }
    }

    /**
     * The pending update request; line() and parse() persist it as
     * id|ref|force|at.
     */
    data class Want(val id: String, val ref: String, val force: Boolean, val at: Long) {
        fun line(): String = "$id|$ref|${if (force) 1 else 0}|$at"
        companion object {
            fun parse(line: String?): Want? {
                val p = line?.split('|') ?: return null
                if (p.size != 4) return null
                val w = Want(p[0], p[1], p[2] == "1", p[3].toLongOrNull() ?: 0L)
                return if (w.id.isNotBlank() && mainOrCommit(w.ref)) w else null
            }
            fun fresh(ref: String, force: Boolean, now: Long = System.currentTimeMillis()): Want =
                Want(
                    "u" + Instant.ofEpochMilli(now).atZone(ZoneOffset.UTC)
                        .format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")),
                    ref, force, now,
                )
        }
    }

    // --- host commands --------------------------------------------

    /** What an /update line asks, if anything. */
    sealed class Ask {
        object Check : Ask()
        data class Start(val ref: String, val force: Boolean) : Ask()
        data class Bad(val why: String) : Ask()
    }

    /**
     * Parses "/update [check|status|--check]" or "/update [force] [COMMIT]".
     * The default is main; only main or a commit hash is accepted.
     */
    fun ask(text: String): Ask? {
        val words = text.trim().trimEnd('.', '!', '?').split(Regex("\\s+")).filter { it.isNotEmpty() }
        if (words.firstOrNull()?.lowercase(Locale.ROOT) != "/update") return null
        val args = words.drop(1)
        if (args.size == 1 && args[0].lowercase(Locale.ROOT) in setOf("check", "status", "--check")) return Ask.Check
        val force = args.any { it.lowercase(Locale.ROOT) in setOf("force", "--force") }
        val refs = args.filter { it.lowercase(Locale.ROOT) !in setOf("force", "--force") }
        if (refs.size > 1) return Ask.Bad("One at a time: /update, /update force, or /update COMMIT to go back to an earlier main.")
        val ref = refs.firstOrNull() ?: DEFAULT_REF
        if (!mainOrCommit(ref)) return Ask.Bad("/update only goes to main, so only merged code is deployed. Merge \"${ref.take(60)}\" first; /update COMMIT goes back to an earlier commit of main.")
        return Ask.Start(ref, force)
    }

    // --- status lines ---------------------------------------------

    /**
     * One status line for a cell. `online` null means unknown, and
     * then the line doesn't call it away.
     */
    fun line(name: String, online: Boolean?, build: String?, r: Report?,
             want: Want?, now: Long = System.currentTimeMillis()): String {
        val running = build?.let { "on $it" } ?: "build not reported"
        if (r?.state == NO_UPDATER) return "$name: $running; updates by hand (no updater installed there)"
        if (online == false) return "$name: away, $running" +
            if (want != null && r?.id != want.id) "; updates when it's back" else ""
        if (want == null) return "$name: $running"
        // No report for this request yet: either it hasn't been taken
        // or there's no updater running there.
        if (r == null || r.id != want.id) {
            if (r != null && !r.updater)
                return "$name: $running; no updater running there (docs/updater.md: install it once)"
            return "$name: $running; asking it to update (a build from before /update can't take it: docs/updater.md, First update)"
        }
        val age = if (r.at > 0L) " (${minutes(now - r.at)})" else ""
        return when (r.state) {
            REQUESTED -> if (r.updater) "$name: $running; update asked$age"
                         else "$name: $running; asked, but no updater is running there (docs/updater.md)"
            BUILDING, RESTARTING -> "$name: ${r.state} ${r.commit.ifEmpty { want.ref }}$age"
            WAITING -> "$name: built ${r.commit}, waiting: " +
                (r.message.ifEmpty { "Claude Code sessions are running" }) + "$age (/update ${want.ref} force restarts anyway)"
            // done is the updater's say-so; the build stamp confirms
            // it, and a readback that still shows the old build is
            // said plainly rather than passed off as updated.
            DONE -> if (build != null && r.commit.isNotEmpty() &&
                    build.startsWith(r.commit.removeSuffix("+dirty").take(7)))
                    "$name: updated to $build$age"
                else "$name: updater says done on ${r.commit.ifEmpty { "?" }}, but it still reports $running$age"
            FAILED -> "$name: update FAILED$age: ${r.message.ifEmpty { "no reason given" }}; still $running"
            else -> "$name: $running; ${r.state}$age"
        }
    }

    private fun minutes(ms: Long): String {
        val m = ms / 60_000
        return if (m < 1) "just now" else "$m min ago"
    }

    /**
     * True when every report is settled: no-updater, or done or
     * failed for this request's id.
     */
    fun settled(reports: Collection<Report>, want: Want): Boolean =
        reports.all { it.state == NO_UPDATER ||
                      it.id == want.id && it.state in setOf(DONE, FAILED) }
}
