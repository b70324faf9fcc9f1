package app.dorvavio.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The Chief of Staff on the home machine: hands briefs off to staff machines
 * that have Claude Code, and says where handoff notices (done, needs you,
 * failed) are sent.
 */
class Chief(private val config: HomeConfig, private val note: (String) -> Unit, private val scope: CoroutineScope) {

    private val queue = HandoffQueue()
    private val machine = System.getenv("HOSTNAME")?.substringBefore('.')?.ifBlank { "mac" } ?: "mac"
    // The staff machines a handoff can go to.
    private val helpers: Helpers? = Helpers(queue, note)


    // Hands the brief to the best-fitting staff machine, or to the one named in
    // `computer`, then returns a short acknowledgement for the chat.
    private suspend fun dispatch(project: String, brief: String, gardenID: String?, computer: String, job: HandoffQueue.Job?): String {
        val staff = helpers?.all.orEmpty()
        if (staff.isEmpty()) {
            return "A handoff needs a staff machine with Claude Code, and there are none yet. /helpers explains."
        }
        // Order Staff by fit, unless "on <machine>" names the pick; a named
        // machine that can't take it fails loudly with the reason.
        val needs = config.projectNeeds[project.lowercase()].orEmpty()
        val order = if (computer.isNotBlank()) {
            listOf(helpers!!.named(computer, project, needs).getOrElse {
                return "I couldn't hand that off. ${it.message}"
            })
        } else {
            helpers!!.handoffOrder(project, brief, needs, config.projectMachines[project.lowercase()])
        }
        // When a machine is up but none has what the project needs, say so
        // instead of the plain offline line, which would invite waiting.
        if (order.isEmpty() && needs.isNotEmpty() && staff.any { helpers!!.online(it) != false }) {
            return "No staff machine that's up has what $project needs (${needs.joinToString(" and ")}), so the handoff didn't start. Wake the one that has it, or name a machine. (svayad set needs $project off drops the requirement.)"
        }
        // Each machine in the order gets one try; a refusal or an error moves
        // on to the next.
        if (order.isEmpty()) {
            return "Every staff machine is away right now (${staff.joinToString { it.name }}), so nothing can take it. It needs one of them back."
        }
        var said = ""
        val tried = ArrayList<String>()
        for (choice in order) {
            val h = choice.machine
            val r = runCatching {
                helpers!!.askFull(h, "handoff.start", mapOf("project" to project, "brief" to brief))
            }
            val e = r.exceptionOrNull()
            if (e != null) { said = "${h.name}: ${e.message}"; tried.add(said); continue }
            val (msg, id) = r.getOrThrow()
            said = msg
            if (id != null) {
                note("chief: handoff $id on ${h.name}"
                    + " (${choice.why})"
                    + if (tried.isEmpty()) "" else " (after: ${tried.joinToString("; ")})")
                // Record on the queued job which machine claimed it.
                job?.let { j -> withContext(Dispatchers.IO) { queue.claimed(j, h.name, id, choice.why) } }
                // Watch the job and report back to the chat it came from.
                gardenID?.let { g -> scope.launch { watch(h, id, g, job) } }
                val after = if (tried.isEmpty()) "" else " (${tried.joinToString("; ")}.)"
                return "\uD83D\uDE80 Handed off to ${h.name}: ${choice.why}.$after $said\nIt edits and tests only, never pushes. I'll tell you here when it's done or needs you."
            }
            tried.add("${h.name}: $said")
        }
        val s = if (computer.isNotBlank()) " on ${order.single().machine.name}" else ""
        return "I couldn't hand that off$s. " + tried.joinToString(" ").ifEmpty { said }
    }

    private fun notify(word: String, here: String): String {
        val home = config.homeGarden
        /** Names the chat `g` for the reply: home, this chat, or another one. */
        fun where(g: String?): String = when (g) {
            null, home -> "the home chat"
            here -> "this chat"
            else -> "the chosen chat"
        }
        return when (word) {
            "here" -> { config.notifyGarden = here; "\uD83D\uDD14 Handoff notices (done, needs you, failed) now come to this chat." }
            "home" -> { config.notifyGarden = null; "\uD83D\uDD14 Handoff notices go back to ${where(null)} (Chief of Staff for the Claude connector)." }
            "test" -> {
                // Sends one sample notice 20 seconds from now, so a locked
                // phone shows whether it arrives as a push.
                val to = config.notifyGarden ?: here
                scope.launch {
                    delay(20_000)
                    chunks(HandoffNotice.test(machine).text()).forEach { send(to, it) }
                    note("chief: test notice in ${to.take(8)}")
                }
                "\uD83D\uDD14 A test \"done\" notice comes to ${where(to)} in 20 seconds. Lock your phone now; it should arrive as a push."
            }
            else -> "\uD83D\uDD14 Handoff notices go to ${where(config.notifyGarden)}. " +
                "/notify here moves them to a chat, /notify home puts them back, /notify test sends a test."
        }
    }

}
