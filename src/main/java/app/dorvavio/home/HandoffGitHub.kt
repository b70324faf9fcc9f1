package app.dorvavio.home

import java.io.File
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.*
import okhttp3.*
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * GitHub rails for hands-free handoffs. The session commits locally and writes its answer;
 * Dorvavio Home (this host process) pushes the `handoff/` branch and opens the draft PR.
 *
 * Open issues carrying the `handoff` label are the queue ([open]); one can be struck off
 * with [strike].
 *
 * Auth is a single token, read from [token] on every call (by default [keychainToken]).
 * API calls go through OkHttp + kotlinx.serialization; git runs as a subprocess.
 */
class HandoffGitHub(
    private val token: () -> String? = Companion::keychainToken,
    private val api: String = System.getenv("DORVAVIO_GITHUB_API") ?: "https://api.github.com",
    // Where `git clone`/`git push` resolve `<repo>.git`.
    private val gitBase: String = System.getenv("DORVAVIO_GITHUB_GIT") ?: "https://github.com",
    private val note: (String) -> Unit = {},
    // Whole-call timeout in seconds for API calls; zero means none.
    private val callTimeout: Long = 0,
) {
    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS).readTimeout(30, TimeUnit.SECONDS)
        .callTimeout(callTimeout, TimeUnit.SECONDS).build()
    private val json = Json { ignoreUnknownKeys = true }

    /** True when a non-blank token is available. */
    val enabled: Boolean get() = !token().isNullOrBlank()

    /** Open handoffs carrying the `handoff` label. */
    data class Issue(val number: Int, val title: String, val body: String, val url: String)
    fun open(repo: String): List<Issue> =
        call("GET", "/repos/$repo/issues?labels=handoff&state=open&per_page=100").jsonArray
            .map { it.jsonObject }
            // The endpoint returns pull requests too; only issues are work to pick up.
            .filter { "pull_request" !in it }
            .map { Issue(it["number"]!!.jsonPrimitive.content.toInt(), it["title"]!!.jsonPrimitive.content,
                it["body"]?.jsonPrimitive?.contentOrNull.orEmpty(), it["html_url"]!!.jsonPrimitive.content) }

    /** An open handoff whose brief is similar to [brief], if any. */
    fun duplicate(repo: String, brief: String): Issue? =
        open(repo).firstOrNull { similar(briefOf(it.body), brief) }

    /** Opens the handoff issue on the remote and returns its record. */
    data class Record(
        val repo: String, val issue: Int, val issueUrl: String,
        val pr: Int? = null, val prUrl: String? = null,
    )
    fun create(repo: String, brief: String, branch: String, machine: String): Record {
        val issue = call("POST", "/repos/$repo/issues", buildJsonObject {
            put("title", title(brief))
            // The "\n\n---\n" line is where [briefOf] cuts, so [duplicate] compares only the brief
            // and never this footer.
            put("body", "$brief\n\n---\nHanded off to Claude Code on $machine, branch `$branch`. " +
                "Dorvavio Home updates this issue; the session itself never pushes.")
            putJsonArray("labels") { add(JsonPrimitive("handoff")) }
        }).jsonObject
        return Record(repo, issue["number"]!!.jsonPrimitive.content.toInt(),
            issue["html_url"]!!.jsonPrimitive.content)
    }

    /** Push the branch and open a **draft** PR, or — when the branch carries no commits —
     *  answer in the issue thread and close it. Returns the record, with the PR when one
     *  was opened. */
    fun finish(r: Record, worktree: File, branch: String, startedAt: String,
               result: String, resume: String): Record {
        // A failed count reads as 0 and takes the no-commit path. Example: three commits made
        // after startedAt give 3.
        val commits = git(worktree, "rev-list", "--count", "$startedAt..HEAD")?.toIntOrNull() ?: 0
        // A session that could not continue says so by starting its last non-blank line with 🛑.
        val stopped = result.lines().lastOrNull { it.isNotBlank() }?.trim()?.startsWith("🛑") == true
        if (commits == 0) {
            // No commits: the answer goes into the issue thread instead of a PR.
            comment(r, "${result.ifBlank { "(no answer)" }}\n\nNo commits. " +
                "To pick it up at the Mac: `$resume`")
            // A stopped session leaves the issue open, so [open] keeps listing it in the queue.
            if (!stopped) close(r.repo, "issues", r.issue, "completed")
            return r
        }
        // The push comes before the PR request because the PR's head branch has to exist on the
        // remote.
        push(worktree, r.repo, branch)
        // The PR targets the repository's default branch, whatever it is named.
        val base = call("GET", "/repos/${r.repo}").jsonObject["default_branch"]!!.jsonPrimitive.content
        val title = call("GET", "/repos/${r.repo}/issues/${r.issue}").jsonObject["title"]!!.jsonPrimitive.content
        // Always opened as a draft; review is left to a human.
        val out = outputs(worktree, branch, r.repo, pushed = true)
        val pr = call("POST", "/repos/${r.repo}/pulls", buildJsonObject {
            put("title", title); put("head", branch); put("base", base); put("draft", true)
            put("body", "Closes #${r.issue}\n\n$result" +
                (out?.let { "\n\nOutputs: $it" }.orEmpty()) +
                "\n\n---\nDraft from a hands-free handoff: $commits commit(s), review before merging. " +
                "At the Mac: `$resume`")
        }).jsonObject
        // [followUp] checks r.pr: a record kept without it runs [finish] again instead of
        // commenting on the PR.
        val updated = r.copy(pr = pr["number"]!!.jsonPrimitive.content.toInt(), prUrl = pr["html_url"]!!.jsonPrimitive.content)
        comment(r, (if (stopped) "🛑 Needs you" else "✅ Ready for review") + ": ${updated.prUrl}")
        return updated
    }

    /** A follow-up on a handoff whose PR already exists: push what the session added and let
     *  the comment thread carry the answer. */
    fun followUp(r: Record, worktree: File, branch: String, startedAt: String,
                 result: String, resume: String): Record {
        // No PR yet: treat it as the first finish.
        if (r.pr == null) return finish(r, worktree, branch, startedAt, result, resume)
        // This counts against the ref that [push] moves after every push. If the count can't be
        // read, ahead is taken as 1, so a push is still tried and one new commit is reported.
        val ahead = git(worktree, "rev-list", "--count", "origin/$branch..HEAD")?.toIntOrNull() ?: 1
        if (ahead > 0) push(worktree, r.repo, branch)
        // Comment on the pull request's thread; PR comments use the issues endpoint with the PR number.
        comment(r.copy(issue = r.pr), "${result.ifBlank { "(no answer)" }}\n\n" +
            (if (ahead > 0) "$ahead new commit(s) pushed." else "No new commits.") +
            " At the Mac: `$resume`")
        return r
    }

    /** Strike a queued handoff off: a comment says why, the draft PR (if any) and the issue
     *  close, and the remote `handoff/` branch is deleted. Deleting the branch is best-effort. */
    fun strike(r: Record, branch: String, why: String) {
        // The comment is posted first, while the issue is still open.
        comment(r, "Struck off in Dorvavio Home: $why.")
        r.pr?.let { close(r.repo, "pulls", it, null) }
        close(r.repo, "issues", r.issue, "not_planned")
        // The ref delete runs last and its failure is swallowed, so strike never throws after the
        // closes have gone through.
        runCatching { call("DELETE", "/repos/${r.repo}/git/refs/heads/$branch") }
    }

    /** What, if anything, has already happened to this handoff on GitHub: a merged PR or a
     *  closed issue. Answers are cached for five minutes. */
    private val states = ConcurrentHashMap<String, Pair<Long, String?>>()
    fun settled(r: Record): String? {
        // The key holds only repo and issue, so a PR added to the record later shows up once the
        // five-minute entry expires.
        val key = "${r.repo}#${r.issue}"
        (states[key])?.let { (at, v) ->
            if (System.currentTimeMillis() - at < 5 * 60_000L) return v
        }
        val v = runCatching {
            val pr = r.pr?.let { call("GET", "/repos/${r.repo}/pulls/$it").jsonObject }
            val issue = call("GET", "/repos/${r.repo}/issues/${r.issue}").jsonObject
            when {
                // Merged is checked first, so a merged PR is reported as merged even when its
                // issue is closed as well.
                pr?.get("merged")?.jsonPrimitive?.content == "true" ->
                    "merged on GitHub (#${r.pr})"
                issue["state"]?.jsonPrimitive?.content == "closed" ->
                    "closed on GitHub (#${r.issue})"
                else -> null
            }
        }.getOrElse { return null }
        // Only answers that came back are cached; a failed lookup is retried on the next call.
        states[key] = System.currentTimeMillis() to v
        return v
    }

    private fun comment(r: Record, body: String) {
        call("POST", "/repos/${r.repo}/issues/${r.issue}/comments", buildJsonObject { put("body", body) })
    }

    // `kind` is "issues" or "pulls"; both close through the same PATCH shape.
    private fun close(repo: String, kind: String, n: Int, reason: String?) {
        call("PATCH", "/repos/$repo/$kind/$n", buildJsonObject {
            put("state", "closed")
            reason?.let { put("state_reason", it) }
        })
    }

    private fun push(worktree: File, repo: String, branch: String) {
        require(branch.startsWith("handoff/")) { "Dorvavio Home only pushes handoff/ branches" }
        // Pushes HEAD of the worktree, not the local branch name.
        authedGit(listOf("git", "-C", worktree.path, "push",
            "$gitBase/$repo.git", "HEAD:refs/heads/$branch"), 2)
        // The push goes to a URL, not a remote: keep origin/<branch> where it now is, for [followUp]'s count.
        git(worktree, "update-ref", "refs/remotes/origin/$branch", "HEAD")
        note("handoff: pushed $branch to $repo")
    }

    /**
     * git with a per-process credential: the token is passed as an `http.extraheader` through
     * the environment, so it is never written into the clone's config or the remote URL.
     * The token is masked in the returned output.
     */
    private fun authedGit(cmd: List<String>, minutes: Long): String {
        val t = token()
        // stderr is merged so that a failure message carries git's own error text.
        val pb = ProcessBuilder(cmd).redirectErrorStream(true)
        // With no usable credential, git fails instead of waiting on a terminal prompt.
        pb.environment()["GIT_TERMINAL_PROMPT"] = "0"
        // The header goes only with an https gitBase. Its config key is scoped to
        // `http.<gitBase>/.extraheader`, so git sends it only to URLs under gitBase. The value is
        // Basic auth for "x-access-token:<token>".
        if (t != null && gitBase.startsWith("https://")) {
            pb.environment() += mapOf(
                "GIT_CONFIG_COUNT" to "1",
                "GIT_CONFIG_KEY_0" to "http.$gitBase/.extraheader",
                "GIT_CONFIG_VALUE_0" to "AUTHORIZATION: basic " +
                    Base64.getEncoder().encodeToString("x-access-token:$t".toByteArray()),
            )
        }
        val p = pb.start()
        val reading = p.outputReading()
        val done = p.waitFor(minutes, TimeUnit.MINUTES).also { if (!it) p.destroyForcibly() }
        // After a timeout the output is not awaited; only what already finished is used, else "".
        // The token is masked, so neither the error nor the result carries it.
        val out = (if (done) reading.get() else reading.getNow("")).let { if (t != null) it.replace(t, "***") else it }
        // For the `-C <dir>` form the fourth element is the subcommand, e.g. "push".
        check(done && p.exitValue() == 0) {
            "${cmd.drop(3).firstOrNull() ?: "git"} failed: ${out.trim().takeLast(300)}"
        }
        return out
    }

    /** Clone `owner/name` into [dir] with the token's credentials, or, when [dir] is already
     *  a checkout, try a fast-forward pull. A pull that fails is reported and the checkout
     *  is left as found. */
    fun checkout(owner: String, name: String, dir: File): File {
        // [name] must be a single, non-hidden path segment.
        require(name.matches(Regex("^[A-Za-z0-9._-]{1,100}$")) && !name.startsWith(".")) {
            "\"$name\" isn't a repository name."
        }
        // An existing .git means pull; a failed pull is only noted and the checkout is still
        // returned.
        if (File(dir, ".git").exists()) {
            runCatching { authedGit(listOf("git", "-C", dir.path,
                "pull", "--ff-only", "--quiet"), 5) }
                .onFailure { note("handoff: couldn't update $name: ${it.message}") }
        } else {
            // The parent is created so clone can make dir itself.
            dir.parentFile.mkdirs()
            authedGit(listOf("git", "clone", "--quiet",
                "$gitBase/$owner/$name.git", dir.path), 10)
            note("handoff: cloned $owner/$name into $dir")
        }
        return dir
    }

    /** GitHub REST call; the whole response is read into memory. Refuses calls that would
     *  change a repository's settings or visibility. */
    internal fun call(method: String, path: String, body: JsonObject? = null): JsonElement {
        // Only a non-GET on the repository path itself is refused, e.g. PATCH /repos/o/n or DELETE
        // /repos/o/n/. PATCH /repos/o/n/issues/1 passes because deeper paths don't match.
        require(method == "GET" || !path.matches(Regex("^/repos/[^/]+/[^/]+/?$"))) {
            "Dorvavio Home never changes a repository's settings"
        }
        // Any body with a "private" or "visibility" key is refused.
        require(body == null || !Regex("(?i)\"(private|visibility)\"").containsMatchIn(body.toString())) {
            "Dorvavio Home never changes a repository's visibility"
        }
        val t = token() ?: error("no GitHub token")
        // OkHttp refuses POST, PATCH and PUT without a body and GET with one. So bodiless writes
        // send "{}", and GET and DELETE send none.
        val req = Request.Builder().url(api + path)
            .header("Authorization", "Bearer $t")
            .header("Accept", "application/vnd.github+json")
            .header("X-GitHub-Api-Version", "2022-11-28")
            .method(method, body?.let { it.toString().toRequestBody("application/json".toMediaType()) }
                ?: if (method != "GET" && method != "DELETE") "{}".toRequestBody() else null)
            .build()
        return http.newCall(req).execute().use { r ->
            val text = r.body?.string().orEmpty()
            // The error keeps at most 200 characters of GitHub's answer.
            check(r.isSuccessful) { "GitHub $method $path answered ${r.code}: ${text.take(200)}" }
            // An empty success body, such as a 204 from DELETE, becomes an empty object, so
            // callers always get JSON.
            if (text.isBlank()) JsonObject(emptyMap()) else json.parseToJsonElement(text)
        }
    }

    companion object {
        /** Keychain service name of the generic-password item holding the token. */
        const val KEYCHAIN_SERVICE = "dorvavio-home-github"

        /**
         * The token from the file named by `DORVAVIO_GITHUB_TOKEN_FILE`, else from
         * `DORVAVIO_GITHUB_TOKEN`, else from the macOS Keychain item [KEYCHAIN_SERVICE].
         * Blank values are skipped; null when none answers.
         */
        fun keychainToken(): String? {
            System.getenv("DORVAVIO_GITHUB_TOKEN_FILE")
                ?.let { runCatching { File(it).readText().trim() }.getOrNull() }
                ?.takeIf { it.isNotBlank() }?.let { return it }
            System.getenv("DORVAVIO_GITHUB_TOKEN")?.takeIf { it.isNotBlank() }?.let { return it }
            // `security -w` prints the password. stderr is discarded and the wait bounded,
            // so an unanswered Keychain prompt can't hang the caller.
            return runCatching {
                ProcessBuilder("security", "find-generic-password", "-s", KEYCHAIN_SERVICE, "-w")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start()
                    .let { p ->
                        val out = p.outputReading().thenApply(String::trim)
                        if (p.waitFor(5, TimeUnit.SECONDS) && p.exitValue() == 0 && out.get().isNotEmpty()) out.get() else null
                    }
            }.getOrNull()
        }

        /** `owner/repo` of the checkout's `origin` remote, when it is on github.com. */
        fun repoOf(checkout: File): String? =
            git(checkout, "remote", "get-url", "origin")?.let(::repoOfUrl)

        internal fun repoOfUrl(url: String): String? =
            // HTTPS or SSH github.com URLs end in `owner/repo`, optionally `.git` and a slash.
            Regex("github\\.com[:/]+([\\w.-]+/[\\w.-]+?)(?:\\.git)?/?$")
                .find(url.trim())?.groupValues?.get(1)

        /** An issue's title: the brief's first non-blank line without heading or list marks,
         *  cut to 80 characters. */
        internal fun title(brief: String) = brief.lines()
            .map { it.trim().trimStart('#', ' ', '*') }.firstOrNull { it.isNotBlank() }
            .orEmpty().let { if (it.length > 80) it.take(79) + "…" else it }.ifEmpty { "Handoff" }

        internal fun briefOf(body: String) = body.substringBefore("\n---\n")

        // Jaccard similarity of the words of three or more letters or digits.
        internal fun similar(a: String, b: String): Boolean {
            fun words(s: String) =
                Regex("[\\p{L}\\p{N}]{3,}").findAll(s.lowercase()).map { it.value }.toSet()
            val x = words(a); val y = words(b)
            // Empty word sets never count as similar, so a brief made only of one- and two-letter
            // words matches nothing.
            if (x.isEmpty() || y.isEmpty()) return false
            // Example: {fix, login, page, bug} against {fix, login, page} gives 3/4 = 0.75, which
            // is similar. {fix, login, page} against {fix, login, button} gives 2/4 = 0.5, which
            // is not.
            return x.intersect(y).size.toDouble() / x.union(y).size >= 0.6
        }

        // Where this branch's deliverables live in the tree.
        fun outputsDir(branch: String): String = "reports/" + branch.substringAfterLast('/')

        // Number of files committed under the branch's outputs directory.
        internal fun outputFiles(worktree: File, branch: String): Int =
            if (branch.isBlank()) 0
            else git(worktree, "ls-tree", "-r", "--name-only", "HEAD",
                "--", "${outputsDir(branch)}/")
                ?.lines()?.count { it.isNotBlank() } ?: 0

        // A GitHub link to the outputs when the branch was pushed, else their path in the
        // worktree; null when there are none.
        fun outputs(worktree: File, branch: String, repo: String?, pushed: Boolean): String? {
            // Zero files give null, so callers leave the Outputs line out.
            val files = outputFiles(worktree, branch).takeIf { it > 0 } ?: return null
            val n = if (files == 1) "1 file" else "$files files"
            // Example: branch "handoff/x-1" links to tree/handoff/x-1/reports/x-1. Without a repo,
            // or before a push, it gives the worktree path instead.
            return if (repo != null && pushed) "https://github.com/$repo/tree/$branch/${outputsDir(branch)} ($n)"
            else "${outputsDir(branch)}/ in the worktree ($n, not on GitHub yet)"
        }

        /**
         * Null on a nonzero exit, a 30-second timeout or a failure to start. Output is read to the
         * end before the wait, and it comes back trimmed.
         */
        internal fun git(dir: File, vararg a: String): String? = runCatching {
            ProcessBuilder(listOf("git", "-C", dir.path) + a).redirectErrorStream(true).start()
                .let { p -> p.inputStream.bufferedReader().readText().trim()
                    .takeIf { p.waitFor(30, TimeUnit.SECONDS) && p.exitValue() == 0 } }
        }.getOrNull()

        /**
         * pr and prUrl are omitted while null; [load] reads them back as null.
         */
        fun save(f: File, r: Record) = f.writeText(buildJsonObject {
            put("repo", r.repo); put("issue", r.issue); put("issueUrl", r.issueUrl)
            r.pr?.let { put("pr", it) }; r.prUrl?.let { put("prUrl", it) }
        }.toString())

        /**
         * Null when the file is missing, malformed or lacks repo, issue or issueUrl.
         */
        fun load(f: File): Record? = runCatching {
            val o = Json.parseToJsonElement(f.readText()).jsonObject
            Record(o["repo"]!!.jsonPrimitive.content, o["issue"]!!.jsonPrimitive.content.toInt(),
                o["issueUrl"]!!.jsonPrimitive.content,
                o["pr"]?.jsonPrimitive?.content?.toInt(), o["prUrl"]?.jsonPrimitive?.content)
        }.getOrNull()
    }
}
