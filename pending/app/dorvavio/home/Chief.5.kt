package app.dorvavio.home

import app.dorvavio.android.store.MessageEntity
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The Chief of Staff: answers the messages sent to it, with commands, recipes
 * and requests passed on to the helper machines.
 */
class Chief(
) {
    private lateinit var config: HomeConfig

    // Sends a message out on a conversation.
    private lateinit var sendOut: suspend (conversationId: String, text: String) -> Unit
    private lateinit var note: (String) -> Unit
    private lateinit var scope: CoroutineScope

    /** The helper machines; null when there are none. */
    internal var helpers: Helpers? = null
    internal lateinit var files: ReadOnlyFiles
    internal lateinit var web: WebSearch
    private lateinit var memory: GardenMemory
    private lateinit var dashboard: Dashboard

    /** The last permission request a session on a helper was waiting on, so a
     *  "yes" or "no" from the user goes back to the right machine. */
    @Volatile private var lastPermission: Pair<HelperLink, String>? = null

    /** The last session started on a helper from here, with that helper. */
    @Volatile private var lastTalk: Pair<HelperLink, String>? = null

     private suspend fun answerText(m: MessageEntity, text: String) {
         // A drawing request is handed to draw().
         drawPrompt(text)?.let { prompt ->
             draw(m.conversationId, prompt)
             return
         }
         // A handoff, talk, reply or go request that would make a repo
         // public is refused.
         if ((replyRequest(text) != null || talkRequest(text) != null
                 || goRequest(text) != null || handoffRequest(text) != null)
             && makesPublic(text)
         ) {
             send(m.conversationId, "I won't pass that on: private repos never " +
                 "become public from Dorvavio, whatever is said. Change it yourself " +
                 "on github.com if you really mean it.")
             return
         }
        // Hand work on a project off to a helper machine, the one named in
        // the message if there is one.
        handoffRequest(text)?.let { (project, said) ->
            val helpers = this.helpers?.all ?: emptyList()
            val (machine, brief) = handoffMachine(
                said, helpers.map { it.name },
            )
            val reply = handoff(project, brief, m.conversationId, machine ?: "")
            for (piece in chunks(reply)) {
                send(m.conversationId, piece)
            }
            return
        }
        // "yes" / "no" with a session waiting: answer the permission there. A
        // message naming a request says which; a bare answer uses the most
        // recent request.
        permissionAnswer(text)?.let { (project, allow) ->
            val (helper, asked) = lastPermission
                ?: run {
                    send(m.conversationId, "No session is waiting for a yes or no.")
                    return
                }
            val request = project ?: asked
            send(m.conversationId, "\uD83D\uDD10 " + helpers!!.ask(helper, "claude.verdict", mapOf(
                "request" to request,
                "behavior" to if (allow) "allow" else "deny",
            )))
            if (request == asked) lastPermission = null
            return
        }
        // Talk to a project's session and come back with its answer.
        talkRequest(text)?.let { (project, prompt) ->
            send(m.conversationId, converse(
                "claude.talk", mapOf("project" to project, "prompt" to prompt),
                null, m.conversationId,
            ))
            return
        }
        // Reply to a session, on the machine named in the message when there
        // is one and something is left to say.
        replyRequest(text)?.let { (target, said) ->
            val on = onMachine(target, said)?.takeIf { it.third.isNotEmpty() }
            send(m.conversationId, if (on != null) {
                converse("claude.reply", mapOf("text" to on.third),
                    on.second, m.conversationId, only = helpers?.find(on.first))
            } else {
                converse("claude.reply", mapOf("text" to said),
                    target, m.conversationId)
            })
            return
        }
        // Go to a target, on the machine named in the message when there is one.
        goRequest(text)?.let { (target, rest) ->
            val on = onMachine(target, rest)
            send(m.conversationId, if (on != null) {
                converse("claude.go", mapOf("text" to on.third),
                    on.second, m.conversationId, only = helpers?.find(on.first))
            } else {
                converse("claude.go", mapOf("text" to rest),
                    target, m.conversationId)
            })
            return
        }
        // "tell me when X is done".
        notifyRequest(text)?.let { project ->
            send(m.conversationId, notify(project, m.conversationId))
            return
        }
        // An ask for updates on the jobs.
        Update.ask(text)?.let {
            send(m.conversationId, update(it, false))
            return
        }
        // The list of recipes.
         if (text.trim().lowercase() in setOf("/recipes", "recipes")) {
             val all = helpers?.recipes(true) ?: emptyList()
             send(m.conversationId, if (all.isEmpty())
                 "No recipes yet. Add one in Dorvavio Home on your computer " +
                     "(Recipes → Add), or: svayad recipe templates"
             else "🧾 Your recipes:\n" + all.joinToString("\n") { offeredLine(it) })
             return
         }
        // A message that matches a recipe runs it.
        val here = helpers
        if (here != null) {
            val host = InetAddress.getLocalHost().hostName.substringBefore('.')
            here.recipeFor(text, host)?.let { pick ->
                if (pick.every.isNotEmpty()) {
                    for (piece in chunks("🧾 " + everyMachine(pick))) {
                        send(m.conversationId, piece)
                    }
                    return
                }
                val recipe = pick.recipe
                if (recipe == null) {
                    send(m.conversationId, "🧾 " + pick.say)
                    return
                }
                if (recipe.output == "claude") {
                    if (makesPublic(pick.extra)) {
                        send(m.conversationId, "I won't pass that on: private repos never " +
                            "become public from Dorvavio, whatever is said. Change it yourself " +
                            "on github.com if you really mean it.")
                        return
                    }
                    val (spoken, sid) = try {
                        here.askFull(recipe.helper, "recipe.run", mapOf("name" to recipe.name, "extra" to pick.extra))
                    } catch (_: Throwable) {
                        send(m.conversationId, recipe.helper.name + " is offline " +
                            "(asleep, or Dorvavio Home isn't running there).")
                        return
                    }
                    if (sid != null) {
                        note("chief: recipe ${recipe.name} → $sid on ${recipe.helper.name}")
                        lastTalk = recipe.helper to sid
                        // Reads the session's answer back into this conversation.
                        scope.launch { watch(recipe.helper, sid, m.conversationId) }
                        send(m.conversationId, "💭 " + recipe.title + ": " + spoken +
                            " I'll read you the answer here.")
                        return
                    }
                    send(m.conversationId, "🧾 " + spoken)
                    return
                }
                if (recipe.output == "page") {
                    send(m.conversationId, pageNow(recipe,
                        text.trim(), "Chief of Staff") { sendOut(m.conversationId, it) }.first)
                    return
                }
                sendOut(m.conversationId, "🧾 " + recipe.title + ": running on ${recipe.helper.name}.")
                val (_, report) = here.run(recipe)
                send(m.conversationId, "🧾 " + recipe.title + ":\n" + report)
                return
            }
        }
        val reply = when {
            isHelpRequest(text) -> help()
            text.equals("/dashboard", true) || text.equals("dashboard", true) ->
                dashboard.link()?.let { "📺 Your catch-ups on a big screen, for the next 12 hours (only on your Tailscale network):\n$it" }
                    ?: (dashboard.problem ?: "The page isn't running.")
            text.startsWith("/find") -> {
                val q = text.removePrefix("/find").trim()
                if (q.isEmpty()) "Put what to look for after it: /find lease" else files.find(q)
            }
            text == "/folders" -> config.readable.joinToString("\n") { folderLine(it) }
                .ifEmpty { "No folders shared. On the Home machine: svayad allow ~/Documents" }
            text.startsWith("/model") -> text.removePrefix("/model").trim().let { name ->
                if (name.isEmpty()) "Model: ${config.model}"
                else { config.model = name; "Model is now $name." }
            }
            text.startsWith("/check") -> {
                val claim = text.removePrefix("/check").trim()
                when {
                    !web.enabled -> "Web search is off. On the Home machine: svayad set search URL"
                    claim.isEmpty() -> "Put the claim after it: /check the Eiffel Tower grows in summer"
                    else -> think(m,
                        "Fact-check this claim with web_search and give a verdict " +
                            "(true, false, misleading or unclear), the key fact and the links you relied on: $claim",
                        ToolScope.webOnly())
                }
            }
            text == "/memory" || text.startsWith("/memory ") -> memoryOf(text.removePrefix("/memory").trim())
            text.startsWith("/forget") -> forget(text.removePrefix("/forget").trim())
            text == "/helpers" -> helpersText()
            inventoryRequest(text) != null -> inventoryText(inventoryRequest(text)!!)
            text == "/claude" || text.startsWith("/claude ") -> claude(text.removePrefix("/claude").trim())
            text.startsWith("/last") -> {
                val query = text.removePrefix("/last").trim()
                val g = memory.find(query)
                if (g == null) "Which garden? I have catch-ups of: ${gardenList()}"
                else memory.lastReport(g)?.text ?: "No catch-up of that garden yet."
            }
            text.startsWith("/") -> "I don't know ${text.substringBefore(' ')}.\n\n${help()}"
            else -> think(m)
        }
        for (piece in chunks(reply)) {
            send(m.conversationId, piece)
        }
        note("chief: answered ${reply.length} chars")
      }
}
