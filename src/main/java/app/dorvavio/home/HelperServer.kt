package app.dorvavio.home

import app.dorvavio.protocol.Hex
import app.dorvavio.protocol.Identity
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.LocalTime
import java.util.Collections
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Serves this computer to its Chief over the tailnet: signed POSTs under `/v1/`, each op
 * answered from the fixed list in [handle]. Anything not in that list is refused.
 */
class HelperServer(
    val config: HomeConfig,
    val updates: UpdateSignal = UpdateSignal(),
) {

    /** What the Chief sees us as: the configured staff name, else this computer's host name. */
    val name: String = config.staffName ?: runCatching {
        // A host name like "desk.local" becomes "desk".
        InetAddress.getLocalHost().hostName.removeSuffix(".local")
    }.getOrDefault("helper")

    private val files = ReadOnlyFiles(config)

    private val claude = ClaudeSessions()

    /** Sending work to Claude Code. */
    private val handoff = Handoff(config) { note(it) }

    /** Talking to Claude Code sessions already open here: their questions out, replies and verdicts in. */
    val channels = ChannelHub(config) { note(it) }

    private var server: HttpServer? = null

    /** A request to update every machine, waiting for the Chief to collect: its id and when it was made. */
    @Volatile
    private var updateAsk: Pair<String, Long>? = null

    /** Commands asked of the Chief from this window: id, command, and when it was asked. */
    private val windowAsks = ConcurrentLinkedDeque<Triple<String, String, Long>>()

    /** Reports whether handoff work is running; started and stopped with the server. */
    private var busyTimer: Timer? = null

    /** Signatures already accepted, with when, so a captured request can't be replayed. */
    private val seen = LinkedHashMap<String, Long>()

    private val json = Json { ignoreUnknownKeys = true }

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    private val _log = MutableStateFlow<List<String>>(emptyList())
    val log: StateFlow<List<String>> = _log.asStateFlow()

    /** The last repo and session scan, with when it was made; reused for two minutes. */
    @Volatile
    private var listed: Triple<Long, List<Repo>, List<SessionInfo>>? = null

    /** Asks the Chief to update every machine to main; offered for five minutes. */
    fun askUpdate() {
        val now = System.currentTimeMillis()
        // The id is "w" followed by the millisecond time, for example "w1700000000000". A newer
        // ask replaces the one waiting.
        updateAsk = ("w$now" to now)
        note("helper: asked Chief to update every machine to main")
    }

    /**
     * Asks the Chief to run [text], if it is a command a window may ask for.
     * Returns whether it is offered; asks older than five minutes are dropped.
     */
    fun askCommand(text: String): Boolean {
        val command = text.trim()
        if (!CommandLog.windowAskable(command)) return false
        val now = System.currentTimeMillis()
        // Old asks are pruned only when a new one is added. The listing below filters by age
        // separately.
        windowAsks.removeIf { now - it.third > 300_000L }
        windowAsks.add(Triple("a$now", command, now))
        note("helper: asked Chief for $command")
        return true
    }

    /** What this machine is, for the Chief's inventory. The repo and session scan is reused for two minutes. */
    fun inventory(): InventoryEntry {
        val now = System.currentTimeMillis()
        val cached = listed
        // Within 120 000 ms the last scan is reused without rescanning repos or sessions.
        if (cached != null && now - cached.first < 120_000L) {
            return Discovery.entry(config, name, repoList = cached.second, sessionList = cached.third)
        }
        // Sessions are scanned only when sharing Claude Code is on; otherwise the list is empty.
        val fresh = Triple(now, Discovery.repos(config), if (config.shareClaude) Discovery.sessions(claude) else emptyList())
        listed = fresh
        return Discovery.entry(config, name, repoList = fresh.second, sessionList = fresh.third)
    }

    /** Prints a time-stamped line and keeps the last 200 for the log view. */
    fun note(line: String) {
        // withNano(0) drops fractions of a second, so a line reads like "14:03:07 helper: …".
        val stamped = "${LocalTime.now().withNano(0)} $line"
        println(stamped)
        // Keeps the newest 200 lines; update retries if another thread changed the log meanwhile.
        _log.update { (it + stamped).takeLast(200) }
    }

    /** Starts the server on [at], else DORVAVIO_HELPER_BIND, else the tailnet address. Whatever was running stops first. */
    fun start(at: InetAddress? = null, deskChannels: Boolean = true): Status {
        // Stopping first frees the port and the channel listener before binding again.
        stop()

        val address = at
            ?: System.getenv("DORVAVIO_HELPER_BIND")?.let { bind ->
                runCatching { InetAddress.getByName(bind) }.getOrElse {
                    _status.value = Status(problem = "Couldn't find $bind (DORVAVIO_HELPER_BIND).", chief = config.helperChief)
                    note("helper: ${it.message}")
                    return _status.value
                }
            }
            ?: tailnetAddress()

        if (address == null) {
            _status.value = Status(problem = "Tailscale isn't running on this computer. A helper talks to your Home only over your tailnet.", chief = config.helperChief)
            note("helper: no tailnet address")
            return _status.value
        }

        // 16 is the backlog of pending connections.
        val s = runCatching { HttpServer.create(InetSocketAddress(address, config.helperPort), 16) }
            .getOrElse {
                _status.value = Status(problem = "Couldn't listen on ${address.hostAddress}:${config.helperPort}: ${it.message}", chief = config.helperChief)
                note("helper: ${it.message}")
                return _status.value
            }

        s.createContext("/v1/") { ex ->
            runCatching { handle(ex) }.onFailure {
                note("helper: ${it.message}")
                runCatching { reply(ex, 500, err("failed")) }
            }
        }
        // A small bounded pool of daemon threads.
        s.executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "dorvavio-helper").apply { isDaemon = true } }
        s.start()
        server = s

        // Take stock off the request threads; it can take a while.
        Thread({
            val f = Discovery.facts()
            val shown = Inventory.compact(f).ifEmpty { "nothing about this machine" }
            note("helper: found $shown; good for ${config.staffSkills.joinToString()}")
        }, "dorvavio-discovery").apply { isDaemon = true }.start()
        // A channelPort of zero or less leaves channels off.
        if (deskChannels && config.channelPort > 0) channels.start(config.channelPort)
        // Tell the updater whether handoff work is running: now, then every 20 seconds.
        busyTimer = Timer("dorvavio-update-busy", true).apply {
            // Runs at once, then every 20 000 ms on a daemon thread, so it won't keep the process
            // alive.
            schedule(object : TimerTask() {
                override fun run() { updates.busy(handoff.busy()) }
            }, 0L, 20_000L)
        }

        val url = "http://${address.hostAddress}:${config.helperPort}"
        _status.value = Status(url = url, chief = config.helperChief, from = savedFrom())
        note(
            "helper: listening on $url" +
                (config.helperChief?.let { ", answering Chief ${it.take(8)}" } ?: ", waiting to be added")
        )
        return _status.value
    }

    fun stop() {
        // stop(0) closes at once without waiting for exchanges in progress. HttpServer.stop does
        // not shut down an executor set by the caller, so it is shut down on the next line.
        server?.stop(0)
        (server?.executor as? ExecutorService)?.shutdown()
        server = null
        channels.stop()
        busyTimer?.cancel()
        busyTimer = null
    }

    /**
     * The pairing code to show while no Chief has claimed this helper. The token is kept
     * until it is used, so the code stays the same between calls.
     */
    fun code(): String? {
        // A claimed helper shows no code, so the token can't be reused while a Chief is set.
        if (config.helperChief != null) return null      // already claimed: nothing to show
        val url = _status.value.url ?: return null
        // The token is made once and saved in the config. It stays the same across calls until a
        // claim or unpair clears it.
        val token = config.helperToken ?: randomToken().also { config.helperToken = it }
        return HelperCode.encode(HelperCode.Parts(url, token, name))
    }

    /** Forgets the Chief this helper answered; a new code can then be shown. */
    fun unpair() {
        config.helperChief = null
        config.helperToken = null
        config.helperChiefFrom = null
        _status.update { it.copy(chief = null, from = emptyMap()) }
        note("helper: disconnected; a new code is ready")
    }

    private fun handle(ex: HttpExchange) {
        if (ex.requestMethod != "POST") return reply(ex, 405, err("POST only"))

        // "/v1/files.read" gives the op "files.read". Anything else under /v1/ is answered 404
        // below.
        val op = ex.requestURI.path.removePrefix("/v1/")
        // Only the first 64 KiB of the body are read. The signature is checked against those
        // bytes, so a longer body is checked as if it had been cut off there.
        val body = ex.requestBody.use { it.readNBytes(1 shl 16) }

        // The request must be signed by the sender's key over op, time and body, within a minute.
        val who = ex.requestHeaders.getFirst("X-Dorvavio-Key").orEmpty()
        // A missing or unreadable time becomes 0, which is always far outside the one-minute
        // window, so such a request is refused.
        val signedAt = ex.requestHeaders.getFirst("X-Dorvavio-Time")?.toLongOrNull() ?: 0L
        val sig = ex.requestHeaders.getFirst("X-Dorvavio-Sig").orEmpty()
        val now = System.currentTimeMillis()
        val auth = Hex.decode(sig)
        // The window is one minute either side of now, so a sender's clock may run up to a minute
        // ahead or behind.
        if (kotlin.math.abs(now - signedAt) > 60_000L || auth == null ||
            !Identity.verify(auth, HelperAuth.payload(op, signedAt, body), who)
        ) {
            note("helper: refused an unsigned or stale request from ${ex.remoteAddress.address.hostAddress}")
            return reply(ex, 401, err("not signed"))
        }
        // Each signature is accepted once.
        synchronized(seen) {
            // Two minutes is the longest a signature can still pass the time check after it was
            // first accepted. For example, a request signed at s can first be accepted at s−60 000
            // and last pass at s+60 000. Dropping entries sooner would let a replay through.
            seen.entries.removeIf { now - it.value > 120_000L }
            // put returns the earlier timestamp when this signature is already present, so a
            // second use is refused.
            if (seen.put(sig, now) != null) return reply(ex, 401, err("replayed"))
        }

        // A body that isn't a JSON object counts as no arguments.
        val args = runCatching { json.parseToJsonElement(String(body)).jsonObject }.getOrDefault(JsonObject(emptyMap()))

        // Claim is checked after signature and replay, but before the Chief check, because an
        // unpaired helper has no Chief to compare with.
        if (op == "claim") {
            // Pairing is the one op a key that isn't our Chief may call.
            return claim(ex, who, arg(args, "token"), args)
        }

        if (who != config.helperChief)
            return run { note("helper: refused ${who.take(8)}, not this helper's Chief"); reply(ex, 403, err("This helper answers another Chief.")) }

        // This runs only after the sender is known to be our Chief, so no other key can change
        // what is saved about the Chief.
        remember(args)

        // A reply to a session that is open with a channel goes straight into it.
        when (op) {
            "claude.reply" -> liveSession(arg(args, "target"))?.let { (sessionId, live) ->
                if (!config.handoff) return reply(ex, 200, buildJsonObject {
                    put("text", "Talking to Claude Code is off on this computer (Dorvavio Home → Handoff).")
                })
                channels.deliver(sessionId, arg(args, "text"))
                note("helper: said to $live (${sessionId.take(8)}) through its channel")
                return reply(ex, 200, buildJsonObject {
                    put("text", "Said to $live, open at $name.")
                    put("id", "live:$sessionId")
                })
            }
        }

        // "claude.reply" reaches this point only when no open channel session matched the target.
        // It then goes through handoff instead.
        val text = when (op) {
            "hello" -> hello()

            "files.find" -> files.find(arg(args, "query"))
            "files.list" -> files.list(arg(args, "path"))
            "files.read" -> files.read(arg(args, "path"))

            "claude.verdict" ->
                if (channels.verdict(arg(args, "request"), arg(args, "behavior") == "allow")) "Told it: ${arg(args, "behavior")}."
                else "That question isn't waiting any more."

            "recipes.list" -> return reply(ex, 200, buildJsonObject {
                put("text", "")
                put("build", Build.commit)
                put("buildTime", Build.time)
                // If the report can't be made, an empty Report is sent instead, so listing recipes
                // still succeeds.
                put("update", updateJson(runCatching { updates.report() }.getOrElse { Update.Report() }))
                // A pending update request, offered for five minutes.
                updateAsk?.takeIf { System.currentTimeMillis() - it.second < 300_000L }
                    ?.let { put("askUpdate", it.first) }
                // Commands asked from the window, likewise offered for five minutes.
                val offers = windowAsks.filter { System.currentTimeMillis() - it.third < 300_000L }
                if (offers.isNotEmpty()) put("asks", JsonArray(offers.map {
                    buildJsonObject { put("id", it.first); put("text", it.second) }
                }))
                put("skills", JsonArray(config.staffSkills.map { JsonPrimitive(it) }))
                // Inventory and load are left out if they can't be read.
                runCatching { Inventory.encode(inventory()) }.getOrNull()?.let { put("inventory", it) }
                runCatching { LiveLoad.now()?.let(LoadNow::encodeOne) }.getOrNull()?.let { put("load", it) }
                put("recipes", JsonArray(Recipes.offered(config).map {
                    buildJsonObject { put("name", it.name); put("title", it.title); put("output", it.output); it.template?.let { t -> put("template", t) }; put("asks", JsonArray(it.asks.map { JsonPrimitive(it) })) }
                }))
            })

            "recipe.run" -> {
                // Only recipes offered under the current config can be run; any other name gets a
                // plain answer, not an error.
                val recipe = Recipes.offered(config).find { it.name == arg(args, "name") }
                    ?: return reply(ex, 200, buildJsonObject { put("text", "$name has no recipe called ${arg(args, "name")}.") })
                _status.update { it.copy(lastAsk = "${LocalTime.now().withNano(0)} recipe ${recipe.name}") }

                // Recipes that ask Claude Code go through handoff...
                if (recipe.asksClaude) {
                    val (said, id) = handoff.ask(recipe, arg(args, "extra"))
                    note("helper: recipe ${recipe.name} → ${id ?: said}")
                    return reply(ex, 200, buildJsonObject {
                        put("title", recipe.title)
                        put("text", said)
                        id?.let { put("id", it) }
                    })
                }

                // ...the rest run here. A problem is still an answer.
                val r = Recipes.run(recipe)
                // The log shows the problem if there is one; otherwise the character count of
                // html, else text.
                note("helper: recipe ${recipe.name} → ${r.problem ?: "${(r.html ?: r.text).orEmpty().length} chars"}")
                return reply(ex, 200, buildJsonObject {
                    put("title", recipe.title)
                    // HTML wins over text when a recipe gives both.
                    if (r.html != null) {
                        put("text", "built")
                        put("html", r.html)
                    } else {
                        put("text", r.text ?: r.problem ?: "(no answer)")
                    }
                })
            }

            "claude.question" -> {
                val (said, id) = handoff.question(arg(args, "project"), arg(args, "question"))
                note("helper: question ${arg(args, "project").ifEmpty { "(no project)" }} → ${id ?: said}")
                _status.update { it.copy(lastAsk = "${LocalTime.now().withNano(0)} question ${arg(args, "project")}") }
                return reply(ex, 200, buildJsonObject {
                    put("text", said)
                    id?.let { put("id", it) }
                })
            }

            "handoff.status" -> handoff.status(arg(args, "id"))
            "claude.answer" -> handoff.answer(arg(args, "id"))

            "handoff.start" -> {
                val (said, id) = handoff.start(arg(args, "project"), arg(args, "brief"))
                note("helper: handoff ${arg(args, "project")} → ${id ?: said}")
                _status.update { it.copy(lastAsk = "${LocalTime.now().withNano(0)} handoff ${arg(args, "project")}") }
                return reply(ex, 200, buildJsonObject {
                    put("text", said)
                    id?.let { put("id", it) }
                })
            }

            "update.request" -> {
                val want = Update.Want.parse(arg(args, "want"))
                    ?: return reply(ex, 200, buildJsonObject { put("text", "That isn't an update I can read.") })
                val report = updates.request(want)
                // Say in the log when a request couldn't be handed on.
                if (report.state == "no-updater")
                    note("helper: update ${want.id} not taken: no updater installed here (${updates.dir.path}, docs/updater.md)")
                if (report.state == "requested") {
                    note("helper: update ${want.id} to ${want.ref}${if (want.force) " (forced)" else ""} handed to the updater")
                    // Reports busy right away, rather than waiting up to 20 seconds for the timer.
                    updates.busy(handoff.busy())
                }
                _status.update { it.copy(lastAsk = "${LocalTime.now().withNano(0)} update ${want.ref}") }
                return reply(ex, 200, buildJsonObject {
                    put("text", Update.line(name, true, Build.commit, report, want))
                    put("update", updateJson(report))
                })
            }

            "claude.session" -> if (config.shareClaude) claude.detail(arg(args, "session")) else CLAUDE_OFF
            "claude.sessions" -> if (config.shareClaude) claude.listText(channels.listening().keys) else CLAUDE_OFF

            "claude.talk", "claude.reply", "claude.go" -> {
                val (said, id) = when (op) {
                    "claude.talk" -> handoff.talk(arg(args, "project"), arg(args, "prompt"))
                    "claude.reply" -> handoff.reply(arg(args, "target"), arg(args, "text"))
                    else -> handoff.go(arg(args, "target"), arg(args, "text"))
                }
                note("helper: $op ${arg(args, "project").ifEmpty { arg(args, "target") }} → ${id ?: said}")
                _status.update { it.copy(lastAsk = "${LocalTime.now().withNano(0)} ${op.removePrefix("claude.")} ${arg(args, "project").ifEmpty { arg(args, "target") }}") }
                return reply(ex, 200, buildJsonObject {
                    put("text", said)
                    id?.let { put("id", it) }
                })
            }

            // What open sessions said or asked since the last call; each event is handed out once.
            "claude.outbox" -> return reply(ex, 200, buildJsonObject {
                put("text", "")
                // drain empties the outbox, so each event reaches only one caller.
                put("events", JsonArray(channels.drain().map {
                    buildJsonObject {
                        put("kind", it.kind); put("session", it.session); put("name", it.name); put("text", it.text)
                        it.request?.let { r -> put("request", r) }
                    }
                }))
            })

            else -> return reply(ex, 404, err("No such op: $op"))
        }

        // The first non-empty of query, path and session is added to the op. For example,
        // files.read with path "~/a.txt" becomes "files.read ~/a.txt".
        val what = op + listOf("query", "path", "session").firstNotNullOfOrNull { k -> arg(args, k).takeIf(String::isNotEmpty) }.orEmpty().let { if (it.isEmpty()) "" else " $it" }
        note("helper: $what → ${text.length} chars")
        _status.update { it.copy(lastAsk = "${LocalTime.now().withNano(0)} $what") }
        reply(ex, 200, buildJsonObject { put("text", text) })
    }

    /**
     * The open channel session that [target] means, as (session id, name): an empty target
     * picks the only one; otherwise a channel id, a session number, a name, or an id prefix
     * of at least four characters.
     */
    private fun liveSession(target: String): Pair<String, String>? {
        val listening = channels.listening()
        if (listening.isEmpty()) return null
        val name = target.trim().removePrefix("#")
        // With no target, a session is picked only if exactly one is listening. Two or more give
        // null, and the reply falls through to handoff.
        if (name.isEmpty()) return listening.values.singleOrNull()?.let { it.session to it.name }
        // Accepts the "live:<id>" form handed out in the channel reply above, as well as a bare
        // id.
        listening[name.removePrefix("live:")]?.let { return it.session to it.name }
        val all = claude.list()
        // The order of matching is session number, then name ignoring case, then id prefix. The
        // session found must also be listening on a channel; otherwise the result is null.
        val pick = name.toIntOrNull()?.let { claude.byNumber(it) }
            ?: all.firstOrNull { it.name.equals(name, true) }
            ?: all.firstOrNull { name.length >= 4 && it.id.startsWith(name) }
            ?: return null
        return listening[pick.id]?.let { it.session to pick.name }
    }

    /** One line on what this helper shares: folders, Claude Code sessions, handoff and skills. */
    private fun hello(): String {
        val folders = config.readable.joinToString { files.tilde(it) }.ifEmpty { "none" }
        val shown = "folders $folders"
        val claude = "Claude Code sessions " + if (config.shareClaude) "shared (read-only)" else "not shared"
        val sends = when {
            !config.handoff -> "off"
            config.cloneOwner != null -> "on for every ${config.cloneOwner} repo on GitHub"
            else -> "on for " + config.handoffProjects.keys.joinToString().ifEmpty { "no projects" }
        }
        val job = "good for ${config.staffSkills.joinToString()}"
        return "$name: $shown; $claude; handoff $sends; $job"
    }

    /**
     * Keeps what the Chief says about itself (`_from`), each value trimmed; commands, load and
     * team may be long. It is saved to the config unless only the load changed.
     */
    private fun remember(args: JsonObject) {
        // Values are cut to 80 characters, or 24 000 for commands, load and team. A nested object
        // or array as a value throws here, and that request is answered with 500.
        val next = (args["_from"] as? JsonObject)?.entries?.associate { (k, v) ->
            k to v.jsonPrimitive.content.take(if (k == "commands" || k == "load" || k == "team") 24_000 else 80)
        } ?: return
        if (next != _status.value.from) {
            // Compares with "load" removed from both maps. When only the load changed, the status
            // is updated but the config is not written.
            if (next - "load" != _status.value.from - "load") {
                config.helperChiefFrom = JsonObject(next.mapValues { JsonPrimitive(it.value) }).toString()
            }
            _status.update { it.copy(from = next) }
        }
    }

    private fun savedFrom(): Map<String, String> = runCatching {
        // A missing or unreadable saved value gives an empty map rather than failing start.
        json.parseToJsonElement(config.helperChiefFrom ?: "{}").jsonObject.mapValues { it.value.jsonPrimitive.content }
    }.getOrDefault(emptyMap())

    /**
     * Pairs with the Chief whose key signed the request, if [token] matches the one in the
     * shown code. The token is then used up; the same Chief may claim again.
     */
    private fun claim(ex: HttpExchange, who: String, token: String, args: JsonObject) {
        val pinned = config.helperToken
        // The same Chief claiming again is accepted without a token check. The token is neither
        // checked nor used up.
        if (config.helperChief == who) {                       // same Chief again
        } else if (config.helperChief != null) {
            reply(ex, 403, err("This helper already answers another Chief. Disconnect it on $name first."))
            return
        } else if (pinned == null || !MessageDigest.isEqual(pinned.toByteArray(), token.toByteArray())) {
            reply(ex, 403, err("That code is wrong or used. Show a fresh one on $name."))
            return
        } else {
            config.helperChief = who
            // Clearing the token makes the shown code single-use; code() will make a new one after
            // unpair.
            config.helperToken = null
        }
        _status.update { it.copy(chief = who) }
        remember(args)
        note("helper: added by ${ _status.value.from["name"] ?: "Chief" } on ${ _status.value.from["machine"] ?: who.take(8) }")
        reply(ex, 200, buildJsonObject {
            put("name", name)
            put("text", hello())
        })
    }

    private fun err(why: String) = buildJsonObject { put("error", why) }

    /** The update report as a flat JSON object of strings. */
    private fun updateJson(r: Update.Report) = JsonObject(r.toMap().mapValues { JsonPrimitive(it.value) })

    private fun reply(ex: HttpExchange, code: Int, body: JsonObject) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        // The length is the exact byte count of the UTF-8 body.
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    /**
     * A missing key gives "". A JSON null gives the text "null", and an object or array throws.
     */
    private fun arg(args: JsonObject, key: String) = args[key]?.jsonPrimitive?.content.orEmpty()

    data class Status(
        val url: String? = null,
        val problem: String? = null,
        // Public key of the Chief this helper answers.
        val chief: String? = null,
        val lastAsk: String? = null,
        // What the Chief told us about itself.
        val from: Map<String, String> = emptyMap(),
    )

    companion object {
        const val CLAUDE_OFF =
            "Claude Code sessions aren't shared on this computer (Dorvavio Home → Claude Code)."

        /** The first IPv4 address in the tailnet range 100.64.0.0/10 on an interface that is up. */
        fun tailnetAddress(): InetAddress? = Collections.list(NetworkInterface.getNetworkInterfaces())
            .filter { runCatching { it.isUp }.getOrDefault(false) }
            .flatMap { Collections.list(it.inetAddresses) }
            .firstOrNull { it is Inet4Address && it.address[0].toInt() and 0xFF == 100 && it.address[1].toInt() and 0xC0 == 64 }

        /** Whether [url] points at this computer's loopback address. */
        fun isLocal(url: String): Boolean = url.startsWith("http://${InetAddress.getLoopbackAddress().hostAddress}:")

        /**
         * Drops helper entries that point at this computer, and a pairing with a Chief that
         * is this computer's own identity.
         */
        fun forgetSelf(config: HomeConfig) {
            config.helpers.filter { isLocal(it.url) }.forEach { config.removeHelper(it.name) }
            // The own identity is compared only when identity.seed exists.
            if (config.helperChief != null && File(config.dir, "identity.seed").isFile &&
                config.helperChief == app.dorvavio.android.identity.IdentityStore(config.dir).identity.publicKeyHex
            ) {
                config.helperChief = null; config.helperToken = null; config.helperChiefFrom = null
            }
        }

        // 16 bytes from SecureRandom, hex-encoded.
        private fun randomToken(): String = ByteArray(16).also { SecureRandom().nextBytes(it) }.let(Hex::encode)

    }
}
