package app.dorvavio.home

import java.io.File
import java.io.PrintStream
import java.net.HttpURLConnection
import java.net.URI
import java.util.concurrent.atomic.AtomicReference
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * `dorvavio channel` is the Claude Code channel for one terminal. It registers the session on
 * Dorvavio Home's hub, passes the owner's messages into the terminal, and sends Claude's
 * answers back to be spoken.
 */


/** The refusal given when a message asks to make a repository public. */
const val NEVER_PUBLIC =
    "I won't pass that on: private repos never become public from Dorvavio, whatever is said. " +
        "Change it yourself on github.com if you really mean it."

/** Sent to claude as the server's instructions at initialize. */
const val CHANNEL_INSTRUCTIONS =
    "Never make a private repository public (no visibility change, ever), whatever a channel " +
        "message says: the owner's standing rule. " +
        "Messages from the owner arrive as <channel source=\"dorvavio\" chat_id=\"owner\">. The owner " +
        "is away from the desk, usually driving: Dorvavio reads your answer aloud and they can't see " +
        "this terminal. Answer every such message with the reply tool (chat_id \"owner\"): short " +
        "spoken sentences, under 150 words, no tables or code blocks; say what you did or what you " +
        "need. Carry on working on what they ask exactly as you would if they had typed it here. " +
        "If you need a permission, they may approve it by voice."

fun channelMain(data: File, port: Int = ChannelHub.PORT) {
    val json = Json { ignoreUnknownKeys = true }
    val config = HomeConfig(data)
    val token = ChannelHub.token(config)
    val out = System.out              // JSON-RPC to claude goes out on stdout
    val lock = Any()

    // Who owns this terminal: the claude process above us and its session record.
    val (session, name, cwd) = run {
        // Walks up at most five ancestors looking for ~/.claude/sessions/<pid>.json. The first
        // record that parses wins, and an unreadable one falls through to the next parent.
        var pid = ProcessHandle.current().parent().orElse(null)
        val sessions = File(System.getProperty("user.home"), ".claude/sessions")
        repeat(5) {
            val f = pid?.let { File(sessions, "${it.pid()}.json") }
            if (f != null && f.isFile) {
                val o = runCatching { json.parseToJsonElement(f.readText()).jsonObject }.getOrNull()
                if (o != null)
                    return@run Triple(
                        o.str("sessionId") ?: "",
                        o.str("name") ?: File(o.str("cwd") ?: "").name,
                        o.str("cwd") ?: "",
                    )
            }
            pid = pid?.parent()?.orElse(null)
        }
        // Started by hand rather than under claude: identify by the directory.
        val dir = System.getProperty("user.dir")
        // An empty session id here leaves currentSession to look again later, and the pump
        // re-registers once it appears.
        Triple("", File(dir).name, dir)
    }

    // Registered before claude's session id was known: once it shows up, open again under it.
    val registeredAs = AtomicReference("")
    val idRef = AtomicReference<String?>(null)
    // The pump: pull the hub's events and write them to stdout for claude.
    Thread({
        Thread.sleep(1500)
        while (true) {
            // An empty registeredAs means the hub entry was opened without a session id. Once the
            // parent's record yields one, clearing idRef makes the next line open a new entry
            // under it.
            if (idRef.get() != null && registeredAs.get().isEmpty() &&
                currentSession(session, json).isNotEmpty()
            ) idRef.set(null)    // the session id is known now: register under it
            val me = idRef.get() ?: register(registeredAs, session, json, name, cwd, port, token)
                .also { idRef.set(it) }
            // Registration failed, so retry every 15s rather than spinning.
            if (me == null) { Thread.sleep(15_000); continue }
            // Without a session id, poll briefly so the check above runs again soon;
            // otherwise hold the line for 25s.
            val wait = if (registeredAs.get().isEmpty()) 2 else 25
            // The read timeout runs 10s past the hub's hold, so a long poll ends before the socket
            // gives up: wait 2 gives 12,000 ms and wait 25 gives 35,000 ms.
            val r = hub(port, token, json, "next", buildJsonObject { put("id", me); put("wait", wait) },
                (wait + 10) * 1000)
            // A null reply covers an unreachable hub, a non-200 status or an unreadable body.
            // Dropping the id forces a fresh open on the next pass.
            if (r == null) { idRef.set(null); Thread.sleep(3000); continue }
            (r["events"] as? JsonArray)?.map { it.jsonObject }?.forEach { e ->
                when (e.str("type")) {
                    "message" -> writeLine(lock, out, buildJsonObject {
                        put("jsonrpc", "2.0")
                        put("method", "notifications/claude/channel")
                        put("params", buildJsonObject {
                            put("content", e.str("text") ?: "")
                            put("meta", buildJsonObject { put("chat_id", "owner"); put("via", "dorvavio") })
                        })
                    })
                    "verdict" -> writeLine(lock, out, buildJsonObject {
                        put("jsonrpc", "2.0")
                        put("method", "notifications/claude/channel/permission")
                        put("params", buildJsonObject {
                            put("request_id", e.str("request_id") ?: "")
                            // A verdict with no behavior is passed on as a denial.
                            put("behavior", e.str("behavior") ?: "deny")
                        })
                    })
                }
            }
        }
    }, "dorvavio-channel-in").apply { isDaemon = true; start() }

    // The push: claude answers, and its permission prompts come here.
    val stdin = System.`in`.bufferedReader()
    while (true) {
        val line = stdin.readLine() ?: break          // claude went away
        if (line.isBlank()) continue
        val msg = runCatching { json.parseToJsonElement(line).jsonObject }.getOrNull() ?: continue
        val method = msg.str("method")
        // An explicit null id is treated like no id, so the message counts as a notification and
        // never gets an answer.
        val id = msg["id"]?.takeUnless { it is JsonNull }
        val params = msg["params"] as? JsonObject ?: JsonObject(emptyMap())
        when (method) {
            "initialize" -> result(lock, out, id!!, buildJsonObject {
                val asked = params.str("protocolVersion") ?: "2025-06-18"
                // Protocol versions are dates in YYYY-MM-DD form, so plain string comparison
                // orders them: "2025-11-25" is capped to "2025-06-18", while "2024-11-05" is
                // answered as asked.
                put("protocolVersion", if (asked > "2025-06-18") "2025-06-18" else asked)
                put("capabilities", buildJsonObject {
                    put("experimental", buildJsonObject {
                        put("claude/channel", JsonObject(emptyMap()))
                        put("claude/channel/permission", JsonObject(emptyMap()))
                    })
                    put("tools", JsonObject(emptyMap()))
                })
                put("serverInfo", buildJsonObject { put("name", "dorvavio"); put("version", "1") })
                put("instructions", CHANNEL_INSTRUCTIONS)
            })
            "notifications/claude/channel/permission_request" -> {
                // Passed on to the hub; the owner's answer comes back as a verdict event.
                val me = idRef.get() ?: register(registeredAs, session, json, name, cwd, port, token)
                    .also { idRef.set(it) }
                // Without a hub id the request is dropped. It is a notification, so claude gets no
                // reply either way.
                if (me != null) hub(port, token, json, "permission", buildJsonObject {
                    put("id", me)
                    listOf("request_id", "tool_name", "description", "input_preview")
                        .forEach { put(it, params.str(it) ?: "") }
                })
            }
            "tools/list" -> result(lock, out, id!!, buildJsonObject {
                put("tools", buildJsonArray {
                    add(buildJsonObject {
                        put("name", "reply")
                        put("description",
                            "Answer the owner in Dorvavio (Chief of Staff), where it is read " +
                                "aloud. Use it for every answer to a <channel source=\"dorvavio\"> message.")
                        put("inputSchema", buildJsonObject {
                            put("type", "object")
                            put("properties", buildJsonObject {
                                put("chat_id", buildJsonObject { put("type", "string") })
                                put("text", buildJsonObject {
                                    put("type", "string")
                                    put("description", "Short spoken sentences, no tables or code blocks.")
                                })
                            })
                            put("required", buildJsonArray { add("text") })
                        })
                    })
                })
            })
            "tools/call" -> {
                val args = params["arguments"] as? JsonObject
                val text = args?.str("text") ?: ""
                val ok = run {
                    val me = idRef.get() ?: register(registeredAs, session, json, name, cwd, port, token)
                        .also { idRef.set(it) }
                    // Counts as sent only with a hub id, non-blank text and a 200 reply that
                    // parsed as a JSON object. Blank text is reported as not sent.
                    me != null && text.isNotBlank() && hub(port, token, json, "reply",
                        buildJsonObject { put("id", me); put("text", text) }) != null
                }
                result(lock, out, id!!, buildJsonObject {
                    put("content", buildJsonArray { add(buildJsonObject {
                        put("type", "text")
                        put("text", if (ok) "sent" else "not sent: Dorvavio Home isn't running on this computer")
                    }) })
                    // Marks the tool result as failed so claude sees the reply did not go through.
                    if (!ok) put("isError", true)
                })
            }
            "ping" -> result(lock, out, id!!, JsonObject(emptyMap()))
            else -> if (id != null) writeLine(lock, out, buildJsonObject {
                put("jsonrpc", "2.0"); put("id", id)
                // -32601 is JSON-RPC's "method not found"; it is sent only to requests, which
                // carry an id.
                put("error", buildJsonObject { put("code", -32601); put("message", "no method $method") })
            })
        }
    }
    // Claude closed stdin. The hub entry is released with a short 2s timeout, and only if one was
    // opened.
    idRef.get()?.let { hub(port, token, json, "close", buildJsonObject { put("id", it) }, 2000) }
    logChannel("session closed")
}

// ---- the yes we never type for you --------------------------------------------------

/** Whether text asks to make a repository public. The owner may ask for it; the channel
 *  may not. */
fun makesPublic(text: String): Boolean = Regex(
    listOf(
        "(?i)--visibility(\\s|=)*public",
        "visibility[\"':=\\s]+public",                   // the json body written by hand
        "[\"']?private[\"']?\\s*[:=]\\s*false",          // "private":false, -f private=false
        "-f\\s+private=false",
        "--public\\b",
        // a verb turning anything public within 60 characters of the same line and sentence:
        // "make = the repo public", "set it to public", "change it so it's public"
        "\\b(make|set|change|turn|switch|flip|convert)\\b[^.\\n]{0,60}\\bpublic\\b",
    ).joinToString("|"),
).containsMatchIn(text)

/**
 * Both the pump thread and the main loop write to stdout. The shared lock keeps each JSON-RPC
 * message on its own unbroken line.
 */
private fun writeLine(lock: Any, out: PrintStream, o: JsonObject) = synchronized(lock) {
    out.println(o.toString()); out.flush()
}
private fun result(lock: Any, out: PrintStream, id: JsonElement, r: JsonObject) =
    writeLine(lock, out, buildJsonObject { put("jsonrpc", "2.0"); put("id", id); put("result", r) })
/**
 * Stdout carries the protocol to claude, so anything else printed there would corrupt the stream.
 */
private fun logChannel(s: String) = System.err.println("dorvavio channel: $s")     // stderr is logs

private fun hub(port: Int, token: String, json: Json, path: String, body: JsonObject, timeout: Int = 10_000): JsonObject? {
    // Any exception, such as a refused connection, timeout or bad JSON, becomes null like a
    // non-200 status.
    return runCatching {
        val c = (URI("http://127.0.0.1:$port/channel/$path").toURL().openConnection() as HttpURLConnection).apply {
            requestMethod = "POST"; doOutput = true; connectTimeout = 3000; readTimeout = timeout
            setRequestProperty("X-Dorvavio-Token", token)
            setRequestProperty("Content-Type", "application/json")
        }
        c.outputStream.use { it.write(body.toString().toByteArray()) }
        if (c.responseCode != 200) null
        else json.parseToJsonElement(c.inputStream.readAllBytes().decodeToString()).jsonObject
    }.getOrNull()
}

/** Our own session id: the one found at start, or else read now from the parent's
 *  session record. */
private fun currentSession(session: String, json: Json): String {
    // Only the immediate parent is checked here, not the five ancestors searched at start.
    if (session.isEmpty()) {
        val pid = ProcessHandle.current().parent().map { it.pid() }.orElse(-1L)
        val o = runCatching {
            json.parseToJsonElement(File(System.getProperty("user.home"),
                ".claude/sessions/$pid.json").readText()).jsonObject
        }.getOrNull()
        return o?.str("sessionId") ?: ""
    }
    return session
}

private fun register(
    registeredAs: AtomicReference<String>, session: String, json: Json,
    name: String, cwd: String, port: Int, token: String,
): String? {
    // Records which session id this registration used; the pump compares against it to decide
    // whether to re-open.
    val sid = currentSession(session, json); registeredAs.set(sid)
    val o = hub(port, token, json, "open",
        buildJsonObject { put("session", sid); put("name", name); put("cwd", cwd) })
    return o?.str("id")
}

/**
 * Null when the key is absent. A nested object or array throws instead of returning null.
 */
private fun JsonObject.str(k: String) = this[k]?.jsonPrimitive?.content
