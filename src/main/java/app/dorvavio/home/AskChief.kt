package app.dorvavio.home

import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

/**
 * Ask a question of Claude Code on a staff machine, read-only, and bring back its
 * answer.
 *
 * Routes the question to a machine, starts it there, polls for a bounded time, and
 * on timeout says plainly what is still running. Re-asking the same question picks
 * up the one already in flight. The actual fetches are plugged in, so the logic
 * can be exercised on the JVM.
 */
class AskChief(
    /** The candidate machines for a query, tried in order. */
    private val route: (query: String) -> List<String>,
    /** Start a question on [machine]. Returns (message, id); id null means refused. */
    private val start: suspend (machine: String, project: String, question: String) -> Pair<String, String?>,
    /** Poll a question's state. "running" / answered+body / failed+reason. */
    private val poll: suspend (machine: String, id: String) -> String,
    /** Maps an explicit project hint to the project to ask in. */
    private val projectFor: (hint: String) -> String = { it },
    /** Spoken names mapped to the project they stand for. */
    private val aliases: () -> Map<String, String> = { emptyMap() },
    private val note: (String) -> Unit = {},
    /** How long to wait for an answer, after which we say so honestly. */
    private val wait: Long = WAIT_MS,
    private val every: Long = 2_000L,
    private val cap: Int = CAP,
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    /** A question in flight. Re-asking the identical question picks this one up
     *  instead of starting another. */
    private val asked = ConcurrentHashMap<String, Asked>()
    private data class Asked(val machine: String, val id: String, val project: String, val at: Long)

    /**
     * Ask. Returns the worker's answer, or an honest hold that names what is still
     * running and how to get the rest.
     */
    suspend fun ask(question: String, hint: String): String {
        val q = question.trim()
        if (q.isEmpty()) return "What's the question?"
        if (makesPublic(q)) return "I won't pass that on: private repos never become public from Dorvavio, whatever is said. Change it yourself on github.com if you really mean it."

        // An explicit hint wins. Otherwise an alias named in the question picks
        // the project it maps to.
        val project = hint.takeIf { it.isNotBlank() }?.let { projectFor(it.trim()) } ?: run {
            // The first alias in map order that appears as a whole word, ignoring case, wins. It
            // is escaped so its punctuation matches literally.
            val m = aliases().entries.firstOrNull { (a, _) ->
                Regex("""(?i)\b${Regex.escape(a)}\b""").containsMatchIn(q)
            }
            m?.value ?: ""
        }

        // The key ignores case, runs of whitespace and trailing "?", ".", "!" or spaces, so "Why
        // is CI red?" and "why is ci red" in the same project reuse one question.
        val key = "${project.lowercase()}|${q.lowercase().replace(Regex("\\s+"), " ").trimEnd('?', '.', '!', ' ')}"
        // drop questions older than KEEP_MS
        asked.entries.removeIf { now() - it.value.at > KEEP_MS }
        // A null start returns the refusal straight from ask, and nothing is cached.
        val a = asked[key] ?: begin(project, q).let { (started, msg) ->
            if (started == null) return msg          // no machine could take it: say so now
            asked[key] = started
            started
        }
        return awaitAnswer(a, key)
    }

    /** Route and start; falls through the candidates until one accepts. */
    private suspend fun begin(project: String, q: String): Pair<Asked?, String> {
        val order = route("$project $q")
        if (order.isEmpty()) return null to
            "Every staff machine is away right now, so nobody can look. Ask again once one is back (home_status shows them)."
        val tried = mutableListOf<String>()
        for (m in order) {
            // Cancellation is rethrown so it stops the caller instead of counting as this machine
            // refusing. Any other error is recorded and the next candidate is tried.
            val (msg, id) = try { start(m, project, q) } catch (e: CancellationException) { throw e } catch (e: Throwable) { tried += "$m: ${e.message}"; continue }
            if (id != null) {
                note("chief: ask_chief $id on $m" + (if (tried.isEmpty()) "" else " (after: ${tried.joinToString("; ")})"))
                return Asked(m, id, project, now()) to msg
            }
            tried += "$m: $msg"
        }
        // The trim drops the trailing space when nothing was tried.
        return null to "No staff machine could take that question. ${tried.joinToString(" ")}".trim()
    }

    /** Wait up to [wait]; on timeout say plainly what is still running. */
    private suspend fun awaitAnswer(a: Asked, key: String): String {
        val deadline = now() + wait
        var last = ""
        while (true) {
            // A poll that throws counts as still running, so a failed fetch keeps waiting until
            // the deadline rather than ending the question.
            last = try { poll(a.machine, a.id) } catch (_: Throwable) { "running\n" }
            if (last.startsWith("running")) {
                if (now() >= deadline) {
                    val sofar = last.substringAfter('\n', "").trim()
                    return buildString {
                        // Elapsed time counts from when the question started, not from this call,
                        // so a re-ask reports the total.
                        append("⏳ Still looking on ${a.machine} after ${(now() - a.at) / 1000} s")
                        if (a.project.isNotEmpty()) append(" (${a.project})")
                        append(". ")
                        // Partial output gets half the cap, 2000 characters with the default.
                        if (sofar.isNotEmpty()) append("So far:\n${clip(sofar, cap / 2)}\n\n")
                        else append("Nothing to show yet. ")
                        append("Ask again with the same question in a minute for the full answer; it keeps working meanwhile (up to 10 minutes).")
                    }
                }
                delay(every)
                continue
            }
            // Anything but an answer counts as a failure; an unknown state is shown whole.
            val failed = !last.startsWith("answered")
            val text = if (!last.startsWith("answered") && !last.startsWith("failed")) last.trim()
                else last.substringAfter('\n', "").trim()
            // Only failures are forgotten, so re-asking starts a fresh run. An answered or
            // still-running question stays cached until KEEP_MS and is polled again on a re-ask.
            if (failed) asked.remove(key)
            val where = a.machine + (if (a.project.isNotEmpty()) ", ${a.project}" else "") + ", read-only"
            return if (failed) "⚠️ The question on ${a.machine} didn't finish: ${clip(text.ifEmpty { "no answer" }, cap)}"
                else "From Claude Code on $where:\n${clip(text.ifEmpty { "(no answer)" }, cap)}"
        }
    }

    // Cuts back to the last newline within the first n characters. If there is none, exactly n
    // characters are kept.
    private fun clip(s: String, n: Int) =
        if (s.length <= n) s else s.take(n).substringBeforeLast('\n', s.take(n)).trimEnd() +
            "\n… (cut at $n characters; ask a narrower question for the rest)"

    companion object {
        const val CAP = 4000
        const val WAIT_MS = 100_000L
        const val KEEP_MS = 15 * 60_000L
    }
}
