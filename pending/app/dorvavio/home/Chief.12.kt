package app.dorvavio.home

import app.dorvavio.protocol.HomeAnswer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class Chief(
    private val config: HomeConfig,
    /** Deliver a line to a garden. (garden id, text). */
    private val sendOut: suspend (String, String) -> Unit,
    private val scope: CoroutineScope,
    private val answer: (String, String, HomeAnswer) -> Unit = { _, _, _ -> },
) {
    /** The helpers this Chief consults, or null when there are none. */
    internal val helpers: Helpers? = null

    @Volatile
    private var lastTalk: Pair<HelperLink, String>? = null

    private val machine: String = config.machine

    /** Answers a request with inventory, an update, or the matching recipe;
     * returns the text to say back. */
    private suspend fun askRecipeNow(said: String, source: String): String {
        val inv = inventoryRequest(said)
        if (inv != null) return inventoryText(inv)
        Update.ask(said)?.let { a -> return update(a, fromConnector = true) }
        val h = helpers ?: return "No recipe answers \"" + said + "\". home_status lists them."
        val pick = h.recipeFor(said, machine)
            ?: return "No recipe answers \"" + said + "\". home_status lists them."
        if (pick.every.isNotEmpty()) return everyMachine(pick)
        val recipe = pick.recipe ?: return pick.say ?: ""
        when (recipe.output) {
            "claude" -> {
                if (makesPublic(pick.extra)) {
                    return "I won't pass that on: private repos never become public " +
                        "from Dorvavio, whatever is said. Change it yourself on github.com if " +
                        "you really mean it."
                }
                val (ack, id) = try {
                    h.askFull(recipe.helper, "recipe.run",
                        mapOf("name" to recipe.name, "extra" to pick.extra))
                } catch (_: Throwable) {
                    return recipe.helper.name + " is offline " +
                        "(asleep, or Dorvavio Home isn't running there)."
                }
                val garden = config.homeGarden
                if (id != null && garden != null) {
                    lastTalk = recipe.helper to id
                    scope.launch { watch(recipe.helper, id, garden) }
                }
                return ack + " The answer will arrive in the Chief of Staff garden."
            }
            "page" -> {
                // Requests from Claude chat also get later lines sent to the home garden.
                val garden = config.homeGarden.takeIf { source == "Claude chat" }
                val later: (suspend (String) -> Unit)? =
                    if (garden != null) { line -> sendOut(garden, line) } else null
                val (ack, wrote) = pageNow(recipe, said.trim(), source, later)
                val body = wrote?.let {
                    "\n\nWhat the page said then:\n" + plainText(it).take(6000)
                } ?: ""
                return ack + body
            }
            else -> {
                // Any other output: the helper runs it and the text comes back.
                val text = h.run(recipe).second
                return recipe.title + " (from " + recipe.helper.name + "):\n" + text
            }
        }
    }
}
