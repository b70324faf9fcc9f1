package app.dorvavio.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject

class Chief(
    private val config: HomeConfig,
    private val store: HandoffQueue.Store,
    private val channels: HelperChannels,
    private val files: HelperFiles,
    private val queue: HandoffQueue,
    private val approffTalk: AppRoffTalkTalk,
    private val reach: HomeReach,
    private val languageModel: LanguageModel,
    private val deskModel: String?,
    private val calendar: CalendarHelper,
    private val helpers: Helpers?,
    private val mesh: MeshIdentity,
    private val buzz: Buzz,
    private val speak: suspend (String) -> Unit,
    private val note: (String) -> Unit,
    private val scope: CoroutineScope,
) {
    // The newest pending permission request: (helper, request id). "allow"/"deny" answer it.
    @Volatile private var lastPermission: Pair<HelperLink, String>? = null
    @Volatile private var lastTalk: Pair<HelperLink, String>? = null  // where the conversation is: (helper, "live:<session>" or job id)

    // Polls every helper computer for its session events and forwards replies and
    // permission requests to the home garden.
    private suspend fun listenToDeskSessions() {
        // Reads one text field of an event.
        fun field(e: JsonObject, k: String): String = e[k].str("")

        // A helper that fails must not end this loop: it goes quiet for a minute and
        // the loop goes around again.
        val away = mutableMapOf<String, Long>()              // helper name -> quiet until this time
        while (true) {
            delay(4_000)
            val garden = config.homeGarden ?: continue
            for (h in helpers?.all.orEmpty()) {
                if ((away[h.name] ?: 0L) > System.currentTimeMillis()) continue
                val events = try {
                    helpers!!.channelEvents(h)
                } catch (e: Throwable) {
                    away[h.name] = System.currentTimeMillis() + 60_000
                    continue
                }
                for (e in events) {
                    when (field(e, "kind")) {
                        "reply" -> {
                            lastTalk = h to "live:${field(e, "session")}"
                            chunks("💬 ${field(e, "name")}: ${field(e, "text")}")
                                .forEach { send(garden, it) }
                        }
                        "permission" -> {
                            lastPermission = h to field(e, "request")
                            send(garden, "🔐 ${field(e, "name")} asks to use " +
                                "${field(e, "text")}\n\nSay \"allow\" or \"deny\" (" +
                                "${field(e, "request")}).")
                        }
                    }
                }
            }
        }
    }

    // Sends a talk, reply or go request to the right helper computer and returns what to tell the user.
    private suspend fun converse(op: String, args: Map<String, String>, target: String?,
                                 gardenID: String, only: HelperLink?): String {
        val hs = if (only != null) listOf(only) else helpers?.all.orEmpty()
        if (hs.isEmpty()) return "Talking to Claude Code needs a helper computer, and there are none yet. /helpers explains."
        // A lone number is a session on ONE computer (numbers restart at 1), so with several
        // computers the user has to say which one.
        if (target != null && target.all { it.isDigit() } && hs.size > 1)
            return "Session $target is a different session on each computer (/claude numbers each one's " +
                "from 1). Say which computer: ${if (op == "claude.go") "/go" else "/reply"} " +
                "${hs.first().name} $target" + (if (op == "claude.go") "" else ": …")
        // A talk goes to the computers its project routes to; a named session goes to every
        // computer; otherwise the last conversation continues.
        val live = lastTalk
        val route: Pair<List<HelperLink>, Map<String, String>> = when {
            op == "claude.talk" -> {
                val routed = helpers!!.route("${args["project"]} ${args["prompt"]}")
                // Nothing routed? Ask every computer.
                (routed.ifEmpty { hs }) to args + ("project" to
                    config.projectFor(args["project"].orEmpty()))
            }
            target != null -> hs to args + ("target" to target)
            // Continue the last conversation when it is on an allowed computer.
            live != null && (only == null || only == live.first) ->
                listOf(live.first) to args + ("target" to live.second)
            // No session known: a reply asks every computer with an empty target.
            op == "claude.reply" -> hs to args + ("target" to "")
            else -> return "Which session? /claude lists them; then /reply N: … or /go N."
        }
        // Ask each computer in turn until one takes it.
        var said = ""
        for (h in route.first) {
            val (text, id) = try { helpers!!.askFull(h, op, route.second) } catch (e: Throwable) {
                said = "${h.name}: ${e.message}"; continue
            }
            said = text
            if (id == null) continue       // not its session — the next one owns it
            note("chief: ${op.removePrefix("claude.")} $id on ${h.name}")
            lastTalk = h to id
            if (id.startsWith("live:"))
                return "💬 $text Its answer comes here."
            scope.launch { watch(h, id, gardenID) }
            return if (op == "claude.go")
                "🚀 $text\nIt edits and tests only, never pushes. I'll tell you here when it's done or needs you."
                else "💭 $text I'll read you the answer here."
        }
        return said.ifEmpty { "No computer could take that." }
    }
}
