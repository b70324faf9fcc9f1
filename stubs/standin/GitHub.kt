// Stands in for GitHub (https://docs.github.com/rest): a small working replacement of the REST endpoints svayad's
// handoffs and queue call (issues with labels, comments, draft pulls, branch refs), keeping its issues, comments and
// pulls in memory, plus git's smart HTTP for `git push`/`git clone` (through `git http-backend`) into bare
// repositories under --dir, which are the refs the pulls and DELETE …/git/refs see. Every owner/repo exists.
// Started as `java -cp target/svayad.jar standin.GitHubKt [--port 7788] [--bind 127.0.0.1] [--dir DIR] [--token T]`;
// svayad is pointed at it with DORVAVIO_GITHUB_API=http://127.0.0.1:7788 DORVAVIO_GITHUB_GIT=http://127.0.0.1:7788
// and any DORVAVIO_GITHUB_TOKEN (T when --token is given).
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.BufferedInputStream
import java.io.File
import java.nio.file.Files
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun main(args: Array<String>) {
    GitHub.serve(args)
}

object GitHub {
    private lateinit var root: File
    private var token: String? = null

    /** Serves on `--port` (default 7788); bare repositories live under `--dir` (default a new temporary folder). */
    fun serve(args: Array<String>): HttpServer {
        root = option(args, "dir")?.let(::File)?.apply { mkdirs() } ?: Files.createTempDirectory("standin-github").toFile()
        token = option(args, "token")
        return listen(args, 7788, "github", ::route)
    }

    private class Comment(val id: Long, val body: String, val at: String)
    private class Pull(val head: String, var base: String, val draft: Boolean, val sha: String)
    private class Issue(
        val number: Int, var title: String, var body: String?, var labels: List<String>, val at: String,
        var state: String = "open", var reason: String? = null, var updated: String = at, var closed: String? = null,
        val comments: MutableList<Comment> = mutableListOf(), val pull: Pull? = null,
    )
    private class Repo(val owner: String, val name: String) {
        val issues = mutableListOf<Issue>()
        var next = 1
    }

    private val repos = ConcurrentHashMap<String, Repo>()
    private var commentIds = 1L
    private val NAME = Regex("[A-Za-z0-9._-]+")
    private val GIT = Regex("^/([A-Za-z0-9._-]+)/([A-Za-z0-9._-]+?)(?:\\.git)?/(info/refs|git-upload-pack|git-receive-pack|HEAD|objects/.+)$")

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        GIT.find(path)?.let { m -> return git(ex, m.groupValues[1], m.groupValues[2], m.groupValues[3]) }
        if (!path.startsWith("/repos/")) return notFound(ex)
        val auth = ex.requestHeaders.getFirst("Authorization")?.substringAfter(' ', "")?.trim().orEmpty()
        // Every /repos/ call needs an Authorization header here, even a read, while GitHub answers
        // reads of public repositories without one.
        if (auth.isEmpty()) return message(ex, 401, "Requires authentication")
        // Without --token any credential passes, whereas GitHub answers 401 Bad credentials for a
        // token it does not know.
        if (token != null && auth != token) return message(ex, 401, "Bad credentials")
        val seg = path.removePrefix("/repos/").trimEnd('/').split('/')
        if (seg.size < 2 || !NAME.matches(seg[0]) || !NAME.matches(seg[1])) return notFound(ex)
        // Any well-formed owner and name is created on first use, where GitHub answers 404 for a
        // repository that does not exist.
        val repo = repos.computeIfAbsent("${seg[0]}/${seg[1]}".lowercase()) { Repo(seg[0], seg[1]).also { bare(it) } }
        val rest = seg.drop(2)
        val m = ex.requestMethod
        synchronized(repo) {
            when {
                rest.isEmpty() && m == "GET" -> ex.json(200, repoJson(ex, repo))
                rest == listOf("issues") && m == "GET" -> list(ex, repo)
                rest == listOf("issues") && m == "POST" -> createIssue(ex, repo)
                rest.size == 2 && rest[0] == "issues" && m == "GET" -> issue(repo, rest[1])?.let { ex.json(200, issueJson(ex, repo, it)) } ?: notFound(ex)
                rest.size == 2 && rest[0] == "issues" && m == "PATCH" -> issue(repo, rest[1])?.let { patch(ex, repo, it, pulls = false) } ?: notFound(ex)
                rest.size == 3 && rest[0] == "issues" && rest[2] == "comments" && m == "POST" -> issue(repo, rest[1])?.let { comment(ex, repo, it) } ?: notFound(ex)
                rest == listOf("pulls") && m == "POST" -> createPull(ex, repo)
                rest.size == 2 && rest[0] == "pulls" && m == "GET" -> issue(repo, rest[1])?.takeIf { it.pull != null }?.let { ex.json(200, pullJson(ex, repo, it)) } ?: notFound(ex)
                rest.size == 2 && rest[0] == "pulls" && m == "PATCH" -> issue(repo, rest[1])?.takeIf { it.pull != null }?.let { patch(ex, repo, it, pulls = true) } ?: notFound(ex)
                rest.size >= 4 && rest.take(3) == listOf("git", "refs", "heads") && m == "DELETE" -> deleteBranch(ex, repo, rest.drop(3).joinToString("/"))
                else -> notFound(ex)
            }
        }
    }

    // — REST ————————————————————————————————————————————————————————————————————

    private fun list(ex: HttpExchange, repo: Repo) {
        val p = ex.params()
        val want = p["labels"]?.split(',')?.map { it.trim() }?.filter { it.isNotEmpty() }.orEmpty()
        val state = p["state"] ?: "open"
        val per = (p["per_page"]?.toIntOrNull() ?: 30).coerceIn(1, 100)
        val page = (p["page"]?.toIntOrNull() ?: 1).coerceAtLeast(1)
        val hits = repo.issues.asReversed()
            .filter { state == "all" || it.state == state }
            .filter { i -> want.all { w -> i.labels.any { it.equals(w, ignoreCase = true) } } }
        // No Link header is sent for paging, unlike GitHub, so a caller learns of the last page
        // only from a short or empty one.
        ex.json(200, JsonArray(hits.drop((page - 1) * per).take(per).map { issueJson(ex, repo, it) }))
    }

    private fun createIssue(ex: HttpExchange, repo: Repo) {
        val b = body(ex) ?: return message(ex, 400, "Problems parsing JSON")
        val title = b.str("title")?.takeIf { it.isNotBlank() } ?: return missing(ex, "Issue", "title")
        val issue = Issue(repo.next++, title, b.str("body"), labels(b["labels"]), now())
        repo.issues += issue
        ex.json(201, issueJson(ex, repo, issue))
    }

    private fun createPull(ex: HttpExchange, repo: Repo) {
        val b = body(ex) ?: return message(ex, 400, "Problems parsing JSON")
        val title = b.str("title")?.takeIf { it.isNotBlank() } ?: return missing(ex, "PullRequest", "title")
        // The part before a colon is dropped, so head always names a branch of this repository,
        // while GitHub uses that part to pick a fork.
        val head = b.str("head")?.substringAfter(':') ?: return missing(ex, "PullRequest", "head")
        // The base is taken as given: it need not exist, and a head with no commits beyond it is
        // accepted, both of which GitHub refuses with 422.
        val base = b.str("base") ?: return missing(ex, "PullRequest", "base")
        // The head must be a branch someone pushed here, with no open pull request yet.
        val sha = gitOut(bare(repo), "rev-parse", "--verify", "-q", "refs/heads/$head^{commit}")
            ?: return invalid(ex, "PullRequest", "head")
        if (repo.issues.any { it.pull?.head == head && it.state == "open" })
            return ex.json(422, buildJsonObject {
                put("message", "Validation Failed")
                putJsonArray("errors") { add(buildJsonObject { put("resource", "PullRequest"); put("code", "custom"); put("message", "A pull request already exists for ${repo.owner}:$head.") }) }
            })
        val draft = (b["draft"] as? JsonPrimitive)?.content == "true"
        val pr = Issue(repo.next++, title, b.str("body"), emptyList(), now(), pull = Pull(head, base, draft, sha))
        repo.issues += pr
        ex.json(201, pullJson(ex, repo, pr))
    }

    /** PATCH of an issue or a pull: state (with state_reason for issues), title, body, labels, base. */
    private fun patch(ex: HttpExchange, repo: Repo, i: Issue, pulls: Boolean) {
        val b = body(ex) ?: return message(ex, 400, "Problems parsing JSON")
        b.str("state")?.let { s ->
            if (s != "open" && s != "closed") return invalid(ex, if (pulls) "PullRequest" else "Issue", "state")
            val reason = if (pulls) null else b.str("state_reason")
            if (reason != null && reason !in setOf("completed", "not_planned", "reopened")) return invalid(ex, "Issue", "state_reason")
            if (s != i.state) {
                i.state = s
                i.closed = if (s == "closed") now() else null
                i.reason = if (pulls) null else reason ?: if (s == "closed") "completed" else "reopened"
            } else if (reason != null) i.reason = reason
        }
        b.str("title")?.let { i.title = it }
        if ("body" in b) i.body = b.str("body")
        if ("labels" in b) i.labels = labels(b["labels"])
        if (pulls) b.str("base")?.let { i.pull!!.base = it }
        i.updated = now()
        ex.json(200, if (pulls) pullJson(ex, repo, i) else issueJson(ex, repo, i))
    }

    private fun comment(ex: HttpExchange, repo: Repo, i: Issue) {
        val b = body(ex) ?: return message(ex, 400, "Problems parsing JSON")
        val text = b.str("body")?.takeIf { it.isNotEmpty() } ?: return missing(ex, "IssueComment", "body")
        val c = Comment(commentIds++, text, now())
        i.comments += c
        i.updated = c.at
        ex.json(201, buildJsonObject {
            put("id", c.id)
            put("url", "${base(ex)}/repos/${repo.owner}/${repo.name}/issues/comments/${c.id}")
            put("html_url", "${htmlOf(ex, repo, i)}#issuecomment-${c.id}")
            put("issue_url", "${base(ex)}/repos/${repo.owner}/${repo.name}/issues/${i.number}")
            put("body", c.body)
            putJsonObject("user") { put("login", "standin") }
            put("created_at", c.at)
            put("updated_at", c.at)
        })
    }

    private fun deleteBranch(ex: HttpExchange, repo: Repo, branch: String) {
        val dir = bare(repo)
        if (gitOut(dir, "rev-parse", "--verify", "-q", "refs/heads/$branch") == null) return message(ex, 422, "Reference does not exist")
        gitOut(dir, "update-ref", "-d", "refs/heads/$branch")
        ex.send(204, ByteArray(0), "application/json")
    }

    private fun repoJson(ex: HttpExchange, repo: Repo) = buildJsonObject {
        // The id comes from the object's hash, so it changes between runs, unlike GitHub's fixed
        // repository ids.
        put("id", repo.hashCode().toLong() and 0xffffffL)
        put("name", repo.name)
        put("full_name", "${repo.owner}/${repo.name}")
        putJsonObject("owner") { put("login", repo.owner) }
        put("private", false)
        put("visibility", "public")
        put("html_url", "${base(ex)}/${repo.owner}/${repo.name}")
        put("clone_url", "${base(ex)}/${repo.owner}/${repo.name}.git")
        put("default_branch", gitOut(bare(repo), "symbolic-ref", "--short", "HEAD") ?: "main")
        put("open_issues_count", repo.issues.count { it.state == "open" })
    }

    private fun issueJson(ex: HttpExchange, repo: Repo, i: Issue) = buildJsonObject {
        val api = "${base(ex)}/repos/${repo.owner}/${repo.name}"
        put("url", "$api/issues/${i.number}")
        put("html_url", htmlOf(ex, repo, i))
        put("number", i.number)
        put("title", i.title)
        put("body", i.body)
        put("state", i.state)
        put("state_reason", i.reason)
        putJsonArray("labels") { i.labels.forEach { l -> add(buildJsonObject { put("name", l); put("color", "%06x".format(l.hashCode() and 0xffffff)) }) } }
        // The author is always standin, whatever the token, while GitHub reports the token's user.
        putJsonObject("user") { put("login", "standin") }
        put("comments", i.comments.size)
        put("created_at", i.at)
        put("updated_at", i.updated)
        put("closed_at", i.closed)
        if (i.pull != null) putJsonObject("pull_request") {
            put("url", "$api/pulls/${i.number}")
            put("html_url", htmlOf(ex, repo, i))
            put("merged_at", JsonNull)
        }
    }

    private fun pullJson(ex: HttpExchange, repo: Repo, i: Issue) = buildJsonObject {
        val pull = i.pull!!
        val api = "${base(ex)}/repos/${repo.owner}/${repo.name}"
        put("url", "$api/pulls/${i.number}")
        put("html_url", htmlOf(ex, repo, i))
        put("issue_url", "$api/issues/${i.number}")
        put("number", i.number)
        put("title", i.title)
        put("body", i.body)
        put("state", i.state)
        put("draft", pull.draft)
        // Pulls here are never merged: no merge call is served and merged stays false.
        put("merged", false)
        put("merged_at", JsonNull)
        put("comments", i.comments.size)
        // The head sha is the one read when the pull was made, and later pushes to the branch do
        // not change it, while GitHub follows the branch.
        putJsonObject("head") { put("ref", pull.head); put("sha", pull.sha); put("label", "${repo.owner}:${pull.head}") }
        putJsonObject("base") { put("ref", pull.base); put("label", "${repo.owner}:${pull.base}") }
        putJsonObject("user") { put("login", "standin") }
        put("created_at", i.at)
        put("updated_at", i.updated)
        put("closed_at", i.closed)
    }

    private fun htmlOf(ex: HttpExchange, repo: Repo, i: Issue) =
        "${base(ex)}/${repo.owner}/${repo.name}/${if (i.pull != null) "pull" else "issues"}/${i.number}"

    private fun issue(repo: Repo, n: String): Issue? = n.toIntOrNull()?.let { k -> repo.issues.firstOrNull { it.number == k } }

    private fun labels(e: JsonElement?): List<String> = (e as? JsonArray).orEmpty().mapNotNull {
        (it as? JsonPrimitive)?.content ?: (it as? JsonObject)?.str("name")
    }.distinct()

    private fun body(ex: HttpExchange): JsonObject? = runCatching {
        ex.text().ifBlank { "{}" }.let { Json.parseToJsonElement(it) as? JsonObject }
    }.getOrNull()

    private fun base(ex: HttpExchange) = "http://" + (ex.requestHeaders.getFirst("Host") ?: "${ex.localAddress.hostString}:${ex.localAddress.port}")

    private fun now() = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

    private fun message(ex: HttpExchange, status: Int, text: String) = ex.json(status, buildJsonObject {
        put("message", text)
        put("documentation_url", "https://docs.github.com/rest")
        put("status", status.toString())
    })

    private fun notFound(ex: HttpExchange) = message(ex, 404, "Not Found")

    private fun missing(ex: HttpExchange, resource: String, field: String) = validation(ex, resource, field, "missing_field")
    private fun invalid(ex: HttpExchange, resource: String, field: String) = validation(ex, resource, field, "invalid")

    private fun validation(ex: HttpExchange, resource: String, field: String, code: String) = ex.json(422, buildJsonObject {
        put("message", "Validation Failed")
        put("errors", buildJsonArray { add(buildJsonObject { put("resource", resource); put("field", field); put("code", code) }) })
        put("documentation_url", "https://docs.github.com/rest")
        put("status", "422")
    })

    // — git over HTTP ————————————————————————————————————————————————————————————

    /** The bare repository of [repo] under the root, made on first use with `main` as its default branch. */
    private fun bare(repo: Repo): File = bare(repo.owner, repo.name)

    private fun bare(owner: String, name: String): File {
        val dir = File(root, "${owner.lowercase()}/${name.lowercase()}.git")
        synchronized(this) {
            if (!File(dir, "HEAD").isFile) {
                dir.mkdirs()
                gitOut(dir, "init", "--bare", "-q", "-b", "main") ?: error("git init failed in $dir")
            }
        }
        return dir
    }

    private fun gitOut(gitDir: File, vararg a: String): String? = runCatching {
        val p = ProcessBuilder(listOf("git", "--git-dir", gitDir.path) + a).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText().trim()
        out.takeIf { p.waitFor(60, TimeUnit.SECONDS) && p.exitValue() == 0 }
    }.getOrNull()

    /** git's smart HTTP, served by `git http-backend` as a CGI (pushes allowed; no credentials asked). */
    private fun git(ex: HttpExchange, owner: String, name: String, rest: String) {
        repos.computeIfAbsent("$owner/$name".lowercase()) { Repo(owner, name) }
        bare(owner, name)
        val h = ex.requestHeaders
        val pb = ProcessBuilder("git", "http-backend").redirectError(ProcessBuilder.Redirect.INHERIT)
        pb.environment() += mapOf(
            "GIT_PROJECT_ROOT" to root.path,
            "GIT_HTTP_EXPORT_ALL" to "1",
            "PATH_INFO" to "/${owner.lowercase()}/${name.lowercase()}.git/$rest",
            "REQUEST_METHOD" to ex.requestMethod,
            "QUERY_STRING" to ex.requestURI.rawQuery.orEmpty(),
            "CONTENT_TYPE" to h.getFirst("Content-Type").orEmpty(),
            "REMOTE_USER" to "standin",
            "REMOTE_ADDR" to ex.remoteAddress.address.hostAddress,
        )
        h.getFirst("Content-Length")?.let { pb.environment()["CONTENT_LENGTH"] = it }
        h.getFirst("Content-Encoding")?.let { pb.environment()["HTTP_CONTENT_ENCODING"] = it }
        h.getFirst("Git-Protocol")?.let { pb.environment()["GIT_PROTOCOL"] = it }
        val p = pb.start()
        val feed = Thread { p.outputStream.use { ex.requestBody.copyTo(it) } }.apply { start() }
        val out = BufferedInputStream(p.inputStream)
        var status = 200
        while (true) {
            val line = readLine(out)
            if (line.isEmpty()) break
            val k = line.substringBefore(':').trim()
            val v = line.substringAfter(':').trim()
            if (k.equals("Status", ignoreCase = true)) status = v.substringBefore(' ').toIntOrNull() ?: 200
            else ex.responseHeaders.add(k, v)
        }
        ex.sendResponseHeaders(status, 0)
        out.copyTo(ex.responseBody)
        feed.join(60_000)
        p.waitFor(60, TimeUnit.SECONDS)
    }

    /** One CGI header line, without its line end; empty at the blank line (or the end). */
    private fun readLine(input: BufferedInputStream): String {
        val b = StringBuilder()
        while (true) {
            val c = input.read()
            if (c < 0 || c == '\n'.code) break
            if (c != '\r'.code) b.append(c.toChar())
        }
        return b.toString()
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.content
}
