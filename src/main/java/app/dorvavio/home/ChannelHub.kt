package app.dorvavio.home

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Local bridge for Claude Code sessions.
 *
 * Sessions dial in over HTTP on loopback, open a channel, long-poll for
 * messages and verdicts, and post replies and permission requests that
 * are queued for the user.
 */
class ChannelHub(
    private val config: HomeConfig,
    private val note: (String) -> Unit,
) {
    data class Event(
        /** "reply" or "permission". */
        val kind: String,
        val session: String,
        val name: String,
        val text: String,
        val request: String? = null,
    )

    /**
     * A Claude Code session attached right now.
     *
     * [inbox] queues events headed into the session: user messages, and
     * permission verdicts.
     */
    data class Live(
        val id: String,
        val session: String,
        val name: String,
        val cwd: String,
        val inbox: LinkedBlockingQueue<JsonObject> = LinkedBlockingQueue(),
        @Volatile var seen: Long = System.currentTimeMillis(),
    )

    private val live = ConcurrentHashMap<String, Live>()

    /** Events coming out of the sessions, headed for the user. */
    private val outbox = LinkedBlockingQueue<Event>()

    /** Which session asked each pending permission request. */
    private val asked = ConcurrentHashMap<String, String>()

    fun listening() = run {
        // Sessions not seen for 90 seconds are dropped.
        val cutoff = System.currentTimeMillis() - 90_000
        live.values.removeIf { it.seen < cutoff }
        live.values.associateBy { it.session }
    }

    private val json = Json { ignoreUnknownKeys = true }

    private var server: HttpServer? = null

    /**
     * Listen for Claude Code sessions on 127.0.0.1:[PORT].
     *
     * Loopback only, and every call must carry the local token.
     */
    fun start(port: Int = PORT): Boolean {
        stop()
        val token = token(config)
        val s = runCatching {
            HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16)
        }.getOrElse {
            note("channel: can't listen on 127.0.0.1:$port: ${it.message}")
            return false
        }
        s.createContext("/channel/") { ex ->
            runCatching {
                if (ex.requestHeaders.getFirst("X-Dorvavio-Token") != token) {
                    send(ex, 403, buildJsonObject { put("error", "token") })
                    return@runCatching
                }
                handle(ex)
            }.onFailure { e ->
                // Report the failure to the caller.
                runCatching {
                    send(ex, 500, buildJsonObject { put("error", e.message ?: "failed") })
                }
            }
        }
        // Every host holds one /next open for up to the wait window.
        s.executor = Executors.newCachedThreadPool { r ->
            Thread(r, "dorvavio-channel").apply { isDaemon = true }
        }
        s.start()
        server = s
        note("channel: listening for Claude Code sessions on 127.0.0.1:$port")
        return true
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(ex: HttpExchange) {
        val body = runCatching {
            json.parseToJsonElement(ex.requestBody.readAllBytes().toString(Charsets.UTF_8)).jsonObject
        }.getOrDefault(JsonObject(emptyMap()))
        fun arg(k: String) = body[k]?.jsonPrimitive?.content ?: ""

        when (ex.requestURI.path.removePrefix("/channel/")) {
            /** A Claude Code process says it is up. */
            "open" -> {
                val l = Live(
                    id = randomId(),
                    session = arg("session"),
                    name = arg("name").ifEmpty { File(arg("cwd")).name },
                    cwd = arg("cwd"),
                )
                // Drop an older entry for the same session.
                live.values.removeIf { it.session == l.session && l.session.isNotEmpty() }
                live[l.id] = l
                note("channel: ${l.name} (${l.session.take(8)}) is listening")
                send(ex, 200, buildJsonObject { put("id", l.id) })
            }

            /** The process is going away. */
            "close" -> {
                live.remove(arg("id"))?.let { note("channel: ${it.name} stopped listening") }
                send(ex, 200, JsonObject(mapOf("ok" to JsonPrimitive(true))))
            }

            /** Send a message from the session to the user. */
            "reply" -> {
                val l = live[arg("id")]
                if (l == null) {
                    send(ex, 404, buildJsonObject { put("error", "unknown") })
                    return
                }
                outbox.put(
                    Event("reply", l.session, l.name, ClaudeSessions.redact(arg("text"))
                        .take(3500))
                )
                send(ex, 200, JsonObject(mapOf("ok" to JsonPrimitive(true))))
            }

            /** Ask the user for clearance. */
            "permission" -> {
                val l = live[arg("id")] ?: run {
                    send(ex, 404, buildJsonObject { put("error", "unknown") }); return
                }
                // Making a repository public is refused outright
                // instead of asked.
                val called = arg("tool_name") + " " + arg("description") + " " + arg("input_preview")
                if (makesPublic(called)) {
                    l.inbox.put(buildJsonObject {
                        put("type", "verdict")
                        put("request_id", arg("request_id"))
                        put("behavior", "deny")
                    })
                    // Tell the user why the request was refused.
                    outbox.put(
                        Event("reply", l.session, l.name,
                            "I refused a request to make a repository public: private " +
                            "repos never become public from here.")
                    )
                    note("channel: refused ${arg("tool_name")} (would make a repo public) in ${l.name}")
                    send(ex, 200, JsonObject(mapOf("ok" to JsonPrimitive(true))))
                    return
                }
                val preview = run {
                    val head = (arg("tool_name") + ": " + arg("description")).trim()
                    val input = arg("input_preview").ifBlank { null }
                        ?.let { "\n" + ClaudeSessions.redact(it).take(400) }
                        ?: ""
                    head + input
                }
                outbox.put(Event("permission", l.session, l.name, preview, arg("request_id")))
                send(ex, 200, JsonObject(mapOf("ok" to JsonPrimitive(true))))
            }

            /**
             * Hand the session its next events, waiting up to 25 seconds
             * for the first one.
             */
            "next" -> {
                val l = live[arg("id")] ?: run {
                    send(ex, 404, buildJsonObject { put("error", "unknown") }); return
                }
                l.seen = System.currentTimeMillis()
                val wait = arg("wait").toLongOrNull()?.coerceIn(1, 25) ?: 25
                val first = l.inbox.poll(wait, TimeUnit.SECONDS)
                val all = listOfNotNull(first) + generateSequence { l.inbox.poll() }.toList()
                l.seen = System.currentTimeMillis()
                send(ex, 200, buildJsonObject { put("events", JsonArray(all)) })
            }

            else -> send(ex, 404, buildJsonObject { put("error", "no such call") })
        }
    }

    /** Queue a message for a listening session; false when none is listening. */
    fun deliver(session: String, text: String): Boolean {
        val l = listening()[session] ?: return false
        l.inbox.put(buildJsonObject {
            put("type", "message")
            put("text", text)
        })
        return true
    }

    /** Forward the user's answer to the session that asked. */
    fun verdict(request: String, allow: Boolean): Boolean {
        val session = asked.remove(request) ?: return false
        val l = live.values.firstOrNull { it.session == session } ?: return false
        l.inbox.put(buildJsonObject {
            put("type", "verdict")
            put("request_id", request)
            put("behavior", if (allow) "allow" else "deny")
        })
        return true
    }

    /** Pull pending events, remembering which session is waiting on each. */
    fun drain(): List<Event> {
        val out = generateSequence { outbox.poll() }.toList()
        out.forEach { e -> e.request?.let { asked[it] = e.session } }
        return out
    }

    private fun send(ex: HttpExchange, code: Int, body: JsonObject) {
        val b = body.toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(code, b.size.toLong())
        ex.responseBody.use { it.write(b) }
    }

    companion object {
        const val PORT = 7470

        const val OUTBOX = "claude.outbox"
        const val VERDICT = "claude.verdict"

        private fun randomId(): String =
            ByteArray(9).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

        /** The local token, minted once and kept in the config directory. */
        fun token(config: HomeConfig): String {
            val f = File(config.dir, "channel.token")
            if (!f.isFile) {
                config.dir.mkdirs()
                f.writeText(randomId())
                // owner-only access
                f.setReadable(false, false)
                f.setReadable(true, true)
                f.setWritable(false, false)
                f.setWritable(true, true)
            }
            return f.readText().trim()
        }
    }
}
