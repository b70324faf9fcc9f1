// Stands in for the `claude` command (Claude Code, Anthropic's coding agent) in print mode, as svayad's handoffs run
// it: `claude -p PROMPT [--output-format text|json|stream-json] [--verbose] [--resume ID | --continue | --session-id ID]
// [--max-turns N] [--permission-mode MODE] [--allowedTools …] [--disallowedTools …] [--mcp-config F]
// [--strict-mcp-config] [--append-system-prompt …]`. No model: it works from the prompt in the current folder,
// honouring the tool rules it is given. It greps the folder for the prompt's words; it runs the commands the prompt
// asks for in backticks ("run `make test`") when the rules allow them and reports the refused ones in
// `permission_denials`; when it may write, it writes one file (the one the prompt names, else one named from the
// prompt, in the outputs folder its system prompt names) and commits it when it may commit. It keeps each session
// as Claude Code does, in $CLAUDE_CONFIG_DIR (default ~/.claude)/projects/<folder>/<id>.jsonl, so --resume continues
// it. Run by the launcher `stubs/standin/claude` (`svayad set claude-command /path/to/stubs/standin/claude`), or as
// `java -cp target/svayad.jar standin.ClaudeKt -p PROMPT …`. STANDIN_CLAUDE_DELAY_MS makes it take that long.
package standin

import java.io.File
import java.io.PrintStream
import java.time.Instant
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.system.exitProcess
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun main(args: Array<String>) {
    exitProcess(Claude.run(args, File(System.getProperty("user.dir"))))
}

object Claude {
    /**
     * Every assistant message in the transcript names this model, even when --model is given.
     * --model reaches only the stream-json init line, whereas Claude Code records the model it
     * actually ran.
     */
    private const val MODEL = "claude-standin"
    private val VALUED = setOf(
        "--output-format", "--input-format", "--permission-mode", "--mcp-config", "--allowedTools", "--allowed-tools",
        "--disallowedTools", "--disallowed-tools", "--append-system-prompt", "--system-prompt", "--resume", "-r",
        "--session-id", "--max-turns", "--model", "--fallback-model", "--settings", "--add-dir",
    )
    private val FLAGS = setOf(
        "-p", "--print", "--verbose", "--strict-mcp-config", "--continue", "-c", "--dangerously-skip-permissions",
        "--include-partial-messages",
    )

    /** One tool use on the way to the answer. */
    private class Step(val id: String, val tool: String, val input: JsonObject, val result: String, val error: Boolean)

    /** Runs one print-mode session in [cwd]; returns the exit code. */
    fun run(args: Array<String>, cwd: File, out: PrintStream = System.out, err: PrintStream = System.err): Int {
        val started = System.currentTimeMillis()
        val opts = mutableMapOf<String, MutableList<String>>()
        val flags = mutableSetOf<String>()
        val words = mutableListOf<String>()
        var i = 0
        while (i < args.size) {
            val a = args[i]
            when {
                a in VALUED -> { if (i + 1 >= args.size) return fail(err, "error: option '$a' argument missing"); opts.getOrPut(a) { mutableListOf() } += args[i + 1]; i += 2 }
                a in FLAGS -> { flags += a; i++ }
                a.startsWith("-") && a.length > 1 -> return fail(err, "error: unknown option '$a'")
                else -> { words += a; i++ }
            }
        }
        fun opt(vararg names: String) = names.firstNotNullOfOrNull { opts[it]?.last() }
        if ("-p" !in flags && "--print" !in flags) return fail(err, "This stand-in of Claude Code only runs in print mode (-p).")
        val format = opt("--output-format") ?: "text"
        if (format !in setOf("text", "json", "stream-json")) return fail(err, "Error: Invalid output format \"$format\".")
        if (format == "stream-json" && "--verbose" !in flags)
            return fail(err, "Error: When using --print, --output-format=stream-json requires --verbose")
        val prompt = words.joinToString(" ").ifBlank { runCatching { System.`in`.readBytes().toString(Charsets.UTF_8) }.getOrDefault("") }
        if (prompt.isBlank()) return fail(err, "Error: Input must be provided either through stdin or as a prompt argument when using --print")
        // Only a path to an existing file passes this check, and that file is never read. Claude
        // Code also takes the MCP config as a JSON string and starts the servers it lists.
        opt("--mcp-config")?.let { f -> if (!File(f).isFile) return fail(err, "Error: MCP config file not found: $f") }
        val maxTurns = opt("--max-turns")?.toIntOrNull() ?: Int.MAX_VALUE

        // The session: a new one, a given id, or an earlier one to continue.
        val config = System.getenv("CLAUDE_CONFIG_DIR")?.let(::File) ?: File(System.getProperty("user.home"), ".claude")
        val here = File(config, "projects/" + cwd.canonicalPath.replace(Regex("[^A-Za-z0-9]"), "-"))
        val transcript: File = when {
            opt("--resume", "-r") != null -> {
                val id = opt("--resume", "-r")!!
                (listOf(File(here, "$id.jsonl")) + File(config, "projects").listFiles().orEmpty().map { File(it, "$id.jsonl") })
                    .firstOrNull { it.isFile } ?: return fail(err, "No conversation found with session ID: $id")
            }
            "--continue" in flags || "-c" in flags ->
                here.listFiles { f -> f.extension == "jsonl" }.orEmpty().maxByOrNull { it.lastModified() }
                    ?: return fail(err, "No conversation found to continue")
            opt("--session-id") != null -> {
                val id = opt("--session-id")!!
                if (runCatching { UUID.fromString(id) }.isFailure) return fail(err, "Error: Invalid session ID. Must be a valid UUID.")
                File(here, "$id.jsonl").also { if (it.exists()) return fail(err, "Error: Session ID $id is already in use.") }
            }
            else -> File(here, "${UUID.randomUUID()}.jsonl")
        }
        val session = transcript.nameWithoutExtension
        val fresh = !transcript.exists()

        // What it may do.
        val allowed = rules(opts["--allowedTools"].orEmpty() + opts["--allowed-tools"].orEmpty())
        val denied = rules(opts["--disallowedTools"].orEmpty() + opts["--disallowed-tools"].orEmpty())
        val mode = if ("--dangerously-skip-permissions" in flags) "bypassPermissions" else opt("--permission-mode") ?: "default"
        fun permits(tool: String, command: String? = null): Boolean = when {
            denied.any { matches(it, tool, command) } -> false
            mode == "bypassPermissions" -> true
            mode == "plan" -> tool in setOf("Read", "Glob", "Grep", "LS")
            mode == "acceptEdits" && tool in setOf("Edit", "Write", "NotebookEdit") -> true
            tool in setOf("Read", "Glob", "Grep", "LS") -> true
            else -> allowed.any { matches(it, tool, command) }
        }
        val system = opts["--append-system-prompt"].orEmpty().joinToString("\n") + opts["--system-prompt"].orEmpty().joinToString("\n")

        val steps = mutableListOf<Step>()
        val denials = mutableListOf<Step>()
        var outOfTurns = false
        fun step(tool: String, input: JsonObject, work: () -> Pair<String, Boolean>): Step? {
            if (steps.size + 1 >= maxTurns) { outOfTurns = true; return null }
            val (result, error) = work()
            return Step("toolu_" + UUID.randomUUID().toString().replace("-", "").take(24), tool, input, result, error).also { steps += it }
        }
        val delay = System.getenv("STANDIN_CLAUDE_DELAY_MS")?.toLongOrNull() ?: 0L

        if (format == "stream-json") out.println(buildJsonObject {
            put("type", "system"); put("subtype", "init"); put("cwd", cwd.path); put("session_id", session)
            putJsonArray("tools") { (listOf("Read", "Glob", "Grep", "LS") + allowed.map { it.substringBefore('(') }).distinct().forEach { add(JsonPrimitive(it)) } }
            // Always empty, even with --mcp-config, whereas Claude Code lists each configured
            // server with its status.
            putJsonArray("mcp_servers") {}
            put("model", opt("--model") ?: MODEL); put("permissionMode", mode)
        })
        out.flush()
        if (delay > 0) Thread.sleep(delay)

        // 1. Look: grep the folder for the prompt's words.
        // What the prompt is about: its words outside `code` and "quotes".
        val plain = prompt.replace(Regex("`[^`\n]*`|\"[^\"\n]*\"|“[^”\n]*”"), " ")
        val keys = keywords(plain)
        val found = mutableListOf<String>()
        for (k in keys) {
            val s = step("Grep", buildJsonObject { put("pattern", k); put("path", cwd.path); put("-i", true) }) {
                val hits = grep(cwd, k)
                found += hits
                (hits.joinToString("\n").ifEmpty { "No matches found" }) to false
            } ?: break
            if (s.error) break
        }

        // 2. Run the commands the prompt asks for, as the rules allow.
        val ran = mutableListOf<String>()
        for (cmd in Regex("(?i)\\b(?:run|execute|try|command)\\b[^`\\n]{0,24}`([^`\\n]+)`").findAll(prompt).map { it.groupValues[1].trim() }.distinct()) {
            val input = buildJsonObject { put("command", cmd); put("description", "Run $cmd") }
            val s = step("Bash", input) {
                if (!permits("Bash", cmd)) "Claude requested permissions to use Bash, but you haven't granted it yet." to true
                else execute(cwd, cmd)
            } ?: break
            if (s.error && !permits("Bash", cmd)) denials += s else ran += "`$cmd` " + (if (s.error) "failed" else "passed") +
                s.result.lines().lastOrNull { it.isNotBlank() }?.let { ": ${it.trim().take(120)}" }.orEmpty()
        }

        // 3. Act: write one file and commit it, when allowed.
        val title = prompt.lines().map { it.trim().trimStart('#', '*', '-', ' ') }.firstOrNull { it.isNotBlank() }.orEmpty()
            .let { if (it.length > 72) it.take(71).trimEnd() + "…" else it }
        var wrote: String? = null
        var commit: String? = null
        val wantsChange = Regex("(?i)\\b(add|write|create|make|fix|change|update|implement|edit|rename|remove|refactor|document|act on)\\b").containsMatchIn(prompt)
        val canWrite = permits("Write")
        if (wantsChange && canWrite && !outOfTurns) {
            val rel = target(prompt, plain, system)
            val file = File(cwd, rel).canonicalFile
            val s = step(if (file.exists()) "Edit" else "Write", buildJsonObject { put("file_path", file.path) }) {
                if (!file.path.startsWith(cwd.canonicalPath + File.separator)) "$rel is outside the working directory." to true
                else {
                    val said = Regex("[\"“']([^\"”'\\n]{1,400})[\"”']").find(prompt)?.groupValues?.get(1)
                    file.parentFile.mkdirs()
                    if (file.exists()) file.appendText("\n" + (said ?: "- $title (session $session)") + "\n")
                    else file.writeText(said?.let { it + "\n" } ?: "# $title\n\n${prompt.trim()}\n\nWritten by the claude stand-in, session $session.\n")
                    "The file ${file.path} has been ${if (said == null) "written" else "updated"}." to false
                }
            }
            if (s != null && !s.error) {
                wrote = rel
                val inGit = git(cwd, "rev-parse", "--is-inside-work-tree")?.trim() == "true"
                if (inGit && permits("Bash", "git add $rel") && permits("Bash", "git commit -m")) {
                    step("Bash", buildJsonObject { put("command", "git add $rel && git commit -m \"$title\"") }) {
                        val added = git(cwd, "add", "--", rel)
                        val done = added?.let { git(cwd, "commit", "-q", "-m", title.ifBlank { "Handoff" }) }
                        commit = done?.let { git(cwd, "rev-parse", "--short", "HEAD")?.trim() }
                        (commit?.let { "Committed $it" } ?: "git commit failed") to (commit == null)
                    }
                }
            }
        }
        val turns = steps.size + 1

        // 4. The answer.
        val branch = git(cwd, "rev-parse", "--abbrev-ref", "HEAD")?.trim()
        val answer = buildString {
            if (found.isNotEmpty()) appendLine("Looked for ${keys.joinToString(", ")}: ${found.take(5).joinToString("; ")}.")
            else if (keys.isNotEmpty()) appendLine("Nothing in ${cwd.name} mentions ${keys.joinToString(", ")}.")
            ran.forEach { appendLine("Ran $it.") }
            when {
                wrote != null && commit != null -> appendLine("Wrote $wrote and committed it as $commit on ${branch ?: "this branch"}: \"$title\".")
                wrote != null -> appendLine("Wrote $wrote; not committed (no permission to commit here).")
                wantsChange && !canWrite -> appendLine("That would change something, and this session may only read.")
            }
            when {
                denials.isNotEmpty() -> append("🛑 I need you to allow `${denials.first().input.str("command")}`: it was refused here.")
                wrote != null -> append("✅ $title")
                wantsChange && !canWrite -> append("Next step: hand off \"$title\" to a session that may edit.")
                else -> append("Shall I look further into ${keys.firstOrNull() ?: "it"}?")
            }
        }.trim()

        // 5. Keep the session, then answer in the shape asked for.
        transcript.parentFile.mkdirs()
        val gitBranch = branch.orEmpty()
        fun line(type: String, message: JsonObject) = buildJsonObject {
            put("type", type); put("message", message); put("sessionId", session); put("cwd", cwd.path)
            put("gitBranch", gitBranch); put("isSidechain", false); put("uuid", UUID.randomUUID().toString())
            // A fixed version string, whereas Claude Code writes its own release number here.
            put("timestamp", Instant.now().toString()); put("version", "standin")
        }
        val events = mutableListOf<JsonObject>()
        steps.forEach { s ->
            events += line("assistant", buildJsonObject {
                put("role", "assistant"); put("model", MODEL)
                putJsonArray("content") { add(buildJsonObject { put("type", "tool_use"); put("id", s.id); put("name", s.tool); put("input", s.input) }) }
            })
            events += line("user", buildJsonObject {
                put("role", "user")
                putJsonArray("content") { add(buildJsonObject { put("type", "tool_result"); put("tool_use_id", s.id); put("content", s.result); put("is_error", s.error) }) }
            })
        }
        if (!outOfTurns) events += line("assistant", buildJsonObject {
            put("role", "assistant"); put("model", MODEL)
            putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", answer) }) }
        })
        transcript.appendText(buildString {
            if (fresh) appendLine(buildJsonObject { put("type", "ai-title"); put("aiTitle", title); put("sessionId", session) })
            appendLine(line("user", buildJsonObject { put("role", "user"); put("content", prompt) }))
            events.forEach { appendLine(it) }
        })

        val result = buildJsonObject {
            put("type", "result")
            put("subtype", if (outOfTurns) "error_max_turns" else "success")
            put("is_error", outOfTurns)
            put("duration_ms", System.currentTimeMillis() - started)
            // No model is called, so the API time and, below, the cost are fixed at zero rather
            // than measured as Claude Code reports them.
            put("duration_api_ms", 0)
            put("num_turns", turns)
            if (!outOfTurns) put("result", answer)
            put("session_id", session)
            put("total_cost_usd", 0.0)
            // These figures are the sizes of words() over the prompt plus system prompt and over
            // the answer. They are not the model's token counts that Claude Code reports.
            putJsonObject("usage") { put("input_tokens", words(prompt + system).size); put("output_tokens", words(answer).size) }
            put("permission_denials", buildJsonArray {
                denials.forEach { d -> add(buildJsonObject { put("tool_name", d.tool); put("tool_use_id", d.id); put("tool_input", d.input) }) }
            })
            put("uuid", UUID.randomUUID().toString())
        }
        when (format) {
            "json" -> out.println(result)
            "stream-json" -> { events.forEach { e -> out.println(JsonObject(e + ("session_id" to JsonPrimitive(session)))) }; out.println(result) }
            else -> out.println(if (outOfTurns) "Error: Reached max turns ($maxTurns)" else answer)
        }
        out.flush()
        return if (outOfTurns) 1 else 0
    }

    private fun fail(err: PrintStream, message: String): Int {
        err.println(message)
        err.flush()
        return 1
    }

    /** Tool rules from `--allowedTools`-style values: comma- or space-separated, parentheses kept whole. */
    private fun rules(values: List<String>): List<String> = values.flatMap { v ->
        val out = mutableListOf<String>()
        var depth = 0
        val cur = StringBuilder()
        for (c in v) {
            when {
                c == '(' -> { depth++; cur.append(c) }
                c == ')' -> { depth--; cur.append(c) }
                (c == ',' || c == ' ') && depth == 0 -> { if (cur.isNotBlank()) out += cur.toString().trim(); cur.clear() }
                else -> cur.append(c)
            }
        }
        if (cur.isNotBlank()) out += cur.toString().trim()
        out
    }

    /** Whether [rule] ("Read", "Bash", "Bash(git add:*)", "Bash(pwd)") covers [tool] with [command]. */
    private fun matches(rule: String, tool: String, command: String?): Boolean {
        if (rule == tool) return true
        val m = Regex("^(\\w+)\\((.*)\\)$").find(rule) ?: return false
        if (m.groupValues[1] != tool || command == null) return false
        val pattern = m.groupValues[2]
        return if (pattern.endsWith(":*")) pattern.removeSuffix(":*").let { command == it || command.startsWith("$it ") }
        else command == pattern
    }

    /** Up to three words the prompt is about, most frequent first. */
    private fun keywords(prompt: String): List<String> =
        words(prompt).filter { it !in VERBS && !it.all(Char::isDigit) }.groupingBy { it }.eachCount()
            .entries.sortedByDescending { it.value }.take(3).map { it.key }

    private val VERBS = setOf(
        "add", "make", "write", "create", "fix", "change", "update", "please", "file", "files", "code", "project", "brief",
        "run", "test", "tests", "implement", "edit", "owner", "plan", "session", "claude", "agreed", "conversation", "act",
        "adds", "want", "need", "look", "tell", "think", "over", "new", "now", "ask", "asked", "question",
    )

    /** "path:line: text" for lines of text files under [dir] that mention [word], at most five. */
    private fun grep(dir: File, word: String): List<String> {
        val hits = mutableListOf<String>()
        dir.walkTopDown().onEnter { it == dir || !it.name.startsWith(".") && it.name !in setOf("node_modules", "target", "build") }
            .filter { it.isFile && !it.name.startsWith(".") && it.length() < 1_000_000 }.take(3000)
            .forEach { f ->
                if (hits.size >= 5) return@forEach
                val bytes = runCatching { f.readBytes() }.getOrNull() ?: return@forEach
                if (bytes.take(4096).any { it == 0.toByte() }) return@forEach
                bytes.toString(Charsets.UTF_8).lines().forEachIndexed { n, l ->
                    if (hits.size < 5 && l.contains(word, ignoreCase = true)) hits += "${f.relativeTo(dir).path}:${n + 1}: ${l.trim().take(100)}"
                }
            }
        return hits
    }

    /** Runs [command] (split like a shell would, without one) in [dir] for at most two minutes. */
    private fun execute(dir: File, command: String): Pair<String, Boolean> = runCatching {
        val argv = Regex("\"([^\"]*)\"|'([^']*)'|(\\S+)").findAll(command).map { m -> m.groupValues.drop(1).first { it.isNotEmpty() } }.toList()
        val p = ProcessBuilder(argv).directory(dir).redirectErrorStream(true).redirectInput(ProcessBuilder.Redirect.from(File("/dev/null"))).start()
        val text = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(2, TimeUnit.MINUTES)) { p.destroyForcibly(); return "Timed out after 2 minutes" to true }
        (text.takeLast(2000).ifBlank { "(no output)" } + if (p.exitValue() != 0) "\nExit code ${p.exitValue()}" else "") to (p.exitValue() != 0)
    }.getOrElse { "${command.substringBefore(' ')}: ${it.message}" to true }

    /** Which file to write: a path the prompt names, else one named from the prompt, in the outputs folder the
     *  system prompt names when it does. */
    private fun target(prompt: String, plain: String, system: String): String {
        val ext = "md|txt|kt|kts|java|py|js|ts|json|ya?ml|toml|sh|go|rs|swift|html|css|csv|xml|gradle|c|h|cpp|rb|sql"
        Regex("`([\\w./-]+\\.[A-Za-z0-9]{1,8})`|(?<![\\w./~-])((?:[\\w-]+/)*[\\w.-]+\\.(?:$ext))\\b").find(prompt)
            ?.let { m -> (m.groupValues[1].ifEmpty { m.groupValues[2] }).takeIf { !it.startsWith("/") && ".." !in it }?.let { return it } }
        val slug = words(plain).filter { it !in VERBS }.take(5).joinToString("-").replace(Regex("[^a-z0-9-]"), "").ifEmpty { "notes" }
        val folder = Regex("files under ([\\w./-]+?)/? in this worktree").find(system)?.groupValues?.get(1)
        return listOfNotNull(folder, "$slug.md").joinToString("/")
    }

    /** git in [dir]; its output, or null when it fails. Commits get a stand-in author when none is configured. */
    private fun git(dir: File, vararg a: String): String? = runCatching {
        val pb = ProcessBuilder(listOf("git", "-C", dir.path) + a).redirectErrorStream(true)
        val env = pb.environment()
        if (env["GIT_AUTHOR_EMAIL"] == null && runCatching {
                ProcessBuilder("git", "-C", dir.path, "config", "user.email").start().let { it.inputStream.readBytes().isEmpty() }
            }.getOrDefault(true)) {
            env += mapOf("GIT_AUTHOR_NAME" to "Claude (stand-in)", "GIT_AUTHOR_EMAIL" to "claude@standin.invalid",
                "GIT_COMMITTER_NAME" to "Claude (stand-in)", "GIT_COMMITTER_EMAIL" to "claude@standin.invalid")
        }
        val p = pb.start()
        val out = p.inputStream.bufferedReader().readText()
        out.takeIf { p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 }
    }.getOrNull()

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.content
}
