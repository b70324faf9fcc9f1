package app.dorvavio.home

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The Chief of Staff. It relays what is asked from a Claude chat or the Dorvavio Home window
 * to the staff machines and keeps a log of the commands it ran.
 */
class Chief(
    private val config: HomeConfig,
    private val note: (String) -> Unit,
    private val helpers: Helpers? = null,
    private val commands: CommandLog,
    private val machine: String,
) {
    private suspend fun replyFromConnector(session: String, message: String, computer: String): String {
        if (makesPublic(message)) {
            return "I won't pass that on: private repos never become public from Dorvavio, whatever is said. Change it yourself on github.com if you really mean it."
        }
        val garden = config.homeGarden
            ?: return "There's no Chief of Staff garden yet for the answer to arrive in."
        val only = computer.takeIf { it.isNotBlank() }?.let {
            helpers?.find(it) ?: return "No staff machine called \"$it\". home_status lists them."
        }
        val target = session.trim().removePrefix("#").ifEmpty { null }
        // A bare number names a different session on each computer.
        if (only == null && target != null && target.all { it.isDigit() } && (helpers?.all?.size ?: 0) > 1) {
            return "Session $target is a different session on each computer. Pass computer too (home_status shows which computer each numbered session is on), or the session's name."
        }
        val said = converse(
            "claude.reply", mapOf("text" to message.trim()), target, garden, only
        )
        if (said.startsWith("\uD83D\uDCAD") || said.startsWith("\uD83D\uDCAC")) {
            send(garden, "↪️ Said from a Claude chat to ${target ?: "the latest session"}: ${message.trim().take(600)}")
        }
        return said
            .replace("I'll read you the answer here.", "Its answer will arrive in the Chief of Staff garden; home_status shows it too.")
            .replace("Its answer comes here.", "Its answer will arrive in the Chief of Staff garden.")
    }

    private suspend fun update(a: Update.Ask, fromConnector: Boolean): String {
        val h = helpers ?: return "There are no staff machines to update."
        if (h.all.isEmpty()) return "There are no staff machines to update."
        when (a) {
            is Update.Ask.Bad -> return a.why
            is Update.Ask.Start -> {
                if (fromConnector && (a.ref != "main" || a.force)) {
                    return "From a Claude chat I only update to main, and never forced. For /update ${a.ref}${if (a.force) " force" else ""}, say it in Chief of Staff."
                }
                val said = h.update(a.ref, a.force)
                if (fromConnector) {
                    (config.notifyGarden ?: config.homeGarden)?.let {
                        send(it, "↪️ /update ${a.ref} asked from a Claude chat.\n$said")
                    }
                }
                return said
            }
            is Update.Ask.Check -> {
                try { h.heartbeat() } catch (e: Throwable) {}
                val want = config.updateWant
                return "Chief on $machine: build ${Build.commit}\n" +
                    (if (want == null) "No /update asked yet.\n" else "Last /update: ${want.ref}${if (want.force) " (forced)" else ""}, ${want.id}\n") +
                    h.updateLines(want)
            }
        }
    }

    suspend fun askFromWindow(said: String, machine: String? = null): String {
        if (!CommandLog.windowAskable(said)) return "The window can only ask for a recipe or /update check."
        val at = System.currentTimeMillis()
        note("chief: ${said.trim()} asked from the window${machine?.let { " on $it" } ?: ""}")
        val answer = try {
            askRecipeNow(said.trim(), "Dorvavio Home window")
        } catch (e: Throwable) {
            "Couldn't run it: ${e.message}"
        }
        commands.add(Command(at, said.trim(), "Dorvavio Home window", answer, CommandLog.stateOf(answer)))
        return answer
    }

    private suspend fun askRecipe(said: String): String {
        val at = System.currentTimeMillis()
        val it = askRecipeNow(said, "Claude chat")
        if (CommandLog.isCommand(said)) {
            commands.add(Command(at, said.trim(), "Claude chat", it, CommandLog.stateOf(it)))
        }
        return it
    }

    private suspend fun everyMachine(pick: Helpers.Pick): String = coroutineScope {
        val all = helpers?.all ?: return@coroutineScope "There are no staff machines on this tailnet yet."
        if (all.isEmpty()) return@coroutineScope "There are no staff machines on this tailnet yet."
        val time = withTimeoutOrNull(90_000L) {
            all.map { h ->
                async { single(h, pick) ?: "$machine: but nothing came back (is its Good Computer on?)" }
            }.awaitAll().joinToString("\n\n")
        }
        time ?: "$machine: not everything came back yet (offloaded prompts can take a few minutes; ask again for the rest, or attach the cloud). In time so far:"
    }
}
