package app.dorvavio.home

import java.util.concurrent.ConcurrentHashMap

class Helpers(
    private val status: Route.() -> Verdict?,
    /** What each machine reports it can do: discovered label -> its skill names.
     *  A machine that can't do what the work needs isn't a pick. A machine with
     *  no entry has reported nothing: unknown, not "none". */
    private val skills: ConcurrentHashMap<String, Set<String>> = ConcurrentHashMap(),
) {
    private val names = ConcurrentHashMap<String, String>()

    /** Resolve a friendly name to a link, failing helpfully. */
    fun named(name: String, project: String, needs: Set<String> = emptySet()): Result<Choice> = runCatching {
        val n = name.trim()
        val h = getAll().firstOrNull { it.name.equals(n, true) }
            ?: getAll().singleOrNull { n.length >= 3 && it.name.startsWith(n, true) }
            ?: throw IllegalStateException("There's no staff machine called \"$n\". Staff: " +
                getAll().joinToString { it.name }.ifEmpty { "none" } + ".")
        if (online(h) == false) throw IllegalStateException(
            "${h.name} is asleep or away (Dorvavio Home isn't answering there), so the handoff didn't " +
                "start. Wake it, or leave the machine out and I'll pick one.")
        // A named machine that can't do the work is rejected here, and the
        // reason says which machines can.
        val missing = lacking(h, needs)
        if (missing.isNotEmpty()) {
            val able = getAll().filter {
                it != h && lacking(it, needs).isEmpty() && skills[it.name] != null
            }.map { it.name }
            throw IllegalStateException("${h.name} can't take $project work: " +
                "$project needs ${needs.joinToString(" and ")}, and " +
                "${h.name} hasn't got ${missing.joinToString(" or ")}." +
                (if (able.isEmpty()) "" else " ${able.joinToString(" or ")} has.") +
                " The handoff didn't start.")
        }
        Choice(h, "you asked for ${h.name}" + verdict(h)?.takeIf { it.level > 0 }
            ?.let { " (it's ${it.word.lowercase()} right now: ${it.why}, so it may be slow)" }.orEmpty())
    }

    /** Handoff order: the preferred machine first when it's up, then the capable
     *  machines by level, those holding the `project` repo first among equals. */
    fun handoffOrder(project: String, brief: String, needs: Set<String> = emptySet(),
                     preferred: String? = null): List<Choice> {
        val own = preferred?.let { p -> getAll().firstOrNull { it.name.equals(p, true) } }
        val kind = kindOf("$project $brief")
        // Hard filter: a machine must have every needed skill; the repo is only a soft signal.
        val able = route("$project $brief", byLoad = false).filter {
            it != own && lacking(it, needs).isEmpty() && (needs.isEmpty() || skills[it.name] != null)
        }
        val byRepo = able.sortedWith(compareBy { if (hasRepo(it, project) == true) 0 else 1 })
        val rest = byRepo.sortedBy { level(it) }
        // Names the repo-holding machine that was passed over for a lower-level one.
        val passed = byRepo.firstOrNull().takeIf { it != rest.firstOrNull() }
            ?.let { p -> verdict(p)?.let { "${p.name} is ${it.word.lowercase()} (${it.why}), so " } }
            .orEmpty()
        val ownUp = own != null && online(own) != false
        val ownAway = if (own != null && !ownUp) "$project's machine ${own.name} is away, so " else ""
        val ownBusy = own?.let { verdict(it) }?.takeIf { it.level > 0 }
            ?.let { " (it's ${it.word.lowercase()} right now: ${it.why})" }.orEmpty()
        return listOfNotNull(own?.takeIf { ownUp }?.let { Choice(it, "${it.name} is $project's machine$ownBusy") }) +
            rest.map { Choice(it, handoffOrder_why(this, ownAway, rest, ownUp, passed, needs, project, kind, it)) }
    }

    /** Resolve by name (case-insensitive: exact, then prefix, then substring);
     *  with no name, the only helper if there is exactly one, else null. */
    fun find(name: String?): HelperLink? = getAll().let { hs ->
        when {
            !name.isNullOrBlank() ->
                hs.firstOrNull { it.name.equals(name, true) }
                    ?: hs.firstOrNull { it.name.startsWith(name, true) }
                    ?: hs.firstOrNull { it.name.contains(name, true) }
            hs.size == 1 -> hs.first()
            else -> null
        }
    }

    data class Choice(val link: HelperLink, val why: String)

    companion object
}
