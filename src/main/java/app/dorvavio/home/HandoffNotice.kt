package app.dorvavio.home

/**
 * A handoff's closing status, parsed into a notice for the phone: what ran, what it
 * came to, and what the operator does next.
 */
data class HandoffNotice(
    val project: String,
    val branch: String,
    val outcome: Outcome,
    /** The one line that carries the meaning: what shipped, or the question it stopped on. */
    val summary: String,
    val link: String?,
    val machine: String?,
    /** The longer part: refused lines, the rest of the closing text, the resume pointer. */
    val detail: String = "",
    /** The run's outputs line. */
    val outputs: String? = null,
) {
    enum class Outcome(val icon: String, val word: String) {
        DONE("\u2705", "done"),
        NEEDS_YOU("\uD83D\uDED1", "needs you"),
        FAILED("\u26A0\uFE0F", "failed"),
    }

    /** The notice as chat text, ending with how to reply. */
    fun text(): String {
        val notice = buildString {
            appendLine("${outcome.icon} ${outcome.word}: $project \u00B7 $branch")
            appendLine(summary)
            link?.let { appendLine(it) }
            outputs?.let { appendLine("Outputs: $it") }
            if (detail.isNotBlank()) {
                appendLine()
                appendLine(detail.trim())
            }
            appendLine()
            append(if (outcome == Outcome.DONE) "/reply to tell it more." else "/reply to answer it.")
        }
        return notice.trim()
    }

    companion object {
        /**
         * Parse a handoff status into a notice; null means it is not a finished or failed
         * handoff (still running, already answered, unknown, or a talk/ask conversation).
         * A "finished" status is DONE, or NEEDS_YOU when the closing line opens with 🛑 or
         * refusals aren't closed by a ✅; a "⚠️" status is FAILED.
         */
        fun from(id: String, status: String, machine: String?): HandoffNotice? {
            val lines = status.trim().lines()
            val first = lines.firstOrNull() ?: return null
            val finished = when {
                first.startsWith("running") -> return null
                first.startsWith("answered: ") -> return null
                first.startsWith("No handoff") -> return null
                else -> first
            }
            // Talk and ask conversations get no notice.
            if (id.contains("-talk-") || id.contains("-ask-")) return null
            // Matches only the emoji form with the variation selector; a bare ⚠ is not a failure.
            val failed = finished.startsWith("\u26A0\uFE0F")
            if (!failed && !finished.startsWith("finished: ")) return null

            // The first matching line wins, and the status line is searched too.
            fun field(k: String): String? =
                lines.firstOrNull { it.startsWith("$k: ") }?.removePrefix("$k: ")?.trim()

            val refused = lines.drop(1).filter { it.startsWith("Refused: ") }

            // The labelled lines are kept out of the free text.
            val mechanics = listOf("Branch: ", "At the Mac: ", "On GitHub: ",
                "Outputs: ", "Refused: ")
            val result = lines.drop(1)
                .filterNot { l -> mechanics.any { l.startsWith(it) } }
                .joinToString("\n").trim()
            // The last non-blank line of the free text decides the outcome and headline, so a ✅ or
            // 🛑 counts only on that line.
            val last = result.lines().lastOrNull { it.isNotBlank() }?.trim().orEmpty()
            val outcome = when {
                failed -> Outcome.FAILED
                last.startsWith("\uD83D\uDED1") -> Outcome.NEEDS_YOU
                // Refusals without a ✅ closing line mean the run stopped on something the operator
                // must settle, even when the last line isn't marked with 🛑.
                refused.isNotEmpty() && !last.startsWith("\u2705") -> Outcome.NEEDS_YOU
                else -> Outcome.DONE
            }
            // A ✅/🛑 closing line is the headline; otherwise the first non-blank line,
            // or the first refusal's opening sentence.
            val headline = when {
                last.startsWith("\uD83D\uDED1") || last.startsWith("\u2705") ->
                    last.removePrefix("\uD83D\uDED1").removePrefix("\u2705").trim()
                refused.isEmpty() ->
                    result.lines().firstOrNull { it.isNotBlank() }?.trim().orEmpty()
                else -> refused.first().substringBefore(". ").removeSuffix(".") + "."
            }
            val summary = headline.ifEmpty {
                if (failed) "It stopped without saying why."
                else "It finished without a summary."
            }
            // The text without its ✅/🛑 closing line, dropped when it only repeats the
            // summary, capped at 1200 characters.
            val body = when {
                // The closing line becomes the summary, so it is dropped here to avoid showing it
                // twice.
                last.startsWith("\uD83D\uDED1") || last.startsWith("\u2705") ->
                    result.lines().dropLastWhile(String::isBlank).dropLast(1)
                        .joinToString("\n").trim()
                else -> result.trim()
            }.takeIf { it.isNotEmpty() && it != summary }?.take(1200)
            // Empty parts are left out, and the rest are separated by blank lines.
            val detail = listOfNotNull(
                refused.joinToString("\n").ifEmpty { null }, body,
                field("At the Mac")?.let { "On ${machine ?: "the Mac"}: $it" },
            ).joinToString("\n\n")
            // id is "<project>-<YYYYMMDD>-<HHMM>", or "<project>-reply-<n>" for a reply.
            val stamp = Regex("-(\\d{8}-\\d{4})$").find(id)
            // A reply id keeps everything before "-reply-"; for "myapp-reply-3" that is "myapp".
            val project = if (stamp != null) id.removeSuffix(stamp.value) else id.substringBefore("-reply-")
            val branch = field("Branch")
                ?: stamp?.let { "handoff/" + it.groupValues[1] }
                ?: "(no branch)"
            return HandoffNotice(
                project = project,
                branch = branch,
                outcome = outcome,
                summary = summary.take(200),
                link = field("On GitHub"),
                machine = machine,
                detail = detail,
                outputs = field("Outputs"),
            )
        }

        /** A sample notice for testing delivery. */
        fun test(machine: String?) = HandoffNotice(
            project = "myapp",
            branch = "handoff/test",
            outcome = Outcome.DONE,
            summary = "Test notice from Dorvavio Home: if this arrived as a push, " +
                    "handoff notifications work.",
            link = null,
            machine = machine,
        )
    }
}

/** The delay, in milliseconds, before the "/notify" test fires. */
const val NOTIFY_TEST_DELAY_MS = 20_000L

/**
 * Matches "/notify", optionally followed by here, home or test. Returns the lowercased
 * word, empty for a bare "/notify", or null when the text is no such request.
 */
fun notifyRequest(text: String): String? {
    // Anchored at both ends, with one trailing "." or "!" allowed. For a bare "/notify" the
    // unmatched group gives "", not null.
    return Regex("""^/notify(?:\s+(here|home|test))?[.!]?$""", RegexOption.IGNORE_CASE)
        .find(text.trim())?.groupValues?.get(1)?.lowercase()
}
