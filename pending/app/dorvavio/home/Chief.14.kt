package app.dorvavio.home

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

class Chief(
    private val drawer: Draw,
    private val memory: GardenMemory,
    private val machine: String,
) {
    private val helpers: Helpers? = helpersFrom(host)
    private val web = WebSearch()

    /** "/claude [N]" / "/claude MACHINE [N]" — your Claude Code sessions on your computers,
     *  read-only. With one computer the machine name may be omitted. */
    private suspend fun claude(args: String): String {
        val hs = helpers?.all.orEmpty()
        if (hs.isEmpty()) {
            return "Claude Code sessions come from a helper computer, and there are none yet. /helpers explains."
        }
        // The FIRST token picks a computer by whole name or by name prefix, ignoring case; a bare
        // number is a session index, which needs the one computer to be known.
        val first = args.substringBefore(' ')
        val named = if (first.isNotEmpty() && first.toIntOrNull() == null) {
            hs.firstOrNull { it.name.equals(first, true) || it.name.startsWith(first, true) }
        } else null
        val rest = if (named != null) args.substringAfter(' ', "").trim() else args
        val targets = if (named != null) listOf(named) else hs
        if (rest.isNotEmpty()) {
            val h = named ?: hs.singleOrNull()
                ?: return "Which computer? /claude ${hs.first().name} $rest"
            return helpers!!.ask(h, "claude.session", mapOf("session" to rest))
        }
        val parts = targets.map { h ->
            (if (targets.size > 1) "💻 ${h.name}\n" else "") + helpers!!.ask(h, "claude.sessions")
        }
        return parts.joinToString("\n\n") + "\n\n/claude N shows one session."
    }

    private fun gardenList(): String =
        memory.gardens().values.joinToString(", ").ifEmpty { "none yet (✨ in a garden → Full catch-up)" }

    private fun memoryOf(query: String): String {
        if (query.isEmpty()) {
            val all = memory.gardens().map { (id, name) -> "$name (${memory.current(id).size})" }
                .joinToString(", ").ifEmpty { "nothing yet" }
            return "What I remember, by garden: $all\n/memory GARDEN shows one."
        }
        val g = memory.find(query) ?: return "Which garden? I remember: ${gardenList()}"
        val facts = memory.current(g)
        if (facts.isEmpty()) return "Nothing remembered about ${memory.gardens()[g]}."
        return "🧠 ${memory.gardens()[g]}\n" +
            facts.withIndex().joinToString("\n") { (i, f) -> "${i + 1}. ${f.text}" } +
            "\n\n/forget ${memory.gardens()[g]} N drops one; /forget ${memory.gardens()[g]} drops all."
    }

    /** "garden N" forgets fact N; bare "garden" clears everything about that garden (facts,
     *  debates, the last catch-up). */
    private suspend fun forget(args: String): String {
        val n = args.substringAfterLast(' ').toIntOrNull()
        val name = if (n != null) args.substringBeforeLast(' ').trim() else args
        val g = memory.find(name) ?: return "Which garden? I remember: ${gardenList()}"
        val label = memory.gardens()[g]
        val removed = memory.forget(g, n)
        return when {
            n == null -> "Forgot everything about $label ($removed facts, its debates and last catch-up)."
            removed == 0 -> "There's no fact $n for $label."
            else -> "Forgot fact $n about $label."
        }
    }

    private fun help(): String = buildString {
        appendLine("Commands:")
        appendLine("/help or /commands: this list")
        appendLine("/find WORDS: search my files")
        appendLine("/folders: the folders I can read")
        appendLine("/model: the model I'm using")
        appendLine("/model NAME: switch model")
        if (web.enabled) appendLine("/check CLAIM: fact-check a claim, with sources")
        if (drawer.enabled) appendLine("/draw WHAT: make a picture (or say \"draw …\")")
        if (!helpers?.all.isNullOrEmpty()) {
            appendLine("/handoff PROJECT: BRIEF: start Claude Code on your computer (or say \"hand off to PROJECT …\"); /handoff PROJECT on MACHINE: BRIEF runs it there or not at all")
            appendLine("/think PROJECT: QUESTION: brainstorm with Claude Code, read-only (or say \"brainstorm with PROJECT …\")")
            appendLine("/reply [N:] TEXT: answer the latest Claude session, or session N from /claude (or say \"tell Claude …\"); with several computers, /reply COMPUTER N: TEXT")
            appendLine("/go [N] [MORE]: turn the plan you agreed into a handoff (or say \"go ahead\")")
            appendLine("Sessions you start at the Mac with the Dorvavio channel hear /reply too, and their permission prompts come here: say \"allow\" or \"deny\"")
            appendLine("/notify [here|home|test]: where handoff notices (done, needs you, failed) go; test sends a fake one to check the push")
        }
        appendLine("/dashboard: a private link to all your catch-ups on a big screen")
        if (!helpers?.all.isNullOrEmpty()) appendLine("/recipes: the jobs your computers run for you (like /backup), and how to ask for each")
        appendLine()
        appendLine("/memory [GARDEN]: what I remember about your gardens")
        appendLine("/forget GARDEN [N]: forget one fact, or everything about a garden")
        appendLine("/last GARDEN: the latest catch-up of a garden")
        appendLine()
        if (!helpers?.all.isNullOrEmpty()) {
            appendLine("/helpers: your other computers I can ask")
            appendLine("/inventory [NAME]: what each computer is and can do (hardware, tools, capabilities, recipes, repos)")
            appendLine("/update [force]: every computer pulls main, builds and restarts itself (only main, so only merged code; /update COMMIT goes back to an earlier one); force restarts under running Claude Code sessions. /update check: who runs what")
            appendLine("/claude: your Claude Code sessions there (read-only); /claude N for one")
            appendLine()
        }
        appendLine("For a full catch-up of another garden (summary, debates, the three perspectives): tap ✨ in that garden, then Full catch-up from Home.")
        appendLine()
        append("Or just ask me anything, or about your files: \"find the lease PDF\". I can only read, and only the shared folders.")
        if (web.enabled) append(" I can search the web too. One answer uses the web or your files, never both.")
    }

    // The tools Claude may call; the *_on and claude_* ones only when there are helper computers.
    // Each parameter is a string, given as name to description.
    private fun tools(scope: ToolScope): JsonArray = buildJsonArray {
        fun tool(name: String, description: String, vararg params: Pair<String, String>) {
            if (!scope.allows(name)) return
            add(buildJsonObject {
                put("name", name)
                put("description", description)
                putJsonObject("input_schema") {
                    put("type", "object")
                    putJsonObject("properties") {
                        for ((key, about) in params) {
                            putJsonObject(key) {
                                put("type", "string")
                                put("description", about)
                            }
                        }
                    }
                    putJsonArray("required") { params.forEach { add(it.first) } }
                }
            })
        }
        tool("find_files", "Search the owner's shared folders (file names and contents).",
            "query" to "words to search for")
        tool("list_folder", "List a folder in the shared folders, newest first.",
            "path" to "folder path, ~ allowed")
        tool("read_file", "Read a text file or document (PDF, Word) in the shared folders.",
            "path" to "file path, ~ allowed")
        if (web.enabled) {
            tool("web_search", "Search the web: current news, markets, prices, facts, or checking a claim. Returns titles, links and snippets.",
                "query" to "a short search query (never file contents)")
        }
        val hs = helpers?.all.orEmpty()
        if (hs.isNotEmpty()) {
            val machine = "machine" to "which computer: ${hs.joinToString(" or ") { it.name }}"
            tool("find_files_on", "Search the shared folders on another of the owner's computers.",
                machine, "query" to "words to search for")
            tool("list_folder_on", "List a shared folder on another of the owner's computers.",
                machine, "path" to "folder path, ~ allowed")
            tool("read_file_on", "Read a file in the shared folders on another of the owner's computers.",
                machine, "path" to "file path, ~ allowed")
            tool("claude_sessions", "List the owner's Claude Code (coding agent) sessions on a computer: what each is working on, and whether it is working, idle, or closed, and which ones need the owner's answer (NEEDS YOUR ANSWER).",
                machine)
            tool("claude_session", "The recent back-and-forth of one Claude Code session.",
                machine, "session" to "its number in claude_sessions, or its name")
        }
    }

}
