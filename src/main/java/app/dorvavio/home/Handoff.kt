package app.dorvavio.home

import java.io.File
import java.io.FileFilter
import java.net.InetAddress
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Hands work to Claude Code on this computer.
 *
 * - [start]: a brief becomes a Claude Code session in a fresh git worktree of a project, on a
 *   new `handoff/<stamp>` branch, allowed to edit, test and commit there but never to push.
 * - [talk], [ask] and [question] run read-only sessions; [reply] continues a session and
 *   [go] turns a talking session's last answer into a handoff.
 * - [status] and [answer] read the results back.
 *
 * When GitHub is linked ([HandoffGitHub]), each handoff opens an issue when it starts and the
 * finished session writes its outcome onto it.
 */
class Handoff(
    private val config: HomeConfig,
    private val github: HandoffGitHub = HandoffGitHub(),
    private val note: (String) -> Unit,
    private val claudeCommand: String = "claude",
    private val home: File = File(System.getProperty("user.home")),
    private val sessions: ClaudeSessions = ClaudeSessions(),
) {
    /**
     * The GitHub client built here reports through the same note callback as this class.
     */
    constructor(config: HomeConfig, note: (String) -> Unit) : this(
        config, github = HandoffGitHub(note = note), note = note
    )

    enum class Attention(val title: String) {
        NEEDS_YOU("Needs you"),
        TO_LOOK_AT("Finished: look when you like"),
        RUNNING("Still working: nothing to do"),
        EXPIRED("Expired: untouched for 3+ days"),
        GONE("No longer needed"),
    }

    /**
     * Talk, ask and question runs keep an empty branch, so status prints no Branch line for them.
     */
    data class Run(val id: String, val project: String, val dir: File, val branch: String,
                   val log: File, val process: Process, val talk: Boolean = false,
                   /** A saved prompt (see [ask]); its files live under worktrees/.recipes/. */
                   val recipe: Boolean = false)

    /**
     * Only a session in one of a project's handoff worktrees is acting; busy means its process is
     * still alive.
     */
    data class Target(val label: String, val session: String, val dir: File, val project: String,
                      val repo: File, val acting: Boolean, val busy: Boolean, val recipe: Boolean = false)

    /** A handoff found on disk under worktrees/<project>/. */
    data class Past(val id: String, val brief: String, val result: String?, val failed: Boolean,
                    val worktree: File, val session: String?, val at: Long, val struck: String? = null) {
        val done: Boolean get() = result != null

        val attention: Attention get() = attentionAt(System.currentTimeMillis())

        /**
         * Order matters: a struck handoff is GONE even while running, and a running one never
         * expires, since expiry is checked only once a result exists.
         */
        fun attentionAt(now: Long): Attention = when {
            struck != null -> Attention.GONE
            result == null -> Attention.RUNNING
            // The at > 0 guard leaves untouched any handoff whose files report no modification
            // time. The window is 3 × 86,400,000 = 259,200,000 ms.
            at > 0L && now - at > EXPIRE_DAYS * 86_400_000L -> Attention.EXPIRED
            // Result is non-null here, and lines() always yields at least one element, so last()
            // cannot throw on an empty result. A run counts as fine only when it did not fail and
            // its last line lacks the marker checked here.
            !failed && !result.lines().last().startsWith("\ud83d\uded1") -> Attention.TO_LOOK_AT
            else -> Attention.NEEDS_YOU
        }

        /**
         * Spaces are backslash-escaped so the line pastes into a shell. Without a session id it
         * falls back to --continue.
         */
        val resume: String
            get() = "cd ${worktree.path.replace(" ", "\\ ")} && claude " +
                (session?.let { "--resume $it" } ?: "--continue")

        /**
         * Follows the layout worktrees/<project>/handoff-<stamp>.
         */
        val project: String get() = worktree.parentFile.name

        /**
         * A pull request link, when recorded, is preferred over the issue link.
         */
        val onGitHub: String?
            get() = HandoffGitHub.load(recordFile(worktree))?.let { it.prUrl ?: it.issueUrl }
    }

    private val runs = ConcurrentHashMap<String, Run>()
    /** Runs whose GitHub record is still being written; [busy] counts these. */
    private val recording: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** How many Claude Code runs and questions are alive, plus GitHub records still being written. */
    fun busy(): Int = runs.values.count { it.process.isAlive } + questions.values.count { it.process.isAlive } + recording.size

    private val json = Json { ignoreUnknownKeys = true }

    /** The checkout of [project]: taken from GitHub when a clone owner and a projects folder are
     *  set, otherwise one of the configured handoff projects. */
    private fun checkoutOf(project: String): Result<Pair<String, File>> = runCatching {
        // Lookups use the trimmed, lowercased name, so "  API " and "api" are the same project.
        val name = project.trim().lowercase()
        val owner = config.cloneOwner
        val folder = config.projectsFolder
        if (owner != null && folder != null) {
            // An explicitly configured path for the project wins over <projectsFolder>/<name>.
            val dir = config.handoffProjects[name] ?: File(folder, name)
            name to github.checkout(owner, name, dir).also { giveToWorker(it) }
        } else {
            val known = config.handoffProjects[name]
                ?: error("\"${project}\" isn't a handoff project here. Allowed: ${config.handoffProjects.keys.joinToString().ifEmpty { "none" }}.")
            name to known
        }
    }

    /** Give [dir] to the worker account, when one is configured. Failures are ignored. */
    private fun giveToWorker(dir: File) {
        val user = config.workerUser ?: return
        // Waits at most 2 minutes. The exit code is not checked, and a timeout leaves chown
        // running.
        runCatching {
            ProcessBuilder("chown", "-R", user, dir.path).redirectErrorStream(true).start()
                .waitFor(2, TimeUnit.MINUTES)
        }
    }

    /** Start a Claude Code session on [project] with [brief]. Returns the prose answer to
     *  speak back; the second element is the run's id when one started. */
    fun start(project: String, brief: String): Pair<String, String?> {
        if (!config.handoff) return "Handoffs are off on this computer (Dorvavio Home → Handoff, or svayad set handoff on)." to null
        // Any checkout error ends the start with its message; nothing has been written yet.
        val (name, repo) = checkoutOf(project).getOrElse { return (it.message ?: "Couldn't get $project.") to null }
        if (!File(repo, ".git").exists()) return "$name: ${repo.path} isn't a git checkout." to null
        if (brief.isBlank()) return "The brief is empty." to null

        // A similar brief that is still running on this project is not started again.
        val past = recent(home, 50).firstOrNull { !it.done && it.struck == null && it.project == name && HandoffGitHub.similar(it.brief, brief) }
        if (past != null) {
            val withGitHub = HandoffGitHub.load(recordFile(past.worktree))?.let { " (${it.issueUrl})" } ?: ""
            return "That's already running: ${past.id}$withGitHub. I'll report when it's done." to null
        }
        // Minute resolution: a second start on the same project within the same minute maps to the
        // same folder and is turned away below.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmm"))
        val id = "$name-$stamp"
        val dir = File(home, "worktrees/$name/handoff-$stamp")
        val branch = "handoff/$stamp"
        if (dir.exists()) return "A handoff to $name started this minute already: ${tilde(dir)}." to null
        // Only the parent is made; git worktree add creates the worktree folder itself.
        dir.parentFile.mkdirs()

        val add = ProcessBuilder("git", "-C", repo.path, "worktree", "add", "-b", branch, dir.path)
            .redirectErrorStream(true).start()
        // The output is drained before waiting so a full pipe cannot stall git. readText returns
        // only at end of stream.
        val addOut = add.inputStream.bufferedReader().readText()
        // exitValue is read only after waitFor reports an exit, because of the short-circuit.
        if (!add.waitFor(60, TimeUnit.SECONDS) || add.exitValue() != 0)
            return "$name: couldn't make the worktree: ${addOut.trim().take(300)}" to null

        // The repo is chowned too: git keeps a worktree's metadata and new objects under the main
        // checkout's .git.
        giveToWorker(dir)
        giveToWorker(repo)
        // recent() finds handoffs by this file and reads the brief from its third line on. The
        // header and blank line must stay two lines.
        File(dir.parentFile, "handoff-$stamp.md").writeText("# Handoff to $name, $stamp\n\n$brief\n")
        val log = File(dir.parentFile, "handoff-$stamp.json")
        val args = listOf("-p", brief) + actingArgs(name, repo, dir, branch)

        /* HEAD before Claude commits anything: the base the GitHub record diffs from. */
        val base = HandoffGitHub.git(dir, "rev-parse", "HEAD").orEmpty()
        File(dir.parentFile, "handoff-$stamp.base").writeText(base)

        val process = runCatching { launch(dir, args, log, File(dir.parentFile, "handoff-$stamp.err")) }
            .getOrElse { return "$name: couldn't start Claude Code: ${it.message}" to null }
        // Registered before the GitHub call so status and busy see the run while the issue is
        // being opened.
        runs[id] = Run(id, name, dir, branch, log, process)
        note("handoff: started $id in ${tilde(dir)} (pid ${process.pid()})")

        /* GitHub, when linked: the outcome is written onto the issue once the run exits. */
        val onGitHub = record(name, repo, dir, brief, branch)
        if (onGitHub != null) recording.add(id)
        process.onExit().thenRun {
            // finished() returns early without a record file. Removing an id that was never added
            // is harmless.
            try { finished(dir, branch, base, log) } finally { recording.remove(id) }
        }
        return "Started Claude Code on $name in ${tilde(dir)}, branch $branch." +
            (onGitHub?.let { " Tracked on GitHub: $it" } ?: "") to id
    }

    /** Open the GitHub issue that tracks this handoff and strike off open issues with a
     *  similar brief. Returns the issue's URL, or null when there is none. */
    private fun record(name: String, repo: File, dir: File, brief: String, branch: String): String? {
        if (!github.enabled) return null
        val slug = HandoffGitHub.repoOf(repo) ?: return null
        return runCatching {
            // Similar open issues are fetched before the new one is created, so the new issue is
            // never struck as superseded by itself.
            val older = github.open(slug).filter { HandoffGitHub.similar(HandoffGitHub.briefOf(it.body), brief) }
            // The host name is cut at the first dot, e.g. "studio.local" → "studio".
            val r = github.create(slug, brief, branch, InetAddress.getLocalHost().hostName.substringBefore('.'))
            HandoffGitHub.save(recordFile(dir), r)
            /* A superseded issue with a handoff here is struck through it; otherwise the issue alone. */
            for (o in older) {
                // Matches on both issue number and project. Without a local handoff, only the
                // GitHub issue is struck.
                val past = recent(home, 50).firstOrNull {
                    HandoffGitHub.load(recordFile(it.worktree))?.let { rec -> rec.issue == o.number } == true && it.project == name
                }
                if (past != null) strike(past, "superseded by #${r.issue}")
                else github.strike(HandoffGitHub.Record(slug, o.number, o.url), "", "superseded by #${r.issue}")
            }
            r.issueUrl
        }.getOrElse {
            note("handoff: GitHub: ${it.message}")
            null
        }
    }

    /** A handoff Claude Code has finished: write the outcome onto its GitHub record. */
    private fun finished(dir: File, branch: String, base: String, log: File) {
        val record = HandoffGitHub.load(recordFile(dir)) ?: return
        runCatching {
            // An unreadable or partial log leaves o null: the summary is then empty apart from
            // refused commands, and resume falls back to --continue.
            val o = runCatching { json.parseToJsonElement(log.readText()).jsonObject }.getOrNull()
            val result = o?.get("result")?.jsonPrimitive?.content?.trim().orEmpty()
            val summary = ClaudeSessions.redact(withRefused(result, o))
            val resume = "cd ${tilde(dir)} && claude " +
                (o?.get("session_id")?.jsonPrimitive?.content?.let { "--resume $it" } ?: "--continue")
            HandoffGitHub.save(recordFile(dir), github.finish(record, dir, branch, base, summary, resume))
            note("handoff: ${dir.name} recorded on GitHub")
        }.onFailure { note("handoff: GitHub after ${dir.name}: ${it.message}") }
    }

    /** Flags for a session that is allowed to act: edits in its worktree, the allowed build and
     *  test commands, commits on its branch. Whatever is not allowed is refused. */
    private fun actingArgs(name: String, repo: File, dir: File, branch: String): List<String> {
        // The MCP config goes beside the worktree, not inside it, so it cannot end up in a commit.
        val tools = readOnlyTools(repo, File(dir.parentFile, "${dir.name}.mcp.json"))
        /* This project's own file of extra allowed commands. */
        val extra = HandoffAllow.of(repo)
        // Rejected entries are only reported; the session runs without them.
        extra.rejected.forEach { (e, why) -> note("handoff: $name: .dorvavio/handoff.json: not allowing \"$e\": $why") }
        return listOf("--output-format", "json", "--permission-mode", "acceptEdits") +
            (tools?.let { listOf("--mcp-config", it.first.path, "--strict-mcp-config") }.orEmpty()) +
            listOf("--allowedTools", (ALLOWED + extra.rules + tools?.second.orEmpty()).joinToString(","),
                   "--disallowedTools", DENIED.joinToString(","),
                   "--append-system-prompt", rules(name, branch, dir, tools?.second.orEmpty(), extra.allowed))
    }

    /** Flags for a session that may only read and discuss: no writes. [recipe] = a saved
     *  prompt, which gets [askRules] instead of [talkRules]. */
    private fun talkingArgs(name: String, repo: File, scratch: File, recipe: Boolean = false): List<String> {
        val tools = readOnlyTools(repo, File(scratch.parentFile, "${scratch.name}.mcp.json"))
        // --strict-mcp-config is always passed, so a talking session gets only the servers kept
        // below, or none.
        return listOf("--output-format", "json") +
            (tools?.let { listOf("--mcp-config", it.first.path, "--strict-mcp-config") }
                ?: listOf("--strict-mcp-config")) +
            listOf("--allowedTools", (READ_ONLY + tools?.second.orEmpty()).joinToString(","),
                   "--disallowedTools", (DENIED + WRITES).joinToString(","),
                   "--append-system-prompt", if (recipe) askRules(name, repo, tools?.second.orEmpty())
                                             else talkRules(name, tools?.second.orEmpty()))
    }

    /** Start claude in [dir] through a login shell, with stdin from /dev/null and its output in
     *  files. The Anthropic key and the GitHub token variables are removed from its environment;
     *  the session proxy, when set, is passed on. */
    private fun launch(dir: File, args: List<String>, out: File, err: File): Process {
        // A login shell loads the user's profile, so claude is found on the PATH a terminal would
        // have.
        val shell = listOf("/bin/zsh", "/bin/bash").firstOrNull { File(it).canExecute() } ?: "/bin/sh"
        val command = if (claudeCommand == "claude") config.claudeCommand else claudeCommand
        // The arguments reach claude as "$@" ("claude" fills $0), so the shell never re-parses
        // prompt text; only the command itself is parsed by the shell. env -u runs after the
        // profile, so the keys stay removed even if the profile sets them again.
        return ProcessBuilder(listOf(shell, "-lc",
                "exec env -u ANTHROPIC_API_KEY -u DORVAVIO_GITHUB_TOKEN -u DORVAVIO_GITHUB_TOKEN_FILE $command \"$@\"", "claude") + args)
            .directory(dir)
            .redirectInput(ProcessBuilder.Redirect.from(File("/dev/null")))
            .redirectOutput(out).redirectError(err)
            .apply {
                // Removing keys from the environment() view removes them from the child's
                // environment.
                environment().keys.removeAll(setOf("ANTHROPIC_API_KEY", "DORVAVIO_GITHUB_TOKEN", "DORVAVIO_GITHUB_TOKEN_FILE"))
                // Empty unless the proxy variable is a plain http address (see sessionEnv).
                environment().putAll(sessionEnv(System.getenv("DORVAVIO_SESSION_PROXY")))
            }
            .start()
    }

    /** Read-only consultation: Claude Code looks at a project and thinks [prompt] over without
     *  being able to change anything. Returns a prose answer plus the run's id, which [reply]
     *  and [go] take. */
    fun talk(project: String, prompt: String): Pair<String, String?> {
        // Talk needs no .git and runs in the checkout itself, read-only, not in a worktree.
        if (!config.handoff) return "Talking to Claude Code is off on this computer (it comes with Handoff: Dorvavio Home → Handoff, or svayad set handoff on)." to null
        val (name, repo) = checkoutOf(project).getOrElse {
            // checkoutOf's wording is adjusted for this context.
            return (it.message ?: "Couldn't get $project.").replace("a handoff project", "one of your projects") to null
        }
        if (!repo.isDirectory) return "$name: ${repo.path} isn't there." to null
        if (prompt.isBlank()) return "What should we think about?" to null

        // Second resolution, so several talks a minute get distinct files.
        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val id = "$name-talk-$stamp"
        val folder = File(home, "worktrees/$name").apply { mkdirs() }
        File(folder, "talk-$stamp.md").writeText("# Talk with $name, $stamp\n\n$prompt\n")
        val log = File(folder, "talk-$stamp.json")

        val process = runCatching {
            // "talk-<stamp>" here only names the .mcp.json written beside it.
            launch(repo, listOf("-p", prompt) + talkingArgs(name, repo, File(folder, "talk-$stamp")),
                   log, File(folder, "talk-$stamp.err"))
        }.getOrElse { return "$name: couldn't start Claude Code: ${it.message}" to null }
        runs[id] = Run(id, name, repo, "", log, process, talk = true)
        note("talk: started $id in ${tilde(repo)} (pid ${process.pid()})")
        return "Thinking it over with Claude Code on $name (read-only)." to id
    }

    /** Run a saved prompt [r] read-only in its folder, with [extra] added to it. The owner may
     *  continue it with [reply]. */
    fun ask(r: Recipe, extra: String): Pair<String, String?> {
        val prompt = r.prompt ?: return "${r.title} has no prompt." to null
        if (!r.asksClaude || prompt.isBlank()) return "${r.title} has no prompt." to null
        // A prompt without a folder runs in the home folder.
        var dir = File(r.folder ?: home.path)
        /* When the prompt's folder is the projects folder, a first word that looks like a
           project name picks that project's checkout instead. */
        val named = extra.trim().substringBefore(' ').lowercase().trimEnd(',', '.', ':')
        // Canonical files are compared, so symlinked or differently spelled paths to the projects
        // folder still match. Without a clone owner the folder is used as is.
        if (config.cloneOwner != null && config.projectsFolder?.canonicalFile == dir.canonicalFile &&
            Regex("^[a-z0-9][a-z0-9._-]{0,99}$").matches(named)) {
            // A failed checkout ends the ask with its message; on success the run moves to that
            // checkout.
            checkoutOf(named).onSuccess { dir = it.second }
                .onFailure { return "${r.title}: ${it.message}" to null }
        }
        if (!dir.isDirectory) return "${r.title}: the folder ${r.folder} isn't there." to null
        val said = if (extra.isBlank()) prompt else "$prompt\n\nThe owner adds: ${extra.trim()}"

        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val id = "${r.name}-ask-$stamp"
        val folder = File(home, "worktrees/.recipes/${r.name}").apply { mkdirs() }
        File(folder, "ask-$stamp.md").writeText("# ${r.title}, $stamp\n\n$said\n")
        val log = File(folder, "ask-$stamp.json")

        val process = runCatching {
            launch(dir, listOf("-p", said) + talkingArgs(r.name, dir, File(folder, "ask-$stamp"), recipe = true),
                   log, File(folder, "ask-$stamp.err"))
        }.getOrElse { return "${r.title}: couldn't start Claude Code: ${it.message}" to null }
        // Recipe runs are talk runs, so replies to them stay read-only.
        runs[id] = Run(id, r.name, dir, "", log, process, talk = true, recipe = true)
        note("ask: started $id in ${tilde(dir)} (pid ${process.pid()})")
        return "Asking Claude Code in ${tilde(dir)} (read-only)." to id
    }

    // ---- questions to a session (ask_chief) ------------------------------------------

    private data class Question(val id: String, val project: String, val dir: File, val log: File, val process: Process)

    private val questions = ConcurrentHashMap<String, Question>()

    /** A read-only question about a project's code. Returns an id to poll with [answer]
     *  rather than the answer itself. */
    fun question(project: String, question: String): Pair<String, String?> {
        if (!config.handoff) return "Questions to Claude Code are off on this computer (they come with Handoff: Dorvavio Home → Handoff, or svayad set handoff on)." to null
        if (question.isBlank()) return "What's the question?" to null
        val (name, dir) = questionDir(project, question).getOrElse {
            return (it.message ?: "Couldn't get $project.").replace("a handoff project", "one of your projects") to null
        }
        if (!dir.isDirectory) return "$name: ${dir.path} isn't there." to null

        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val id = "$name-question-$stamp"
        val folder = File(home, "worktrees/.questions/$name").apply { mkdirs() }
        File(folder, "question-$stamp.md").writeText("# Question about $name, $stamp\n\n$question\n")
        /**
         * stream-json writes one JSON object per line, hence .jsonl.
         */
        val log = File(folder, "question-$stamp.jsonl")

        /* Streamed, so [answer] can report what it has found while it is still running. */
        val tools = readOnlyTools(dir, File(folder, "question-$stamp.mcp.json"))
        /**
         * In print mode stream-json needs --verbose. At most QUESTION_TURNS (30) turns are
         * allowed.
         */
        val args = listOf("-p", question, "--output-format", "stream-json", "--verbose",
                          "--max-turns", QUESTION_TURNS.toString()) +
            (tools?.let { listOf("--mcp-config", it.first.path, "--strict-mcp-config") } ?: listOf("--strict-mcp-config")) +
            listOf("--allowedTools", (QUESTION_TOOLS + tools?.second.orEmpty()).joinToString(","),
                   "--disallowedTools", (DENIED + WRITES).joinToString(","),
                   "--append-system-prompt", questionRules(name, dir, tools?.second.orEmpty()))

        val process = runCatching { launch(dir, args, log, File(folder, "question-$stamp.err")) }
            .getOrElse { return "$name: couldn't start Claude Code: ${it.message}" to null }
        questions[id] = Question(id, name, dir, log, process)

        /* Stop a question that runs longer than QUESTION_MAX_MS. */
        Thread({
            // 600,000 ms, reported as 600000 / 60000 = 10 min. After destroy the stream has no
            // result line, so answer reports failed with what was said so far.
            if (!process.waitFor(QUESTION_MAX_MS, TimeUnit.MILLISECONDS)) {
                note("question: $id stopped after ${QUESTION_MAX_MS / 60000} min")
                process.destroy()
            }
        }, "question-$id").apply { isDaemon = true }.start()

        note("question: started $id in ${tilde(dir)} (pid ${process.pid()})")
        return "Asking Claude Code about $name (read-only)." to id
    }

    /** Which checkout a question is about: the project asked for; else a known project the
     *  question names; else the only known project; else the projects folder. */
    private fun questionDir(project: String, question: String): Result<Pair<String, File>> {
        // An explicit project wins even when unknown; checkoutOf then reports it.
        if (project.isNotBlank()) return checkoutOf(project)
        val known = config.handoffProjects
        // Words are lowercased and cut at punctuation outside [._-], with trailing '.'/'-'
        // dropped: "what does web-app. do?" yields "web-app".
        val words = Regex("[a-z0-9][a-z0-9._-]*").findAll(question.lowercase()).map { it.value.trimEnd('.', '-') }.toSet()
        // The first configured project, in map order, that the question names is used.
        known.keys.firstOrNull { it in words }?.let { return checkoutOf(it) }
        // A single configured project is used as configured, with no GitHub checkout and no
        // handover to the worker.
        known.entries.singleOrNull()?.let { return Result.success(it.toPair()) }
        config.projectsFolder?.takeIf { it.isDirectory }?.let { return Result.success("projects" to it) }
        return Result.failure(IllegalStateException(
            "Which project? Here: ${known.keys.joinToString().ifEmpty { "none" }}."))
    }

    /** The state of a question. The first line is the state; the rest is the text:

            running
            <what Claude has said so far>

            answered
            <its answer>

            failed
            <why it stopped> */
    fun answer(id: String): String {
        // Questions live only in memory, so ids from before a restart are unknown.
        val q = questions[id] ?: return "failed\nNo question $id on this computer (it may have restarted)."
        val (result, sofar) = readStream(q.log)
        // The whole log is re-read on each poll. With nothing said yet this is just "running".
        if (q.process.isAlive) return ("running\n" + ClaudeSessions.redact(sofar)).trim()
        if (result == null) {
            // question-<stamp>.jsonl → question-<stamp>.err; only its last 600 characters are
            // used.
            val err = File(q.log.parentFile, q.log.nameWithoutExtension + ".err")
                .takeIf { it.isFile }?.readText()?.takeLast(600).orEmpty()
            // Fallback order: what was said, then stderr, then the exit code. exitValue is safe
            // because the process is no longer alive.
            return ("failed\n" + ClaudeSessions.redact(sofar.ifEmpty { err.ifEmpty { "It stopped without an answer (exit ${q.process.exitValue()})." } })).trim()
        }
        val (text, failed) = result
        return ((if (failed) "failed" else "answered") + "\n" + ClaudeSessions.redact(text)).trim()
    }

    /** The final result (text, failed), or null while the stream has none yet, and the last
     *  text Claude Code said along the way. */
    internal fun readStream(log: File): Pair<Pair<String, Boolean>?, String> {
        var result: Pair<String, Boolean>? = null
        var sofar = ""
        // An unreadable log gives (null, "").
        for (line in runCatching { log.readLines() }.getOrElse { emptyList() }) {
            // Lines that do not parse, such as a half-written last line, are skipped.
            val o = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
            when (o["type"]?.jsonPrimitive?.content) {
                "assistant" -> {
                    val text = ((o["message"] as? JsonObject)?.get("content") as? JsonArray).orEmpty()
                        .mapNotNull { (it as? JsonObject)?.takeIf { c -> c["type"]?.jsonPrimitive?.content == "text" }
                            ?.get("text")?.jsonPrimitive?.content }
                        .joinToString("\n").trim()
                    // sofar holds the latest non-empty assistant text, not all of it.
                    if (text.isNotEmpty()) sofar = text
                }
                "result" -> {
                    // A missing subtype counts as success; any other subtype, or is_error true, is
                    // a failure.
                    val failed = o["is_error"]?.jsonPrimitive?.content == "true" ||
                        (o["subtype"]?.jsonPrimitive?.content ?: "success") != "success"
                    // An empty result falls back to the last thing said.
                    val answer = o["result"]?.jsonPrimitive?.content?.trim()?.ifEmpty { sofar } ?: sofar
                    result = answer.ifEmpty {
                        // With nothing said at all, only running out of turns gets a sentence;
                        // other failures give empty text.
                        if (o["subtype"]?.jsonPrimitive?.content == "error_max_turns")
                            "It ran out of steps before answering." else ""
                    } to failed
                }
            }
        }
        return result to sofar
    }

    /** The session [which] names: a run here, a recent handoff, or one of [sessions] by number,
     *  name or id prefix. */
    fun target(which: String): Result<Target> = runCatching {
        // "#3" and "3" name the same target.
        val q = which.trim().removePrefix("#")
        runs[q]?.let {
            // The JSON log holds session_id only once the run has written its output, hence the
            // two messages depending on whether it is alive.
            val session = runCatching { json.parseToJsonElement(it.log.readText()).jsonObject }
                .getOrNull()?.get("session_id")?.jsonPrimitive?.content
                ?: error(if (it.process.isAlive) "$q is still thinking. I'll tell you when it answers." else "$q ended without a session to continue.")
            // For a recipe the project slot holds the recipe name and the repo is its folder; it
            // is never acting.
            if (it.recipe) {
                /* A saved prompt runs in its own folder, which belongs to no project. */
                Target(q, session, it.dir, it.project, it.dir, false, it.process.isAlive, true)
            } else {
                locate(q, session, it.dir, it.process.isAlive)
            }
        } ?: recent(home, 50).firstOrNull { p -> p.id == q }?.let { p ->
            val session = p.session ?: error("$q has no session yet (still starting?).")
            locate(q, session, p.worktree, runs[q]?.process?.isAlive ?: false)
        } ?: sessions.list(72).let { all ->
            val s = q.toIntOrNull()?.let { sessions.byNumber(it) }
                ?: all.firstOrNull { it.name.equals(q, true) }
                ?: all.firstOrNull { q.length >= 4 && it.id.startsWith(q) }
                ?: error("No session \"$which\". /claude lists them.")
            if (s.running) error("${s.name} is open at the Mac right now; I can't type into it. When it's closed I can continue it, or /go turns its plan into a handoff.")
            locate(s.name, s.id, File(s.cwd), false)
        }
    }

    /**
     * Kotlin's File.startsWith compares whole path components, so /src/app2 is not inside
     * /src/app. The first configured project in map order that matches wins.
     */
    private fun locate(label: String, session: String, dir: File, busy: Boolean): Target {
        /* A session belongs to a project when its folder is the project's checkout, inside it,
           or inside worktrees/<project>. It acts when it is one of that project's handoff worktrees. */
        val path = dir.canonicalFile
        val wtRoot = File(home, "worktrees").canonicalFile
        for ((project, repo) in config.handoffProjects) {
            val checkout = repo.canonicalFile
            val own = File(wtRoot, project)
            if (path != checkout && !path.startsWith(checkout) && !path.startsWith(own)) continue
            // Only a direct child named handoff-* acts: worktrees/app/handoff-<stamp> does, a
            // folder below it does not.
            val handoff = path.parentFile == own && path.name.startsWith("handoff-")
            return Target(label, session, dir, project, repo, handoff, busy)
        }
        error("$label is in ${tilde(dir)}, which isn't one of your handoff projects (${config.handoffProjects.keys.joinToString().ifEmpty { "none" }}).")
    }

    /** Continue a session with [text]. A handoff worktree's session may act again; any other
     *  stays read-only. */
    fun reply(which: String, text: String): Pair<String, String?> {
        // Replies to a running recipe are allowed with handoffs off; that check uses the raw id
        // only.
        if (!config.handoff && runs[which.trim().removePrefix("#")]?.recipe != true)
            return ("Talking to Claude Code is off on this computer (Dorvavio Home → Handoff).") to null
        if (text.isBlank()) return "What should I tell it?" to null
        val t = target(which).getOrElse { return (it.message ?: "No such session.") to null }
        if (t.busy) return "${t.label} is still working. I'll tell you when it answers; then reply." to null

        val stamp = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd-HHmmss"))
        val folder = File(home, if (t.recipe) "worktrees/.recipes/${t.project}" else "worktrees/${t.project}")
            .apply { mkdirs() }
        File(folder, "reply-$stamp.md").writeText("# Reply to ${t.label} (${t.session}), $stamp\n\n$text\n")
        val log = File(folder, "reply-$stamp.json")

        val id = "${t.project}-reply-$stamp"
        // The branch is read from the worktree's HEAD now. A failed read leaves it empty.
        val branch = if (t.acting) HandoffGitHub.git(t.dir, "rev-parse", "--abbrev-ref", "HEAD") else null
        val args = listOf("--resume", t.session, "-p", text) +
            if (t.acting) actingArgs(t.project, t.repo, t.dir, branch.orEmpty())
            else talkingArgs(t.project, t.repo, File(folder, "reply-$stamp"), t.recipe)
        val process = runCatching { launch(t.dir, args, log, File(folder, "reply-$stamp.err")) }
            .getOrElse { return "${t.project}: couldn't start Claude Code: ${it.message}" to null }
        runs[id] = Run(id, t.project, t.dir, branch.orEmpty(), log, process, talk = !t.acting, recipe = t.recipe)
        note("talk: $id continues ${t.session.take(8)} in ${tilde(t.dir)}${if (t.acting) " (acting)" else ""}")

        /* An acting reply updates the handoff's GitHub record once it exits. */
        if (t.acting) {
            recording.add(id)
            process.onExit().thenRun {
                try {
                    /* The worktree's own log now holds this reply. */
                    runCatching { log.copyTo(File(t.dir.parentFile, t.dir.name + ".json"), overwrite = true) }
                    followUp(t.dir, branch.orEmpty(), log)
                } finally {
                    recording.remove(id)
                }
            }
        }
        return (if (t.acting) "Passed on to ${t.label}; it may edit and commit in its worktree, never push."
                else "Passed on to ${t.label} (read-only).") to id
    }

    /** After an acting reply: update the handoff's GitHub record, diffing from the base saved
     *  when the handoff started (or the merge base with origin/HEAD). */
    private fun followUp(dir: File, branch: String, log: File) {
        val record = HandoffGitHub.load(recordFile(dir)) ?: return
        runCatching {
            val o = runCatching { json.parseToJsonElement(log.readText()).jsonObject }.getOrNull()
            val result = o?.get("result")?.jsonPrimitive?.content?.trim().orEmpty()
            val summary = ClaudeSessions.redact(withRefused(result, o))
            val resume = "cd ${tilde(dir)} && claude " +
                (o?.get("session_id")?.jsonPrimitive?.content?.let { "--resume $it" } ?: "--continue")
            // The merge base with origin/HEAD is used only when the .base file is missing; an
            // empty file gives an empty base.
            val base = File(dir.parentFile, "${dir.name}.base").let {
                (if (it.isFile) it.readText().trim() else null)
                    ?: HandoffGitHub.git(dir, "merge-base", "HEAD", "origin/HEAD")
            }.orEmpty()
            HandoffGitHub.save(recordFile(dir), github.followUp(record, dir, branch, base, summary, resume))
            note("talk: ${dir.name} updated on GitHub")
        }.onFailure { note("talk: GitHub after ${dir.name}: ${it.message}") }
    }

    /** Start a handoff on a talking session's last answer, with [extra] added to the brief. */
    fun go(which: String, extra: String): Pair<String, String?> {
        val t = target(which).getOrElse { return (it.message ?: "No such session.") to null }
        if (t.busy) return "${t.label} is still thinking; /go once it has answered." to null
        // An acting session already has a worktree; go only turns talking sessions into handoffs.
        if (t.acting) return "${t.label} is already a handoff; /reply to tell it more." to null

        val plan = lastAnswer(t)
            ?: return "${t.label} hasn't answered anything I can act on yet." to null
        val brief = buildString {
            // The session id goes into the brief so the new handoff can be traced to the
            // conversation.
            appendLine("Act on this plan, which the owner and Claude agreed in a conversation (session ${t.session}):")
            appendLine()
            appendLine(plan.trim())
            if (extra.isNotBlank()) { appendLine(); appendLine("The owner adds: ${extra.trim()}") }
        }.trim()
        // start() applies every check again, including the handoff switch and the
        // running-duplicate check.
        return start(t.project, brief)
    }

    /** The session's last answer: from the newest talk or reply log of it here, else from
     *  its transcript. */
    private fun lastAnswer(t: Target): String? {
        // Only talk-*.json and reply-*.json under worktrees/<project> are searched, newest first.
        // A missing folder gives null, made empty by orEmpty, leaving the transcript as the
        // source.
        val fromLogs = File(home, "worktrees/${t.project}").listFiles(FileFilter { f ->
            f.extension == "json" && (f.name.startsWith("talk-") || f.name.startsWith("reply-"))
        }).orEmpty()
            .sortedByDescending { it.lastModified() }
            .firstNotNullOfOrNull { f ->
                runCatching { json.parseToJsonElement(f.readText()).jsonObject }.getOrNull()
                    ?.takeIf { it["session_id"]?.jsonPrimitive?.content == t.session }
                    ?.get("result")?.jsonPrimitive?.content
            }
        return fromLogs
            ?: sessions.list(72).firstOrNull { it.id == t.session }?.transcript?.let { sessions.tail(it).lastReply }
    }

    /** What a run has come to, or that it is still running. */
    fun status(id: String): String {
        val r = runs[id] ?: return "No handoff $id on this computer (it may have restarted). /claude shows its sessions."
        // A run whose process exited but whose GitHub record is still being written is reported as
        // running.
        if (r.process.isAlive || id in recording) return "running: $id in ${tilde(r.dir)}"
        val o = runCatching { json.parseToJsonElement(r.log.readText()).jsonObject }.getOrNull()
        val result = o?.get("result")?.jsonPrimitive?.content?.trim().orEmpty()
        val session = o?.get("session_id")?.jsonPrimitive?.content
        // A nonzero exit or is_error true counts as failed.
        val failed = r.process.exitValue() != 0 || o?.get("is_error")?.jsonPrimitive?.content == "true"
        val head = if (failed) "\u26a0\ufe0f $id stopped with an error"
                   else if (r.talk) "answered: $id" else "finished: $id"
        return buildString {
            appendLine(head)
            // With no result, the tail of stderr is shown; either is redacted and then capped at
            // 1500 characters.
            appendLine(ClaudeSessions.redact(result.ifEmpty {
                File(r.log.parentFile, r.log.nameWithoutExtension + ".err")
                    .takeIf { it.isFile }?.readText()?.takeLast(600).orEmpty()
            }).take(1500))
            // Refused-command lines are listed only for acting runs.
            if (!r.talk) HandoffAllow.refused(o).forEach { appendLine(ClaudeSessions.redact(HandoffAllow.refusedLine(it))) }
            if (r.branch.isNotEmpty()) appendLine("Branch: ${r.branch}")
            append("At the Mac: cd ${tilde(r.dir)} && claude ${session?.let { "--resume $it" } ?: "--continue"}")
            val record = HandoffGitHub.load(recordFile(r.dir))
            record?.let { append("\nOn GitHub: ${it.prUrl ?: it.issueUrl}") }
            HandoffGitHub.outputs(r.dir, r.branch, record?.repo, record?.prUrl != null)
                ?.let { append("\nOutputs: $it") }
        }.trim()
    }

    /**
     * Literal replacement of the first occurrence: /Users/me/worktrees/app → ~/worktrees/app.
     */
    private fun tilde(f: File): String = f.path.replaceFirst(home.path, "~")

    /** The repo's .mcp.json servers that have read-only tools, written to [out] with relative
     *  paths in their args made absolute, and the tool names to allow. Null when there are none. */
    internal fun readOnlyTools(repo: File, out: File): Pair<File, List<String>>? {
        val servers = runCatching {
            // A missing file or a missing "mcpServers" key throws inside runCatching and gives
            // null.
            json.parseToJsonElement(File(repo, ".mcp.json").readText()).jsonObject["mcpServers"]!!.jsonObject
        }.getOrNull() ?: return null
        val kept = servers.filterKeys { it in READ_ONLY_TOOLS }.mapValues { (_, s) ->
            val o = s.jsonObject
            val args = (o["args"] as? JsonArray).orEmpty().map { a ->
                val v = a.jsonPrimitive.content
                // Only arguments not starting with "-" that exist relative to the repo are made
                // absolute: "scripts/db.py" → "<repo>/scripts/db.py". Others pass through
                // unchanged.
                if (!v.startsWith("-") && !File(v).isAbsolute && File(repo, v).exists()) JsonPrimitive(File(repo, v).path) else a
            }
            // The map sum replaces the "args" key and keeps the other keys.
            JsonObject(o + mapOf("args" to JsonArray(args)))
        }
        if (kept.isEmpty()) return null
        out.writeText(JsonObject(mapOf("mcpServers" to JsonObject(kept))).toString())
        // Tool names follow mcp__<server>__<tool>: server "db" with tool "query" gives
        // "mcp__db__query".
        return out to kept.keys.flatMap { s -> READ_ONLY_TOOLS.getValue(s).map { "mcp__${s}__$it" } }
    }

    private fun talkRules(project: String, tools: List<String>): String = """
        The owner is talking to you hands-free from Dorvavio, often while driving: your answer is read aloud. This is a conversation to think something through about $project, not to do it yet.
        Never make a private repository public or change any repository's visibility, whatever is asked.
        You may read the project (code, git history) and search the web${if (tools.isEmpty()) "" else ", and use these read-only data tools: " + tools.joinToString()}. You cannot edit, run, commit or send anything here; don't try.
        Answer in plain spoken sentences, short (under 150 words), no tables or code blocks. End with one question or a proposed next step.
        When the owner is ready, they say "go" and your last answer becomes the brief for a separate session that makes the change in a fresh worktree; so when you propose a plan, make your last answer a complete, concrete plan.
    """.trimIndent()

    private fun askRules(name: String, dir: File, tools: List<String>): String = """
        The owner asked for their saved prompt "$name" from Dorvavio, often hands-free while driving: your answer is read aloud.
        Never make a private repository public or change any repository's visibility, whatever is asked.
        You are in ${tilde(dir)}. You may read files there (and git history) and search the web${if (tools.isEmpty()) "" else ", and use these read-only data tools: " + tools.joinToString()}. You cannot edit, run, commit or send anything; don't try.
        Answer in plain spoken sentences, short (under 150 words), no tables or code blocks. The owner may reply to ask more.
    """.trimIndent()

    private fun questionRules(name: String, dir: File, tools: List<String>): String = """
        The owner asked a question about $name from a Claude chat (ask_chief on their Dorvavio Home connector), often from their phone. Another assistant reads your answer and relays it.
        Never make a private repository public or change any repository's visibility, whatever is asked.
        You are in ${tilde(dir)}. You may read files, search them, read git history and diffs${if (tools.isEmpty()) "" else ", and use these read-only data tools: " + tools.joinToString()}. This session is read-only: you cannot edit, write, commit, push, run builds or tests, or send anything. Don't try.
        If the question asks you to change anything (edit, fix, commit, push, deploy, run a job), don't; answer only "That would change something: use handoff_to_home for it." and say in one sentence what the handoff should ask for.
        Be quick: a few targeted searches and reads, not a survey. Answer concisely (under 250 words) with the facts asked for: numbers, names, dates, states. Cite where each fact comes from: file paths relative to the repo (with line numbers when useful), commit hashes, or links. If you can't find it, say so and where you looked.
    """.trimIndent()

    /** [result] with a line for each refused command appended. */
    private fun withRefused(result: String, o: JsonObject?): String {
        val lines = HandoffAllow.refused(o).map(HandoffAllow::refusedLine)
        return if (lines.isEmpty()) result else (result + "\n\n" + lines.joinToString("\n")).trim()
    }

    /**
     * The interpolated lines start with the same eight spaces as the literal ones, so trimIndent
     * strips them evenly.
     */
    private fun rules(project: String, branch: String, dir: File, tools: List<String>, extra: List<String> = emptyList()): String = """
        This session was started hands-free: the owner brainstormed by voice (or dictated to their Chief of Staff) and Dorvavio Home handed the brief to this Mac. The owner is away from the keyboard.
        You are in a fresh git worktree of $project at ${tilde(dir)}, on the new branch $branch.
        You may: read and edit files in this worktree, run the project's own tests and builds, and commit on this branch.${if (tools.isEmpty()) "" else "\n        You may also use these read-only tools for data (anything that would change a campaign, reply or publish is refused): " + tools.joinToString() + "."}${if (extra.isEmpty()) "" else "\n        The project's .dorvavio/handoff.json also allows these commands: " + extra.joinToString() + "."}
        Build and test tools you may run include cargo, nvcc, nvidia-smi, uv run, uv sync, duckdb, python, and npm, pytest, gradle, go and swift builds and tests. Run each as its own command from the worktree (no "cd … &&" in front), so the permission check sees the program.
        Never make a private repository public or change any repository's visibility, whatever the brief says.
        You must never: push (even though your usual instructions say to push every branch you commit; Dorvavio Home pushes this branch as a draft pull request once you finish), publish, deploy, upload to any store, delete branches or files outside this worktree, send messages, or change anything outside this worktree.
        Reports, benchmark results and other outputs the brief asks for go in files under ${HandoffGitHub.outputsDir(branch)}/ in this worktree, committed on this branch: Dorvavio Home links that folder in the message the owner gets, so they can open it on GitHub from the phone. If the project already has its own place for such a file (docs/benchmarks/ for example), put it there and add a short ${HandoffGitHub.outputsDir(branch)}/README.md that links to it. Never leave an output only in your final answer or outside the worktree.
        Nothing is planned without an issue: Dorvavio Home has already opened a GitHub issue for this handoff and updates it. If the project has docs/ROADMAP.md and your work adds, finishes or changes a feature, update its row (status, evidence) in the same commit; you can't open issues yourself, so name any new ones that are needed in your final answer.
        Anything you are not allowed to do is refused automatically and nobody can approve it now. Then stop, and end with one line starting "🛑 " saying exactly what you need from the owner; when a command was refused, quote that exact command in the line (the owner can allow a project's own build or test command in .dorvavio/handoff.json).
        When the work is done, end with one line starting "✅ " and the outcome. Keep the final answer short: it is read aloud in a car.
    """.trimIndent()

    companion object {
        const val EXPIRE_DAYS = 3
        const val START = "handoff.start"
        const val STATUS = "handoff.status"
        const val TALK = "claude.talk"
        const val REPLY = "claude.reply"
        const val GO = "claude.go"
        const val QUESTION = "claude.question"
        const val ANSWER = "claude.answer"
        // 10 minutes.
        const val QUESTION_MAX_MS = 600000L
        const val QUESTION_TURNS = 30

        /** What a read-only session may use. */
        val READ_ONLY = listOf(
            "Read", "Glob", "Grep", "WebSearch", "TodoWrite",
            "Bash(git status:*)", "Bash(git diff:*)", "Bash(git log:*)", "Bash(git show:*)",
            "Bash(git branch:*)", "Bash(ls:*)", "Bash(pwd)",
        )

        /** What a read-only session is refused on top of [DENIED]. */
        val WRITES = listOf(
            "Edit", "Write", "NotebookEdit",
            "Bash(git commit:*)", "Bash(git add:*)", "Bash(git checkout:*)", "Bash(git reset:*)",
        )

        /** What an acting session may use. */
        val ALLOWED = listOf(
            "Read", "Edit", "Write", "Glob", "Grep", "TodoWrite", "WebSearch",
            "Bash(git status:*)", "Bash(git diff:*)", "Bash(git log:*)", "Bash(git show:*)",
            "Bash(git add:*)", "Bash(git commit:*)", "Bash(ls:*)", "Bash(pwd)",
            "Bash(npm test:*)", "Bash(npm run test:*)", "Bash(npm run build:*)", "Bash(npm run lint:*)",
            "Bash(npx tsc:*)", "Bash(pytest:*)", "Bash(python3 -m pytest:*)", "Bash(python -m pytest:*)",
            "Bash(gradle test:*)", "Bash(gradle build:*)", "Bash(gradle assemble:*)",
            "Bash(./gradlew test:*)", "Bash(./gradlew build:*)",
            "Bash(swift build:*)", "Bash(swift test:*)", "Bash(xcodebuild build:*)", "Bash(xcodebuild test:*)",
            "Bash(go build:*)", "Bash(go test:*)", "Bash(cargo:*)", "Bash(nvcc:*)", "Bash(nvidia-smi:*)",
            "Bash(uv run:*)", "Bash(uv sync:*)", "Bash(duckdb:*)", "Bash(python:*)", "Bash(python3:*)",
        )

        /** What every session is refused. */
        val DENIED = listOf(
            "Bash(git push:*)", "Bash(gh:*)", "Bash(curl:*)", "Bash(rm:*)", "Bash(git branch -D:*)",
            "Bash(git worktree remove:*)", "WebFetch",
            "Bash(cargo publish:*)", "Bash(cargo login:*)", "Bash(cargo logout:*)", "Bash(cargo owner:*)",
            "Bash(cargo yank:*)", "Bash(uv publish:*)", "Bash(npm publish:*)",
            "Bash(python -m twine:*)", "Bash(python3 -m twine:*)",
        )

        /** What a question may use: [READ_ONLY] and a few more read-only git commands. */
        val QUESTION_TOOLS: List<String>
            get() = READ_ONLY + listOf("Bash(git grep:*)", "Bash(git ls-files:*)", "Bash(git rev-parse:*)", "Bash(wc:*)")

        /** Read-only tools per MCP server name. */
        val READ_ONLY_TOOLS: Map<String, List<String>>
            get() = OwnerDefaults.readOnlyTools

        // The default GitHub client for strike and settled when none is passed.
        private val gh: HandoffGitHub by lazy { HandoffGitHub() }

        /** The newest [limit] handoffs under [home]/worktrees. */
        fun recent(home: File = File(System.getProperty("user.home")), limit: Int = 6): List<Past> {
            val json = Json { ignoreUnknownKeys = true }
            // Names are handoff-yyyyMMdd-HHmm.md, so sorting by name is chronological across all
            // projects. Only files matching that pattern count.
            return File(home, "worktrees").listFiles().orEmpty()
                .flatMap { p ->
                    p.listFiles(FileFilter { f -> Regex("handoff-\\d{8}-\\d{4}\\.md").matches(f.name) }).orEmpty().toList()
                }
                .sortedByDescending { it.name }
                .take(limit)
                .map { md ->
                    val base = md.name.removeSuffix(".md")
                    val o = runCatching {
                        json.parseToJsonElement(File(md.parentFile, "$base.json").readText()).jsonObject
                    }.getOrNull()
                    // Skips the header and blank line written by start(); the brief's lines are
                    // joined by spaces.
                    val brief = md.readLines().drop(2).joinToString(" ").trim()
                    val result = o?.get("result")?.jsonPrimitive?.content?.trim()?.let(ClaudeSessions::redact)
                    val wt = File(md.parentFile, base)
                    // at is the newer of the brief's and the log's modification times; a missing
                    // log reports 0. An empty .struck file reads as "not needed". Finished,
                    // unstruck handoffs are checked with settled().
                    Past(
                        id = md.parentFile.name + "-" + base.removePrefix("handoff-"),
                        brief = brief,
                        result = result,
                        failed = o?.get("is_error")?.jsonPrimitive?.content == "true",
                        worktree = wt,
                        session = o?.get("session_id")?.jsonPrimitive?.content,
                        at = maxOf(md.lastModified(), File(md.parentFile, "$base.json").lastModified()),
                        struck = File(md.parentFile, "$base.struck").takeIf { it.isFile }?.readText()?.trim()
                            ?.ifEmpty { "not needed" }
                            ?: if (result != null) settled(wt) else null,
                    )
                }
        }

        /** Where a worktree's GitHub record is kept. */
        internal fun recordFile(worktree: File): File = File(worktree.parentFile, worktree.name + ".github")

        /** Mark [p] as not needed, and strike its GitHub record when there is one. */
        fun strike(p: Past, reason: String = "not needed", github: HandoffGitHub? = null, wait: Boolean = false) {
            // The local mark is written first, so it holds even when GitHub is off or fails.
            File(p.worktree.parentFile, p.worktree.name + ".struck").writeText(reason)
            val r = HandoffGitHub.load(recordFile(p.worktree)) ?: return
            val g = github ?: gh
            if (!g.enabled) return
            // The GitHub call runs on its own thread; wait = true blocks until it ends.
            val t = Thread {
                runCatching { g.strike(r, "handoff/" + p.worktree.name.removePrefix("handoff-"), reason) }
                    .onFailure { System.err.println("GitHub: ${it.message}") }
            }
            t.start()
            if (wait) t.join()
        }

        fun unstrike(p: Past) {
            // Only the local mark is removed; any GitHub strike stays.
            File(p.worktree.parentFile, p.worktree.name + ".struck").delete()
        }

        /** Why a finished handoff needs nothing more, or null when it may. */
        internal fun settled(wt: File): String? {
            if (!wt.isDirectory) return "its worktree was removed"
            // With a GitHub record, GitHub decides; when disabled, the handoff may still need
            // something.
            HandoffGitHub.load(recordFile(wt))?.let { return if (gh.enabled) gh.settled(it) else null }

            fun git(vararg a: String): String? = runCatching {
                val p = ProcessBuilder(listOf("git", "-C", wt.path) + a).redirectErrorStream(true).start()
                val out = p.inputStream.bufferedReader().readText().trim()
                // Output is drained before waiting, as git may block on a full pipe.
                if (p.waitFor(20, TimeUnit.SECONDS) && p.exitValue() == 0) out else null
            }.getOrNull()

            // Uncommitted changes, or a failing git status, mean it may still be needed.
            if (git("status", "--porcelain")?.isEmpty() != true) return null
            val main = listOf("origin/HEAD", "origin/main", "origin/master")
                .firstOrNull { git("rev-parse", "--verify", "-q", it) != null } ?: return null
            // "0" means every commit on HEAD is already reachable from the main branch.
            return if (git("rev-list", "--count", "$main..HEAD") == "0") "nothing here that isn't already on GitHub" else null
        }

        /** Proxy variables for a session when [proxy] is a plain http://host:port address. */
        fun sessionEnv(proxy: String?): Map<String, String> {
            val p = proxy?.trim()?.takeIf { Regex("http://[A-Za-z0-9.\\[\\]:-]+:[0-9]{1,5}/?").matches(it) }
                ?: return emptyMap()
            val local = "localhost,127.0.0.1,::1"
            // Both spellings are set because tools differ in which case they read.
            return mapOf(
                "HTTPS_PROXY" to p, "https_proxy" to p, "HTTP_PROXY" to p, "http_proxy" to p,
                "NO_PROXY" to local, "no_proxy" to local,
                "CLAUDE_CODE_DISABLE_NONESSENTIAL_TRAFFIC" to "1",
            )
        }
    }
}

// Handoff routing — pure text classifiers, no I/O.

/**
 * "/handoff <target>[:,.] <brief>" (and a few phrasings) → (target, brief),
 * or null when it isn't one.
 */
fun handoffRequest(text: String): Pair<String, String>? {
  // "/handoff api: add tests" gives ("api", "add tests"). The target must start with a letter or
  // digit and be followed by whitespace and a brief.
  val m = Regex(
    """^(?:/handoff|hand ?off to|handoff to)\s+([A-Za-z0-9][\w.-]*)[:,.]?\s+(.+)$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
  ).find(text.trim()) ?: return null
  return m.groupValues[1] to m.groupValues[2].trim()
}

/**
 * "on X <brief>" reads as a handoff target — but only when X is one of the
 * given machine names (case-insensitive), or, when followed by ':' or ',',
 * a unique case-insensitive prefix (at least 3 chars) of one.
 * Returns (machineName, brief); (null, text) = not a handoff, brief unchanged.
 */
fun handoffMachine(brief: String, machines: List<String>): Pair<String?, String> {
  // The lazy name stops before an optional ':' or ','. That separator is captured, as prefix
  // matching depends on it.
  val m = Regex(
    """^on\s+([\w.-]+?)([:,]?)(?:\s+(.*))?$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
  ).find(brief.trim()) ?: return null to brief
  val word = m.groupValues[1].trimEnd('.')
  // An exact name wins. A prefix counts only after ':' or ',', with at least 3 characters and
  // exactly one match: "on stu: fix" with ["Studio"] gives "Studio"; "on stu fix" gives nothing.
  val name = machines.firstOrNull { it.equals(word, true) }
    ?: machines.singleOrNull {
      m.groupValues[2].isNotEmpty() && word.length >= 3 && it.startsWith(word, true)
    } ?: return null to brief
  val rest = m.groupValues[3].trim()
  // A machine with no brief is not a handoff.
  if (rest.isEmpty()) return null to brief
  return name to rest
}

/**
 * "/talk <target>[:,.] <say>" and phrasings → (target, say), or null.
 */
fun talkRequest(text: String): Pair<String, String>? {
  // /think and /brainstorm are alternative spellings of /talk.
  val m = Regex(
    """^(?:/think|/brainstorm|/talk|brainstorm with|think with|talk with claude about)\s+([A-Za-z0-9][\w.-]*)[:,.]?\s+(.+)$""",
    setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL),
  ).find(text.trim()) ?: return null
  return m.groupValues[1] to m.groupValues[2].trim()
}

/**
 * allow / deny [CODE] → (code-or-null, allow?), or null — a bare
 * allow/deny gives a null code.
 */
fun permissionAnswer(text: String): Pair<String?, Boolean>? {
  // The code is five letters from a–z without 'l'. Groups 2 and 3 are the optional " it" inside
  // the yes and don't forms, so the code is group 4.
  val m = Regex(
    """^/?(allow|deny|allow it|deny it|yes,? allow( it)?|don'?t allow( it)?)(?:\s+([a-km-z]{5}))?[.!]?$""",
    RegexOption.IGNORE_CASE,
  ).find(text.trim()) ?: return null
  val word = m.groupValues[1].lowercase()
  // "allow abcde" gives ("abcde", true), and a bare "deny" gives (null, false). Any yes form
  // counts as allow.
  return m.groupValues[4].ifEmpty { null }?.lowercase() to
    (word.startsWith("allow") || word.startsWith("yes"))
}

// The shared head of a target spec: a number, a live: handle or a session
// handle, then a separator and the rest.
private const val TARGET_RE =
  "^(#?\\d{1,3}|live:[\\w-]+|[a-z0-9][\\w.-]*-(?:talk-|reply-)?\\d{8}-\\d{4,6})(?:[:,.]\\s*|\\s+|$)(.*)$"

/** Shared tail: one leading target spec + the rest (may be blank). */
private fun targetAndRest(s: String): Pair<String?, String> {
  // Without a leading target the whole text is the rest.
  val m = Regex(TARGET_RE, setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    .find(s.trim()) ?: return null to s.trim()
  return m.groupValues[1].removePrefix("#") to m.groupValues[2].trim()
}

/**
 * Shared head of a machine-targeted line: `<target(name or unique prefix)>
 * [:,] <#NN-or-bare-number> <rest>` → (canonical name, number string — the
 * number is verbatim, zeros included, with any leading '#' stripped — and the
 * rest), or null when the head isn't name+number.
 */
fun machineAndNumber(s: String, machines: List<String>): Triple<String, String, String>? {
  // The number keeps its digits as written: "#007" gives "007".
  val m = Regex("""^([\w.-]+)[:,]?\s+#?(\d{1,3})(?:[:,.]\s*|\s+|$)(.*)$""", RegexOption.DOT_MATCHES_ALL)
    .find(s.trim()) ?: return null
  val name = machines.firstOrNull { it.equals(m.groupValues[1], true) }
    ?: machines.singleOrNull { m.groupValues[1].length >= 3 && it.startsWith(m.groupValues[1], true) }
    ?: return null
  return Triple(name, m.groupValues[2], m.groupValues[3].trim())
}

/**
 * "/reply [target[:,.]] say" → (target-or-null, say), or null when there is
 * nothing to say. The target may be a number or a handle.
 */
fun replyRequest(text: String): Pair<String?, String>? {
  val m = Regex("""^(?:/reply|tell claude|reply to claude)[:,.]?\s+(.+)$""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    .find(text.trim()) ?: return null
  val (target, say) = targetAndRest(m.groupValues[1])
  // A target with nothing to say is not a reply.
  return if (say.isNotEmpty()) target to say else null
}

/**
 * "/go [target[:,.]] [rest]" → (target-or-null, rest), or null.
 */
fun goRequest(text: String): Pair<String?, String>? {
  // The \b keeps words such as "/going" from matching. The rest may be empty, giving (null, "").
  val m = Regex("""^(?:/go|go ahead|make it so)\b[:,.!]?\s*(.*)$""", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    .find(text.trim()) ?: return null
  return targetAndRest(m.groupValues[1])
}
