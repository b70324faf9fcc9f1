package app.dorvavio.home

import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray

/**
 * The staff queue: a handed-off piece of work is filed as an issue in a queue
 * repo before any session has started, and what happened to it is recorded
 * there as comments and labels.
 *
 * Asking again about a job that is still open adds a comment to that issue
 * instead of filing a new one.
 *
 * Everything goes through [HandoffGitHub].
 */
class HandoffQueue(
    private val repo: () -> String?,
    private val github: HandoffGitHub = HandoffGitHub(callTimeout = CALL_SECONDS),
    private val note: (String) -> Unit = {},
    private val now: () -> Long = QueueClock,
) {
    /** One handed-off piece of work. [fresh] is false when an already open job was asked for again. */
    data class Job(
        val id: String,
        val repo: String,
        val issue: Int,
        val url: String,
        val project: String,
        val fresh: Boolean = true,
    )

    val enabled: Boolean
        get() = slug() != null && github.enabled

    // Surrounding whitespace in the configured repo is ignored. Anything else that is not
    // owner/name disables the queue.
    private fun slug(): String? = repo()?.trim()?.takeIf { REPO.matches(it) }

    /**
     * File a handoff for project work, before any session has started.
     *
     * The new issue is labelled with the queue label, the project label and
     * `queued`.
     *
     * If an open handoff for the project is already about the same ask, this
     * is a **step** on that one, not a new job: a comment says asked-again /
     * changed brief, and the same record comes back. The check is
     * [HandoffGitHub.similar] over the project's open jobs.
     *
     * Null on: no queue configured, GitHub not enabled, an empty brief, the
     * call failing (the note saying why is recorded), or a repo slug that is
     * not owner/name.
     */
    fun file(
        project: String,
        brief: String,
        computer: String = "",
        from: String = CHIEF_OF_STAFF,
        chief: String = "",
    ): Job? {
        // A blank brief returns null before any GitHub call is made.
        val text = brief.takeIf { it.isNotBlank() } ?: return null
        val slug = slug() ?: return null
        if (!github.enabled) return null
        return try {
            val open = open(slug, project)
            val same = open.firstOrNull { (_, h) ->
                HandoffGitHub.similar(h.brief, text)
            }
            if (same != null) {
                val (issue, header) = same
                // The parsed brief is already trimmed, so whitespace-only differences do not count
                // as a change.
                val changed = sha256(text.trim()) != sha256(header.brief)
                // A new step on the open job, not a new one.
                comment(slug, issue.number, buildString {
                    append("Asked again (from $from).")
                    if (changed) append(" The brief as asked now:\n\n${text.trim()}")
                })
                note("queue: ${header.id} is already open as $slug#${issue.number}")
                // The existing job's id comes back with fresh = false, and nothing new is filed.
                Job(header.id, slug, issue.number, issue.url, project, fresh = false)
            } else {
                val sha = sha256(text.trim())
                val created = Instant.ofEpochMilli(now())
                // The id is "q", then the UTC time as yyyyMMdd-HHmmss, then "-" and the first 6
                // hex digits of the brief's sha256. Two identical briefs filed in the same second
                // get the same id.
                val id = "q" +
                    STAMP.format(created.atZone(ZoneOffset.UTC)) + "-" + sha.take(6)
                val header = buildJsonObject {
                    put("v", 1)
                    put("id", id)
                    put("project", project)
                    put("computer", computer)
                    put("from", from)
                    put("chief", chief)
                    put("at", created.toString())
                    put("brief_sha256", sha)
                }
                // Filed as queued, not claimed: "claimed" is set by a lane
                // ([claimed]).
                val o = github.call(
                    method = "POST",
                    path = "/repos/$slug/issues",
                    body = buildJsonObject {
                        put("title", "[$project] ${HandoffGitHub.title(text)}")
                        put("body", body(header, text))
                        putJsonArray("labels") {
                            // Every job starts with exactly these three labels, and later label
                            // changes keep the first two.
                            listOf(LABEL, projectLabel(project), QUEUED).forEach { add(JsonPrimitive(it)) }
                        }
                    },
                ).jsonObject
                val job = Job(
                    id = id,
                    repo = slug,
                    issue = o["number"]!!.jsonPrimitive.content.toInt(),
                    url = o["html_url"]!!.jsonPrimitive.content,
                    project = project,
                )
                note("queue: filed ${job.id} as $slug#${job.issue}")
                job
            }
        } catch (e: Throwable) {
            // Any failure is noted and gives null.
            note("queue: couldn't file the $project handoff in $slug: ${e.message}")
            null
        }
    }

    /** A lane has this work and is going. */
    fun claimed(job: Job, machine: String, run: String, why: String = "") =
        quietly("mark as claimed", job) {
            // If relabelling fails, the claim comment is never posted, because quietly stops the
            // block at the first failure.
            labels(job, listOf(CLAIMED, label("machine:", machine)))
            comment(
                job.repo, job.issue,
                "Claimed by **$machine** as `$run`" + (if (why.isBlank()) "" else " ($why)") + ".",
            )
        }

    /**
     * Nobody could start it. Left open, with the reason recorded as a comment.
     */
    fun notStarted(job: Job, why: String) =
        quietly("note why it didn't start on", job) {
            comment(
                job.repo, job.issue,
                "Not started: ${why.trim().take(600)}\n\n" +
                    "It stays open here. Nothing retries it yet: ask again when a machine is back.",
            )
        }

    /**
     * Finished, paused, or failed, recorded as a comment. Done also closes the
     * issue as completed; paused and failed leave it open.
     */
    fun finished(job: Job, outcome: HandoffNotice.Outcome, summary: String, link: String?) =
        quietly("record the outcome on", job) {
            comment(
                job.repo, job.issue,
                "${outcome.icon} ${outcome.word}: ${summary.trim().take(600)}" +
                    (link?.let { "\n$it" } ?: ""),
            )
            // The comment is posted before the labels. If the label call fails, the comment stays
            // and a done job stays open.
            when (outcome) {
                HandoffNotice.Outcome.DONE -> labels(job, listOf(DONE), close = "completed")
                HandoffNotice.Outcome.NEEDS_YOU -> labels(job, listOf(NEEDS_YOU))
                HandoffNotice.Outcome.FAILED -> labels(job, listOf(FAILED))
            }
        }

    /** Open queued jobs for a project, with their parsed headers - the duplicate check's eyes. */
    internal fun open(slug: String, project: String): List<Pair<HandoffGitHub.Issue, Parsed>> {
        // The comma makes GitHub return only issues that carry both labels.
        val labels = URLEncoder.encode("$LABEL,${projectLabel(project)}", "UTF-8")
        // A null or missing body only means that issue is not ours.
        val list = github.call("GET", "/repos/$slug/issues?labels=$labels&state=open&per_page=100") as JsonArray
        return list.map { it.jsonObject }
            .filter { "pull_request" !in it }
            .mapNotNull { o ->
                val body = (o["body"] as? JsonPrimitive)?.takeIf { it.isString }?.content.orEmpty()
                parse(body)?.let {
                    HandoffGitHub.Issue(
                        o["number"]!!.jsonPrimitive.content.toInt(),
                        o["title"]!!.jsonPrimitive.content,
                        body,
                        o["html_url"]!!.jsonPrimitive.content,
                    ) to it
                }
            }
    }

    /**
     * Replace the job's labels with the queue and project labels plus [state].
     * [close], when given, also closes the issue with that reason in the same
     * call.
     */
    private fun labels(job: Job, state: List<String>, close: String? = null) {
        // PATCH replaces the whole label set, so queued, claimed and machine labels from earlier
        // states are dropped. The queue and project labels are sent again because open() finds
        // jobs only by those two.
        github.call(
            method = "PATCH",
            path = "/repos/${job.repo}/issues/${job.issue}",
            body = buildJsonObject {
                putJsonArray("labels") {
                    (listOf(LABEL, projectLabel(job.project)) + state).forEach { add(JsonPrimitive(it)) }
                }
                if (close != null) {
                    put("state", "closed")
                    put("state_reason", close)
                }
            },
        )
    }

    /** Adds a comment to an issue. */
    private fun comment(slug: String, issue: Int, text: String) {
        github.call("POST", "/repos/$slug/issues/$issue/comments", buildJsonObject { put("body", text) })
    }

    /**
     * Best-effort: a failure is noted, never thrown.
     */
    private fun quietly(what: String, job: Job, block: () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            note("queue: couldn't $what ${job.repo}#${job.issue}: ${e.message}")
        }
    }

    companion object {
        const val LABEL = "dorvavio-job"
        const val QUEUED = "queued"
        const val CLAIMED = "claimed"
        const val DONE = "done"
        const val NEEDS_YOU = "needs-you"
        const val FAILED = "failed"

        /** Who filed a handoff, for its `from` field. */
        const val CHIEF_OF_STAFF = "chief-of-staff"
        const val CONNECTOR = "connector"

        /** How long a queue call to GitHub may take, in seconds. */
        const val CALL_SECONDS = 10L

        private const val FENCE = "dorvavio-job"
        private const val END = "<!-- dorvavio-job-end -->"
        /**
         * Each part must start with a letter or digit. After that \w also allows "_".
         */
        private val REPO = Regex("^[A-Za-z0-9][\\w.-]*/[A-Za-z0-9][\\w.-]*$")
        private val STAMP = DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss")

        /** The label that marks a job as belonging to [project]. */
        fun projectLabel(project: String) = label("project:", project)

        /** Lowercased label-safe slug; anything outside `[a-z0-9._-]` becomes `-`; ≤ 50 chars total. */
        internal fun label(prefix: String, name: String): String {
            // label("project:", "  My App! ") gives "project:my-app". Runs of disallowed
            // characters become a single "-", and leading and trailing dashes are dropped. A name
            // with nothing left becomes "unnamed".
            val slug = name.trim().lowercase()
                .replace(Regex("[^a-z0-9._-]+"), "-")
                .trim('-')
                .ifEmpty { "unnamed" }
            // The 50-character cap includes the prefix. Long names that share their first
            // characters get the same label, and a cut can leave a trailing "-".
            return (prefix + slug).take(50)
        }

        internal fun sha256(s: String): String =
            MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
                .joinToString("") { "%02x".format(it) }

        /**
         * The issue body: the header in a fenced block, then the brief, then
         * the end marker and a footer.
         */
        internal fun body(
            header: JsonObject,
            brief: String,
        ): String = "```$FENCE\n" + header + "\n```\n\n" + brief.trim() +
            "\n\n$END\n---\n" +
            "Queued by Dorvavio Home before any session started. Chief hands it to a staff machine and records here what happened; the work itself is tracked in the project's own handoff issue and pull request."

        /**
         * Reads a queue issue body back. Null unless it starts with a version 1
         * header that has an id; [Parsed.intact] tells whether the brief still
         * matches its sha256.
         */
        internal fun parse(body: String): Parsed? {
            val lines = body.replace("\r\n", "\n").lines()
            // The header has to be exactly the second line, so body() must keep the JSON on one
            // line. A body with anything before the fence is not read as a job.
            if (lines.size < 3 || lines[0].trim() != "```$FENCE" || lines[2].trim() != "```") return null
            // Any malformed header JSON makes the issue count as not ours instead of throwing.
            val h = runCatching { Json.parseToJsonElement(lines[1]).jsonObject }.getOrNull() ?: return null
            fun field(k: String) = (h[k] as? JsonPrimitive)?.content.orEmpty()
            // Content is compared as text, so both 1 and "1" pass as version 1.
            if (field("v") != "1" || field("id").isEmpty()) return null
            // END is searched from the back, so a brief that itself contains the marker keeps it.
            // Without any marker the whole rest of the body counts as the brief. The trim mirrors
            // body(), which keeps intact true on a round trip.
            val brief = lines.drop(3).joinToString("\n").substringBeforeLast(END).trim()
            return Parsed(
                id = field("id"),
                project = field("project"),
                computer = field("computer"),
                from = field("from"),
                chief = field("chief"),
                at = field("at"),
                brief = brief,
                intact = field("brief_sha256") == sha256(brief),
            )
        }
    }

    internal data class Parsed(
        val id: String,
        val project: String,
        val computer: String,
        val from: String,
        val chief: String,
        val at: String,
        val brief: String,
        val intact: Boolean,
    )
}
