/*
 * Runs a small HTTP server that lets a remote client sign in with OAuth and then call the owner's
 * tools over MCP. Traffic arrives at one handler and is routed by path. A client first reads the
 * metadata documents, then registers at /register and opens /authorize, where a six-digit PIN sent
 * to the owner must be typed in. After that it trades the one-time code for tokens at /token and
 * sends JSON-RPC to /mcp with a bearer token. Registered clients and hashed tokens persist in one
 * JSON file, rewritten through `update`. In-progress sign-ins, codes, approvals and rate-limit
 * times live only in memory and are lost on restart.
 */
package app.dorvavio.home

import app.dorvavio.protocol.Hex
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.Executors
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Dorvavio Home as an MCP connector for Claude.
 *
 * Claude's connectors sign in with OAuth: a client registers itself, opens the
 * sign-in page, and gets a token. The page asks for a six-digit code that
 * Chief sends to the owner's Chief of Staff, so nothing connects unless the
 * owner enters it.
 *
 * The tools Claude can call:
 *
 * - `ask_chief` answers questions about a repo, read-only.
 * - `handoff_to_home` starts Claude Code in a fresh worktree; it commits on a
 *   branch and never pushes.
 * - `home_status` reports the computers, their recipes and the sessions,
 *   read-only.
 * - `ask_home` runs one of the owner's recipes.
 * - `reply_to_session` passes a message on to a Claude Code session, the thing
 *   /reply does in Chief of Staff.
 *
 * The sign-in page refuses after three wrong codes, allows five sign-ins an
 * hour, and a sign-in expires after ten minutes. Tokens are stored only as
 * hashes.
 */
class Connector(
    private val config: HomeConfig,
    /** Status chatter: progress, refusals, failures. */
    internal val note: (String) -> Unit,
    /** Sends a message to the owner's Chief of Staff. */
    private val tellOwner: suspend (String) -> Unit,
    /** The developer handoff itself. */
    internal val handoff: suspend (project: String, brief: String, computer: String) -> String,
    /** What the machines, handoffs and sessions are doing. */
    internal val status: suspend () -> String,
    /** Runs one of the owner's recipes (a command like /backup, /inventory or /update) and returns its answer. */
    internal val ask: suspend (command: String) -> String = NoRecipes(),
    /**
     * A message for a Claude Code session the staff is running: a handoff that
     * stopped to ask something, a brainstorm, a plain session left open at the
     * desk. /reply, from Claude.
     */
    internal val reply: suspend (session: String, message: String, computer: String) -> String = NoReplies(),
    /**
     * A repo question answered by Claude Code on a machine that has it,
     * read-only: what the latest benchmark shows, is that branch merged, how
     * does it work. It answers questions, it takes no orders.
     */
    internal val askChief: suspend (question: String, project: String) -> String = NoQuestions(),
) {
    /**
     * Fixed limits and the tool catalogue, shared by the instance and by the static helpers that
     * read the store without a running server.
     */
    companion object {
        const val PORT = 7470
        /**
         * Access tokens last 30 days: `issue` computes 30 * 24 * 3,600,000 ms = 2,592,000,000 ms.
         * That exceeds Int.MAX_VALUE, which is why the last factor there is a Long.
         */
        const val ACCESS_DAYS = 30
        /**
         * Counted over a rolling hour in `authorize`; the sixth start inside any 60 minutes is
         * refused with 429.
         */
        const val SIGN_INS_PER_HOUR = 5

        /** The hosts, and their subdomains, whose https callbacks are accepted at registration. */
        val APPS = setOf("claude.ai", "claude.com", "chatgpt.com", "openai.com")

        /**
         * Served as-is by tools/list and read by `toolLines`. Each entry carries name, title,
         * description and a JSON Schema for its arguments; the descriptions are the only guidance
         * the calling model gets.
         */
        val TOOLS = buildJsonArray {
            add(buildJsonObject {
                put("name", "ask_chief")
                put("title", "Ask Chief about your projects")
                put(
                    "description",
                    "Ask any question about the user's projects and get a concise answer with sources: what a " +
                        "benchmark or report in the repo shows, whether a PR or branch is merged, how a feature " +
                        "works, what changed recently, what a config says. Chief starts a short-lived, read-only " +
                        "Claude Code session on the staff machine that has the repo; it reads files, git history " +
                        "and diffs and the project's read-only data tools, and cites file paths, commits or links. " +
                        "Prefer this over guessing, and over asking the user to look. It never changes anything: " +
                        "for edits, fixes, commits or anything that acts, use handoff_to_home (it says so if " +
                        "asked). Answers take from a few seconds to about a minute and a half; a longer one comes " +
                        "back as what it has so far and asks you to call again with the same question, which picks " +
                        "up the same session.",
                )
                // Arguments are described as a JSON Schema object; argument values are later read
                // as plain strings by `callArg`.
                putJsonObject("inputSchema") {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("question") {
                            put("type", "string")
                            put(
                                "description",
                                "The question, self-contained, in the user's terms, e.g. \"What did the latest " +
                                    "benchmark in docs/benchmarks show?\"",
                            )
                        }
                        putJsonObject("project") {
                            put("type", "string")
                            put(
                                "description",
                                "The project (repo) it is about, e.g. myapp or website; a spoken name the user set " +
                                    "up works too. Give it whenever you know it, so the right machine and repo are " +
                                    "used.",
                            )
                        }
                    }
                    // Only the question is required; a missing project reaches the tool as an
                    // empty string.
                    putJsonArray("required") { add(JsonPrimitive("question")) }
                }
                // Marks the tool as not changing anything, so a client may call it with less
                // confirmation.
                putJsonObject("annotations") { put("readOnlyHint", true) }
            })
            add(buildJsonObject {
                put("name", "handoff_to_home")
                put("title", "Hand off to Dorvavio Home")
                put(
                    "description",
                    "Hand a brainstormed piece of developer work to the user's Dorvavio Home, which starts Claude " +
                        "Code on their computer in a fresh git worktree of the project. That session may edit " +
                        "files, run the project's tests and builds, and commit on its new branch; it never pushes " +
                        "or publishes. Use when the user says to hand this off, send it home, or start it at home. " +
                        "Write the brief so a developer who wasn't in this conversation can act on it: the goal, " +
                        "the decisions made, constraints, and what done looks like. The answer says which machine " +
                        "took it and why.",
                )
                // Same schema shape as ask_chief, with three string arguments.
                putJsonObject("inputSchema") {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("project") {
                            put("type", "string")
                            put(
                                "description",
                                "The project name, e.g. myapp or website. Only projects the user allowed on their " +
                                    "computer work.",
                            )
                        }
                        putJsonObject("brief") {
                            put("type", "string")
                            put("description", "The complete, self-contained handoff brief in Markdown.")
                        }
                        putJsonObject("computer") {
                            put("type", "string")
                            put(
                                "description",
                                "The staff machine to run it on, e.g. gpu-box or the Mac, only when the user names " +
                                    "one. It runs there or fails with the reason (asleep, or the machine lacks the " +
                                    "repo or what the project needs); never on another machine. Leave out to let " +
                                    "Dorvavio Home choose: the project's own machine, else one with what the project " +
                                    "needs (e.g. the GPU machine for a GPU project) and the repo.",
                            )
                        }
                    }
                    // Project and brief must be given; computer is optional and arrives empty when
                    // left out.
                    putJsonArray("required") {
                        add(JsonPrimitive("project")); add(JsonPrimitive("brief"))
                    }
                }
            })
            add(buildJsonObject {
                put("name", "home_status")
                put("title", "Home status")
                put(
                    "description",
                    "The user's Dorvavio Home: which computer is the Home (where Chief runs), which helper " +
                        "computers are online or asleep, the recipes each offers (e.g. /backup for backups), and " +
                        "what the Claude Code sessions are doing. Read-only. Check it before telling the user a " +
                        "computer is missing or down.",
                )
                putJsonObject("inputSchema") {
                    put("type", "object")
                    // No arguments, but an empty object schema is still declared so the tool has a
                    // valid inputSchema.
                    putJsonObject("properties") {}
                }
                putJsonObject("annotations") { put("readOnlyHint", true) }
            })
            add(buildJsonObject {
                put("name", "ask_home")
                put("title", "Ask Dorvavio Home")
                put(
                    "description",
                    "Run one of the user's Dorvavio Home recipes, the jobs their own computers do for them, and " +
                        "get its answer: e.g. /machine for how a computer is doing. /inventory (always there) " +
                        "gives the full inventory: each computer's hardware, installed tools, capabilities, " +
                        "recipes and checked-out repos; /inventory json gives it as JSON. /update (always there) " +
                        "has every computer pull main, build and restart itself, and /update check says which " +
                        "build each runs; only when the user asks to update Dorvavio Home. home_status lists the " +
                        "recipes and which computer has each. A recipe on a computer that is asleep can't run " +
                        "until it wakes; say so plainly.",
                )
                putJsonObject("inputSchema") {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("command") {
                            put("type", "string")
                            put(
                                "description",
                                "The recipe's command as listed in home_status, e.g. /backup, optionally " +
                                    "followed by a computer name, e.g. /machine mbp.",
                            )
                        }
                    }
                    // The whole command line, recipe plus optional computer name, travels as this
                    // one string.
                    putJsonArray("required") { add(JsonPrimitive("command")) }
                }
                putJsonObject("annotations") { put("readOnlyHint", true) }
            })
            add(buildJsonObject {
                put("name", "reply_to_session")
                put("title", "Reply to a Claude Code session")
                put(
                    "description",
                    "Pass the user's answer on to one of their Claude Code sessions: a handoff that stopped " +
                        "to ask something (🛑, \"needs your answer\"), a brainstorm, or a session open at their " +
                        "desk. Same as /reply in Chief of Staff. A handoff carries on in its own worktree with " +
                        "the handoff's limits (edit, test, commit; never push); any other session only reads. " +
                        "Call home_status first to see the sessions and their numbers. The session's answer is " +
                        "not returned here: it arrives in the user's Chief of Staff garden on their phone, and " +
                        "home_status shows it afterwards. Send the user's own words; don't answer for them.",
                )
                putJsonObject("inputSchema") {
                    put("type", "object")
                    putJsonObject("properties") {
                        putJsonObject("session") {
                            put("type", "string")
                            put(
                                "description",
                                "Which session, as home_status lists it: its number (e.g. 2), its name, a handoff " +
                                    "ID (e.g. myapp-20261111-1206) or the start of its session ID. Leave out for the " +
                                    "session that answered last.",
                            )
                        }
                        putJsonObject("message") {
                            put("type", "string")
                            put("description", "What to tell the session, in the user's words.")
                        }
                        putJsonObject("computer") {
                            put("type", "string")
                            put(
                                "description",
                                "The staff machine the session is on, e.g. home-server or the Mac, when home_status " +
                                    "shows sessions on more than one. Optional.",
                            )
                        }
                    }
                    // Only the message is required; an empty session or computer string means "let
                    // the receiver choose".
                    putJsonArray("required") { add(JsonPrimitive("message")) }
                }
            })
        }

        /**
         * One path for the store, used by the companion helpers and by each instance.
         */
        fun storeFile(config: HomeConfig): File = File(config.dir, "connector.json")

        /** The names of the registered clients that still hold a sign-in. Never their keys. */
        fun connectedApps(config: HomeConfig): List<String> = runCatching {
            // Uses its own lenient Json. A missing, unreadable or malformed file makes the whole
            // call fall through to an empty list.
            val store = Json { ignoreUnknownKeys = true }
                .decodeFromString(Store.serializer(), storeFile(config).readText())
            // A client counts as connected if it holds any refresh token, since those carry no
            // expiry, or an access token whose expiry is still ahead.
            val live = store.refresh.values.toSet() +
                store.access.values.filter { it.until > System.currentTimeMillis() }.map { it.clientId }
            // Ids with no registered client are dropped, and two clients with the same name appear
            // once.
            live.mapNotNull { store.clients[it]?.name }.distinct()
        }.getOrDefault(emptyList())

        /** Forgets every client and every token; true if there was a store to delete. */
        fun reset(config: HomeConfig): Boolean {
            val file = storeFile(config)
            // A missing file returns false without trying to delete it; otherwise the result is
            // whether the delete succeeded.
            return file.isFile && file.delete()
        }

        /** One "name: title" line per tool. */
        fun toolLines(): List<String> = TOOLS.map { it.jsonObject }.map { tool ->
            "${tool["name"]!!.jsonPrimitive.content}: ${tool["title"]?.jsonPrimitive?.content ?: ""}"
        }

        /** A tool call's argument as text; empty when it is missing. */
        internal fun callArg(args: JsonObject, k: String): String = args[k]?.jsonPrimitive?.content ?: ""
    }

    /** A client that registered itself. */
    @Serializable
    data class Client(val redirects: List<String>, val name: String)

    /** An access token's client and expiry. */
    @Serializable
    data class Access(val clientId: String, val until: Long)

    /**
     * Everything kept on disk: the registered clients, and the access and
     * refresh tokens keyed by their hashes.
     */
    @Serializable
    data class Store(
        val clients: Map<String, Client> = emptyMap(),
        val access: Map<String, Access> = emptyMap(),
        val refresh: Map<String, String> = emptyMap(),
    )

    /**
     * A sign-in between showing the PIN page and the PIN being entered. It is keyed by a random
     * request id, expires ten minutes after creation, and `tries` counts wrong PINs up to three.
     */
    private data class Pending(
        val clientId: String,
        val redirect: String,
        val state: String?,
        val challenge: String,
        val pin: String,
        val until: Long,
        var tries: Int = 0,
    )

    /**
     * What an authorization code stands for once the PIN was right. It lives five minutes and is
     * removed when first presented at /token.
     */
    private data class Grant(
        val clientId: String,
        val redirect: String,
        val challenge: String,
        val until: Long,
    )

    /**
     * Ignores unknown keys when reading, and with encodeDefaults writes empty maps too, so the
     * store always has all three sections.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    /**
     * Source for every id, PIN and token this class creates.
     */
    private val random = SecureRandom()
    private val file = storeFile(config)

    /**
     * Null until `start` succeeds, so `stop` is a no-op before that.
     */
    private var server: HttpServer? = null
    /**
     * Request id → in-progress sign-in; expired entries are swept when a new sign-in starts.
     */
    private val pending = ConcurrentHashMap<String, Pending>()
    /**
     * Authorization code → grant; entries leave only by redemption, whether it succeeds or fails.
     */
    private val grants = ConcurrentHashMap<String, Grant>()
    /**
     * Request id → approval time, kept one hour so a resubmitted PIN form shows "Already
     * connected" instead of "Expired".
     */
    private val approved = ConcurrentHashMap<String, Long>()
    /**
     * Start times of sign-ins, oldest first, pruned to the last hour before each check.
     */
    private val started = ConcurrentLinkedDeque<Long>()

    /**
     * Binds to loopback by default, so only this machine reaches it unless another address is
     * passed. The public address is whatever config.connectorUrl says.
     */
    fun start(port: Int = PORT, at: InetAddress = InetAddress.getLoopbackAddress()) {
        try {
            // Backlog of 16 pending connections.
            val s = HttpServer.create(InetSocketAddress(at, port), 16)
            // A single root context takes every path; `handle` does the routing.
            s.createContext("/") { ex ->
                try {
                    handle(ex)
                } catch (e: Throwable) {
                    // Any failure is noted and answered with 500. That answer is itself guarded
                    // because headers may already have gone out, in which case sending again
                    // throws.
                    note("connector: ${e.message}")
                    runCatching { text(ex, 500, "error") }
                }
            }
            // Eight daemon threads, so the server never keeps the process alive.
            s.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "dorvavio-connector").apply { isDaemon = true } }
            // The server is recorded only after it has started, so a failed start leaves `server`
            // null.
            s.start()
            server = s
            // Reports the bound port from the socket, so passing port 0 logs the port actually
            // chosen.
            note("connector: on ${at.hostAddress}:${s.address.port} (public as ${config.connectorUrl ?: "nothing yet: svayad set connector URL"})")
        } catch (e: Throwable) {
            // A failure to bind is reported, not thrown, and the caller carries on without a
            // connector.
            note("connector: couldn't start: ${e.message}")
        }
    }

    /**
     * Stops at once without waiting for running exchanges.
     */
    fun stop() = server?.stop(0)

    /**
     * The configured public URL wins, with any trailing slash trimmed so appended paths like /mcp
     * don't get a double slash. Without one, the request's Host header is used under https.
     */
    private fun base(ex: HttpExchange): String = config.connectorUrl?.trimEnd('/')
        ?: "https://" + (ex.requestHeaders.getFirst("Host") ?: "localhost")

    // --- routing --------------------------------------------------------------

    private fun handle(ex: HttpExchange) {
        // Only the path is routed; query strings are read later by the handlers that need them.
        val path = ex.requestURI.path
        when {
            // Protected-resource metadata, also under a path suffix, naming /mcp as the resource
            // and this same base as its authorization server.
            path == "/.well-known/oauth-protected-resource" ||
                path.startsWith("/.well-known/oauth-protected-resource/") ->
                return send(
                    ex,
                    200,
                    buildJsonObject {
                        put("resource", "${base(ex)}/mcp")
                        putJsonArray("authorization_servers") { add(JsonPrimitive(base(ex))) }
                    },
                )

            // Authorization-server metadata: code flow plus refresh only, PKCE with S256 only, and
            // public clients that send no secret.
            path == "/.well-known/oauth-authorization-server" ->
                return send(
                    ex,
                    200,
                    buildJsonObject {
                        val b = base(ex)
                        put("issuer", b)
                        put("authorization_endpoint", "$b/authorize")
                        put("token_endpoint", "$b/token")
                        put("registration_endpoint", "$b/register")
                        putJsonArray("response_types_supported") { add(JsonPrimitive("code")) }
                        putJsonArray("grant_types_supported") {
                            add(JsonPrimitive("authorization_code")); add(JsonPrimitive("refresh_token"))
                        }
                        putJsonArray("code_challenge_methods_supported") { add(JsonPrimitive("S256")) }
                        putJsonArray("token_endpoint_auth_methods_supported") { add(JsonPrimitive("none")) }
                    },
                )

            // Each OAuth endpoint answers one method; for example, GET /token falls through to
            // 404.
            path == "/register" && ex.requestMethod == "POST" -> return register(ex)
            path == "/authorize" && ex.requestMethod == "GET" -> return authorize(ex)
            path == "/authorize" && ex.requestMethod == "POST" -> return approve(ex)
            path == "/token" && ex.requestMethod == "POST" -> return token(ex)
            // Every method reaches `mcp`, which checks the token before looking at the method.
            path == "/mcp" -> return mcp(ex)
            else -> text(ex, 404, "not here")
        }
    }

    // --- registration + sign-in page -----------------------------------------

    private fun register(ex: HttpExchange) {
        // A body that is not a JSON object, or is larger than the read cap, fails to parse and is
        // refused.
        val b = body(ex) ?: return send(ex, 400, oauthError("invalid_client_metadata"))
        // A missing or non-array redirect_uris becomes an empty list, which the next check
        // rejects. An element that is not a primitive throws and ends as a 500.
        val redirects = (b["redirect_uris"] as? JsonArray)?.map { it.jsonPrimitive.content } ?: emptyList()
        // Every listed URI must pass `allowedRedirect`; one bad entry rejects the whole
        // registration.
        if (redirects.isEmpty() || !redirects.all(::allowedRedirect)) {
            return send(
                ex,
                400,
                oauthError("invalid_redirect_uri", "Only Claude's own callbacks are accepted."),
            )
        }
        // 16 random bytes give a 22-character base64url client id.
        val id = token(16)
        // The client name defaults to "Claude" and is what the PIN message and connectedApps show.
        update {
            it.copy(
                clients = it.clients +
                    (id to Client(redirects, b["client_name"]?.jsonPrimitive?.content ?: "Claude")),
            )
        }
        // Falls back to the first 8 characters of the id when no name was sent.
        note("connector: registered client ${b["client_name"]?.jsonPrimitive?.content ?: id.take(8)}")
        send(
            ex,
            201,
            buildJsonObject {
                put("client_id", id)
                // Seconds since the epoch.
                put("client_id_issued_at", System.currentTimeMillis() / 1000)
                putJsonArray("redirect_uris") { redirects.forEach { add(JsonPrimitive(it)) } }
                // No client secret is issued; PKCE alone binds the code to the client.
                put("token_endpoint_auth_method", "none")
                putJsonArray("grant_types") { add(JsonPrimitive("authorization_code")); add(JsonPrimitive("refresh_token")) }
                putJsonArray("response_types") { add(JsonPrimitive("code")) }
            },
        )
    }

    private fun authorize(ex: HttpExchange) {
        // `query` decodes the raw query string.
        val q = query(ex.requestURI.rawQuery)
        // An absent or unknown client_id ends here, before any rate-limit slot is taken.
        val client = q["client_id"]?.let { load().clients[it] }
            ?: return page(ex, 400, "Unknown app", "This sign-in link isn't from a registered app. Add the connector again in Claude.")
        val redirect = q["redirect_uri"] ?: ""
        // Exact string match against the URIs given at registration.
        if (redirect !in client.redirects) {
            return page(ex, 400, "Wrong return address", "This sign-in link doesn't match the app that registered.")
        }
        val challenge = q["code_challenge"] ?: ""
        // Requires the code flow with S256. A SHA-256 digest in unpadded base64url is 43
        // characters, so anything shorter cannot be a valid challenge.
        if (q["response_type"] != "code" || q["code_challenge_method"] != "S256" || challenge.length < 43) {
            return page(ex, 400, "Not supported", "This sign-in needs PKCE (S256).")
        }

        // Only so many sign-ins may begin in any hour.
        val now = System.currentTimeMillis()
        // Keeps only starts from the last 3,600,000 ms. With five still inside that window, the
        // next start is refused until the oldest ages out.
        started.removeIf { it < now - 3_600_000 }
        if (started.size >= SIGN_INS_PER_HOUR) {
            note("connector: sign-in refused, ${started.size} already this hour")
            return page(ex, 429, "Too many sign-ins", "Dorvavio Home allows $SIGN_INS_PER_HOUR sign-ins an hour. Try again later.")
        }
        // The slot is taken before the PIN is sent, so a start whose message fails still counts
        // toward the hourly five.
        started.add(now)

        // The request id links the PIN form back to this pending entry.
        val id = token(16)
        // A six-digit code.
        val pin = (100_000 + random.nextInt(900_000)).toString()
        // Sweeps abandoned sign-ins so the map does not grow with every unfinished attempt.
        pending.entries.removeIf { it.value.until < System.currentTimeMillis() }
        pending[id] = Pending(
            clientId = q["client_id"]!!,
            redirect = redirect,
            state = q["state"],
            challenge = challenge,
            pin = pin,
            until = System.currentTimeMillis() + 10 * 60_000,
        )

        // The code goes to the owner's Chief of Staff; if it can't be sent, the sign-in is dropped.
        val sent = runBlocking {
            // Blocks this HTTP worker until the owner's message is sent or fails.
            runCatching {
                tellOwner("🔐 ${client.name} wants to connect to your Dorvavio Home for the developer handoff. If that's you, enter $pin on the sign-in page. If not, ignore this.")
            }.onFailure { note("connector: couldn't send the code: ${it.message}") }.isSuccess
        }
        if (!sent) {
            // Without a delivered PIN nobody could complete the sign-in, so the entry is dropped
            // at once.
            pending.remove(id)
            return page(
                ex,
                503,
                "Couldn't reach your phone",
                "Chief couldn't send the code to Chief of Staff. Check that Dorvavio Home is running, then try connecting again.",
            )
        }
        note("connector: sign-in started for ${client.name}; code sent to Chief of Staff")

        // The form posts the request id and the PIN back to /authorize, which `approve` handles.
        // The id is base64url (letters, digits, - and _), so it sits in the attribute as is.
        page(
            ex,
            200,
            "Connect Claude to Dorvavio Home",
            """
            <p>Chief has just sent a six-digit code to <b>Chief of Staff</b> on your phone.</p>
            <form method=post action="/authorize"><input type=hidden name=request value="$id">
            <input name=pin inputmode=numeric autocomplete=one-time-code pattern="[0-9]{6}" maxlength=6 placeholder="123456" autofocus required>
            <button>Connect</button></form>
            <p class=small>Claude will be able to: ask questions about your projects (answered by Claude Code on a staff machine, read-only), hand a brief to Claude Code on one of your staff machines (edit and test only; Dorvavio Home pushes only its handoff branch), see what your machines and sessions are doing, run your recipes (like /backup), and answer a Claude Code session that is waiting for you (what /reply does in Chief of Staff). Nothing from your gardens.</p>
        """.trimIndent(),
        )
    }

    private fun approve(ex: HttpExchange) {
        // Form fields from at most 4096 bytes of body.
        val f = query(String(ex.requestBody.use { it.readNBytes(4096) }))
        // Approvals older than an hour are forgotten, after which a resubmitted form reads as
        // expired.
        approved.entries.removeIf { it.value < System.currentTimeMillis() - 3_600_000 }
        // A second submit of a form that already went through gets a friendly page instead of an
        // error.
        if (approved.containsKey(f["request"].orEmpty())) {
            return page(ex, 200, "Already connected", "This sign-in already went through. You can close this page and go back to Claude.")
        }
        val request = f["request"].orEmpty()
        // Covers ids never issued, already used, swept, or removed after three wrong PINs.
        val p = pending[request]
            ?: return page(ex, 400, "Expired", "This sign-in expired. Start again from Claude.")
        // Expired entries are removed on sight, even if the 10-minute sweep has not run yet.
        if (p.until < System.currentTimeMillis()) {
            pending.remove(request)
            return page(ex, 400, "Expired", "This sign-in expired. Start again from Claude.")
        }
        // Surrounding spaces are ignored, so " 123456" matches.
        val entered = (f["pin"].orEmpty()).trim()
        // Compared with MessageDigest.isEqual, whose timing does not depend on where the bytes
        // differ; inputs of different length never match.
        if (!MessageDigest.isEqual(p.pin.toByteArray(), entered.toByteArray())) {
            // On the third wrong PIN the entry is removed, and a new sign-in is needed, taking
            // another hourly slot.
            p.tries++
            if (p.tries >= 3) {
                pending.remove(request)
                note("connector: sign-in refused after 3 wrong codes")
                return page(ex, 403, "Too many tries", "Start again from Claude.")
            }
            return page(ex, 403, "Wrong code", "That isn't the code Chief sent. <a href=\"javascript:history.back()\">Try again</a>.")
        }
        // The PIN is spent on success too, so the same form cannot mint a second code.
        pending.remove(request)
        approved[request] = System.currentTimeMillis()
        // 24 random bytes give a 32-character authorization code.
        val code = token(24)
        // The grant keeps the challenge so /token can check the verifier; it is valid for five
        // minutes.
        grants[code] = Grant(p.clientId, p.redirect, p.challenge, System.currentTimeMillis() + 5 * 60_000)
        note("connector: sign-in approved")

        // A redirect that already has a query gets "&", so "cb?x=1" becomes "cb?x=1&code=…". The
        // client's state is echoed back unchanged when one was given.
        val sep = if ('?' in p.redirect) "&" else "?"
        val to = p.redirect + sep + "code=${enc(code)}" + (p.state?.let { "&state=${enc(it)}" } ?: "")
        ex.responseHeaders.add("Location", to)
        ex.responseHeaders.add("Cache-Control", "no-store")
        // A 302 with no body hands the browser back to the client.
        ex.sendResponseHeaders(302, -1)
        ex.close()
    }

    // --- token ----------------------------------------------------------------

    private fun token(ex: HttpExchange) {
        // Form fields from at most 8192 bytes of body.
        val f = query(String(ex.requestBody.use { it.readNBytes(8192) }))
        val now = System.currentTimeMillis()
        when (f["grant_type"]) {
            "authorization_code" -> {
                // The code is removed before it is checked, so a failed exchange also uses it up
                // and cannot be retried.
                val g = grants.remove(f["code"].orEmpty())
                    ?: return send(ex, 400, oauthError("invalid_grant"))
                val verifier = f["code_verifier"].orEmpty()
                // All four must hold: not expired, same client, same redirect, and the unpadded
                // base64url SHA-256 of the verifier equal to the stored challenge. A missing field
                // compares unequal.
                val ok = g.until > now && g.clientId == f["client_id"] &&
                    g.redirect == f["redirect_uri"] &&
                    b64url(MessageDigest.getInstance("SHA-256").digest(verifier.toByteArray())) == g.challenge
                if (!ok) return send(ex, 400, oauthError("invalid_grant"))
                send(ex, 200, issue(g.clientId))
            }
            "refresh_token" -> {
                // Refresh tokens are looked up by hash; the raw token is never stored.
                val used = hash(f["refresh_token"].orEmpty())
                val clientId = load().refresh[used] ?: return send(ex, 400, oauthError("invalid_grant"))
                // Refresh tokens are single use.
                update { s -> s.copy(refresh = s.refresh - used) }
                // A fresh access and refresh pair is issued. Earlier access tokens stay valid
                // until their own expiry.
                send(ex, 200, issue(clientId))
            }
            else -> send(ex, 400, oauthError("unsupported_grant_type"))
        }
    }

    /**
     * Creates a new token pair for the client, stores only their hashes, and returns the OAuth
     * token response.
     */
    private fun issue(clientId: String): JsonObject {
        // 32 random bytes give a 43-character token; the same holds for the refresh token.
        val access = token(32)
        val refresh = token(32)
        val until = System.currentTimeMillis() + ACCESS_DAYS * 24 * 3_600_000L
        // Expired access tokens are pruned on every issue. Refresh entries are removed only when
        // used or when the store is reset.
        update { s ->
            s.copy(
                access = s.access.filterValues { it.until > System.currentTimeMillis() } +
                    (hash(access) to Access(clientId, until)),
                refresh = s.refresh + (hash(refresh) to clientId),
            )
        }
        return buildJsonObject {
            put("access_token", access)
            put("token_type", "Bearer")
            // In seconds: 30 * 24 * 3,600 = 2,592,000, matching the millisecond expiry stored
            // above.
            put("expires_in", ACCESS_DAYS * 24 * 3_600L)
            put("refresh_token", refresh)
        }
    }

    // --- the MCP endpoint -----------------------------------------------------

    private fun mcp(ex: HttpExchange) {
        // The "Bearer " prefix is stripped when present; a missing header yields an empty token,
        // which is never live.
        val token = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
        // The token is hashed and looked up in the store; it is live while its expiry is now or
        // later.
        val live = token.isNotEmpty() && load().access[hash(token)]?.until?.let { it >= System.currentTimeMillis() } == true
        if (!live) {
            // Without a live token, point the client at the sign-in metadata.
            ex.responseHeaders.add(
                "WWW-Authenticate",
                "Bearer resource_metadata=\"${base(ex)}/.well-known/oauth-protected-resource\"",
            )
            return send(ex, 401, oauthError("invalid_token"))
        }

        // No event stream: GET is refused, DELETE is acknowledged, requests come by POST.
        if (ex.requestMethod == "GET") return text(ex, 405, "no stream")
        if (ex.requestMethod == "DELETE") return text(ex, 200, "")
        if (ex.requestMethod != "POST") return text(ex, 405, "POST")

        // Reads at most 256 shl 10 = 262,144 bytes; anything beyond is ignored and usually makes
        // the JSON fail to parse.
        val raw = String(ex.requestBody.use { it.readNBytes(256 shl 10) })
        // Unparsable input gets a JSON-RPC parse error with id 0, since no id could be read.
        val m = runCatching { json.parseToJsonElement(raw) }.getOrNull()
            ?: return send(ex, 400, rpcError(JsonPrimitive(0), -32700, "parse error"))
        if (m is JsonArray) return send(ex, 400, rpcError(JsonPrimitive(0), -32600, "no batches"))
        // A JSON value that is neither array nor object throws here and ends as a 500.
        val req = m.jsonObject
        val id = req["id"]
        val method = req["method"]?.jsonPrimitive?.content.orEmpty()

        // Notifications carry no id and expect no answer.
        if (id == null) return ex.sendResponseHeaders(202, -1).also { ex.close() }

        val result: JsonElement = when (method) {
            "initialize" -> buildJsonObject {
                // Echoes the protocol version the client asked for, or a fixed default when none
                // is given.
                put("protocolVersion", (req["params"] as? JsonObject)?.get("protocolVersion")?.jsonPrimitive?.content ?: "2025-06-18")
                // Only the tools capability is advertised.
                putJsonObject("capabilities") { putJsonObject("tools") {} }
                putJsonObject("serverInfo") { put("name", "dorvavio-home"); put("version", "1") }
                put(
                    "instructions",
                    "Dorvavio Home's bespoke developer handoff. For any question about the user's projects " +
                        "(what a benchmark or report says, whether a PR is merged, how something works, what " +
                        "changed), call ask_chief with the question and the project. When the user asks to hand " +
                        "off, send, or start their brainstorm at home, call handoff_to_home with the project and " +
                        "a complete, self-contained brief. home_status says what the handoffs and Claude Code " +
                        "sessions are doing. When a session is waiting for the user's answer, reply_to_session " +
                        "passes their words on to it.",
                )
            }
            "tools/list" -> buildJsonObject { put("tools", TOOLS) }
            "tools/call" -> call(req["params"] as? JsonObject ?: JsonObject(emptyMap()))
            "ping" -> JsonObject(emptyMap())
            else -> return send(ex, 200, rpcError(id, -32601, "no method $method"))
        }
        // Every success is wrapped as a JSON-RPC 2.0 response carrying the request's id unchanged.
        send(ex, 200, buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", result) })
    }

    /**
     * Runs one tool call to completion on the calling thread and wraps its text answer as MCP tool
     * content.
     */
    private fun call(params: JsonObject): JsonObject {
        // Missing or non-object arguments become an empty object, so `callArg` sees empty strings.
        val args = params["arguments"] as? JsonObject ?: JsonObject(emptyMap())
        // The result pairs the tool's text with whether it is an error; these become the content
        // text and isError below.
        val (out, err) = runBlocking(block = ConnectorToolCall(params, this, args))
        return buildJsonObject {
            putJsonArray("content") { add(buildJsonObject { put("type", "text"); put("text", out) }) }
            put("isError", err)
        }
    }

    // --- storage --------------------------------------------------------------

    @Synchronized
    private fun load(): Store = runCatching { json.decodeFromString(Store.serializer(), file.readText()) }.getOrDefault(Store())

    /**
     * Read, change and write happen under this instance's lock, shared with `load`, so two updates
     * in this process run one after the other. A missing or unreadable file loads as an empty
     * Store, so the first update creates the file.
     */
    @Synchronized
    private fun update(f: (Store) -> Store) {
        // Written to a temporary file first, then renamed over the store, so a reader never sees a
        // half-written file.
        val tmp = File(file.path + ".tmp")
        tmp.writeText(json.encodeToString(Store.serializer(), f(load())))
        tmp.renameTo(file)
    }

    /** Forgets every client and every token. */
    fun reset() {
        // Only the file is deleted; in-memory sign-ins, codes and approvals stay until they
        // expire.
        file.delete()
        note("connector: all sign-ins forgotten")
    }

    // --- plumbing -------------------------------------------------------------

    internal fun allowedRedirect(u: String): Boolean = runCatching {
        // Malformed URIs throw and give false.
        val uri = URI(u)
        val host = uri.host.orEmpty()
        (uri.scheme == "https" && (host in APPS || APPS.any { host.endsWith(".$it") })) ||
            (uri.scheme == "http" && (host == "localhost" || host == "127.0.0.1"))
    }.getOrDefault(false)

    /**
     * Unpadded base64url of n random bytes has ceil(4n/3) characters: 16 → 22, 24 → 32, 32 → 43.
     */
    private fun token(bytes: Int): String = ByteArray(bytes).also(random::nextBytes).let(::b64url)

    private fun b64url(b: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(b)

    /**
     * Tokens are stored as hex SHA-256 digests, so the file alone does not give usable tokens.
     */
    private fun hash(s: String): String =
        Hex.encode(MessageDigest.getInstance("SHA-256").digest(s.toByteArray()))

    /**
     * Form encoding, used for the code and state appended to the redirect.
     */
    private fun enc(s: String) = URLEncoder.encode(s, Charsets.UTF_8)

    /**
     * Pairs without "=" are dropped. A value keeps everything after the first "=", so "a=b=c"
     * gives a → "b=c". With a repeated key, the last one wins, and a null query gives an empty
     * map.
     */
    private fun query(q: String?): Map<String, String> = (q ?: "").split('&')
        .filter { '=' in it }
        .associate { URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('='), Charsets.UTF_8) }

    /**
     * JSON object from at most 16,384 bytes of body; anything else, including a JSON array, yields
     * null.
     */
    private fun body(ex: HttpExchange) = runCatching { json.parseToJsonElement(String(ex.requestBody.use { it.readNBytes(16384) })).jsonObject }.getOrNull()

    /**
     * OAuth error body, with a description only when one is given.
     */
    private fun oauthError(e: String, d: String? = null): JsonObject = buildJsonObject { put("error", e); if (d != null) put("error_description", d) }

    /**
     * JSON-RPC error body echoing the request id.
     */
    private fun rpcError(id: JsonElement, code: Int, m: String): JsonObject =
        buildJsonObject { put("jsonrpc", "2.0"); put("id", id); putJsonObject("error") { put("code", code); put("message", m) } }

    /**
     * Sends a JSON body with its exact length and no caching; closing the response body ends the
     * exchange.
     */
    private fun send(ex: HttpExchange, code: Int, o: JsonObject) {
        val b = o.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.responseHeaders.add("Cache-Control", "no-store")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /**
     * An empty text is sent as headers only (length -1), and the exchange is closed directly
     * because there is no body stream to close.
     */
    private fun text(ex: HttpExchange, code: Int, s: String) {
        val b = s.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/plain; charset=utf-8")
        ex.sendResponseHeaders(code, if (b.isEmpty()) -1 else b.size.toLong())
        if (b.isNotEmpty()) ex.responseBody.use { it.write(b) } else ex.close()
    }

    /**
     * Wraps a title and HTML body in a standalone page with light and dark styling.
     */
    private fun page(ex: HttpExchange, code: Int, title: String, body: String) {
        val html = """<!doctype html><html lang=en><head><meta charset=utf-8><meta name=viewport content="width=device-width,initial-scale=1"><meta name=robots content=noindex>
            <title>$title · Dorvavio Home</title><link rel=icon href="${Logo.dataUri}"><style>
            :root{--bg:#fbf7f0;--fg:#22201c;--mut:#6f675c;--line:#e8dfd1;--accent:#c2410c}
            @media (prefers-color-scheme:dark){:root{--bg:#171512;--fg:#f1ece4;--mut:#a89f92;--line:#36302a;--accent:#fb923c}}
            body{margin:0;background:var(--bg);color:var(--fg);font:18px/1.5 system-ui,-apple-system,sans-serif}
            main{max-width:440px;margin:0 auto;padding:48px 16px}h1{font-size:24px}
            input{font-size:28px;letter-spacing:.3em;width:100%;padding:12px;border:1px solid var(--line);border-radius:12px;background:transparent;color:var(--fg);box-sizing:border-box;text-align:center}
            button{margin-top:12px;width:100%;font-size:18px;padding:12px;border:0;border-radius:12px;background:var(--accent);color:#fff}
            .small{color:var(--mut);font-size:15px}a{color:var(--accent)}</style></head>
            <body><main><h1>${Logo.img}$title</h1>$body</main></body></html>""".trimIndent()
        val b = html.toByteArray()
        ex.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
        ex.responseHeaders.add("Cache-Control", "no-store")
        // Forbids framing the page, so the PIN form cannot be embedded in another site.
        ex.responseHeaders.add("X-Frame-Options", "DENY")
        // Keeps the page URL, with its client_id, state and challenge, out of the Referer header
        // on outgoing links.
        ex.responseHeaders.add("Referrer-Policy", "no-referrer")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }
}
