package app.dorvavio.home

import app.dorvavio.android.store.PhotoEncoder

class Chief(
    private val config: HomeConfig,
    private val note: (String) -> Unit = {},
    /** Sends an image into a garden, with a caption. */
    private val sendImage: suspend (gardenID: String, encoded: PhotoEncoder.Encoded, caption: String) -> Unit,
    internal val helpers: Helpers? = null,
    /** Makes the pictures asked for with /draw. */
    private val drawer: Draw = Draw.off(),
    private val offers: List<String> = emptyList(),
    /** Which machine this Chief is running on, named in the status reply. */
    private val machine: String = "",
) {

    /**
     * Draw what [prompt] asks and send the picture into [gardenID]. With drawing off
     * or no prompt given, say so instead.
     */
    private suspend fun draw(gardenID: String, prompt: String) {
        val problem = when {
            !drawer.enabled -> "Drawing is off. On the Home machine: svayad set comfy URL"
            prompt.isEmpty() -> "Put what to draw after it: /draw a red boat on the backwaters at sunrise"
            else -> null
        }
        if (problem != null) { send(gardenID, problem); return }
        val started = System.currentTimeMillis()
        val made = runCatching { drawer.draw(prompt) }.mapCatching { png ->
            // Encode it the same way as an outgoing photo.
            PhotoEncoder.encode(png) ?: error("the picture wouldn't encode")
        }
        made.onFailure {
            send(gardenID, "I couldn't draw that: ${it.message}")
            note("chief: draw failed ${it.message}")
            return
        }
        val encoded = made.getOrThrow()
        sendImage(gardenID, encoded, "🎨 $prompt")
        note("chief: drew ${encoded.width}x${encoded.height} ${encoded.jpeg.size}B in ${(System.currentTimeMillis() - started) / 1000}s")
    }

    /**
     * The status of this Home machine and its staff machines: build, who is up,
     * what each offers and has, the last /update, and then what claude("") adds.
     */
    private suspend fun homeStatus(): String {
        val sb = StringBuilder()
        val builtAt = Build.at(Build.time)
        sb.appendLine("Home: Chief runs on $machine, and it is up (this answer comes from it). Build ${Build.commit}" +
            (if (builtAt.isEmpty()) "" else " ($builtAt)") + ".")
        val live = helpers?.all.orEmpty()
        if (live.isEmpty()) sb.appendLine("No staff machines.")
        val recipes = helpers?.recipes(true).orEmpty()
        for (h in live) {
            val up = helpers!!.online(h) != false
            val checked = helpers.lastChecked(h)?.let { " (checked ${(System.currentTimeMillis() - it) / 1000} s ago)" }.orEmpty()
            val good = helpers.skills[h.name]?.joinToString()?.let { ", good for $it" }.orEmpty()
            // The build it last reported, when it is up.
            val built = if (up && helpers.lastChecked(h) != null) {
                val n = Build.note(Build.commit, helpers.builds[h.name])
                val at = Build.at(helpers.buildTimes[h.name])
                ", $n" + (if (at.isEmpty()) "" else " ($at)")
            } else ""
            sb.append("Staff ${h.name}: ${if (up) "online" else "away (asleep, off the network, or Dorvavio Home isn't running there)"}$checked$good$built")
            // Its recipes, from the machines up now and from those away.
            val mine = recipes.filter { it.helper == h } + helpers.away().filter { it.helper == h }
            sb.append(if (mine.isEmpty()) "" else "; recipes: " + mine.joinToString { it.recipe + (if (it.online) "" else " (away)") })
            sb.appendLine()
            // What this machine has, from its inventory.
            helpers.inventory[h.name]?.let { e ->
                val facts = Inventory.compact(e.facts)
                if (facts.isNotEmpty()) {
                    sb.appendLine("  ${h.name} has: $facts" +
                        (if (e.repos.isEmpty()) "" else "; ${e.repos.size} repos checked out"))
                }
            }
        }
        if (live.isNotEmpty()) sb.appendLine(
            "The full inventory (each machine's capabilities, facts, recipes and repos): ask_home with /inventory.")
        // How to update, and what the last /update did.
        if (live.isNotEmpty()) sb.appendLine(
            "To bring every machine to the latest main: ask_home with /update (each one pulls, builds and restarts itself; one with a Claude Code session running waits for it). /update check says where each stands.")
        config.updateWant?.let { want ->
            if (live.isNotEmpty()) {
                sb.appendLine("Last /update: to ${want.ref} (${want.id}). Each staff machine updates itself:")
                sb.appendLine(helpers!!.updateLines(want))
            }
        }
        sb.appendLine()
        sb.append(claude(""))
        return sb.toString().trim()
    }

}
