package app.dorvavio.home

import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * The known helpers and what has been learned about each: skills, builds, offered recipes,
 * inventory and update reports.
 */
class Helpers {

    data class Offered(val helper: HelperLink, val recipe: String, val title: String,
                       val asks: List<String>, val output: String, val template: String? = null)

    private val config = HomeConfig.load()
    private val skills = ConcurrentHashMap<String, Set<String>>()
    private val builds = ConcurrentHashMap<String, String>()
    private val buildTimes = ConcurrentHashMap<String, String>()
    private val known = ConcurrentHashMap<String, List<Offered>>()
    private val inventory = ConcurrentHashMap<String, InventoryEntry>()
    private val updates = ConcurrentHashMap<String, Update.Report>()
    private val AGO = Regex(""" \S+ ago""")

    /** The recipes a helper offers, read from its "recipes" array. */
    private fun offeredFrom(h: HelperLink, o: JsonObject): List<Offered> =
        ((o["recipes"] as? JsonArray) ?: emptyList()).map { it.jsonObject }.map { r ->
            Offered(
                h,
                r["name"]!!.jsonPrimitive.content,
                r["title"]?.jsonPrimitive?.content ?: "",
                ((r["asks"] as? JsonArray) ?: emptyList()).map { it.jsonPrimitive.content },
                r["output"]?.jsonPrimitive?.content ?: "text",
                r["template"]?.jsonPrimitive?.content
            )
        }

    /** Every helper as one JSON object: reachability, skills, build, update progress and inventory. */
    fun team(): String = JsonArray(getAll().map { h ->
        buildJsonObject {
            put("name", h.name)
            put("host", runCatching { URI(h.url).host }.getOrNull() ?: "")
            put("state", when (online(h)) { true -> "up"; false -> "away"; null -> "?" })
            put("skills", (skills[h.name] ?: emptySet()).sorted().joinToString(","))
            put("build", builds[h.name] ?: "")
            put("buildTime", buildTimes[h.name] ?: "")
            if (updates[h.name]?.state == "no-updater") {
                put("updateState", "no-updater")
            } else config.updateWant?.let { want ->
                val r = updates[h.name]
                val settled = r != null && r.id == want.id && r.state == "done"
                // A settled update stays visible for 30 minutes after it was wanted.
                if (!settled || System.currentTimeMillis() - want.at < 1_800_000L) {
                    put("update", AGO.replace(
                        Update.line(h.name, online(h), builds[h.name], r, want).removePrefix(h.name + ": "), ""))
                    put("updateState", when {
                        online(h) == false -> ""
                        r != null && r.id == want.id ->
                            if (r.state == "requested" && !r.updater) "failed" else r.state
                        r != null && !r.updater -> "failed"
                        else -> "requested"
                    })
                }
            }
            inventory[h.name]?.let { e ->
                put("inventory", Inventory.encode(e.copy(recipes = emptyList(), repos = emptyList(), at = 0L)))
            }
            inventory[h.name]?.let { e ->
                put("facts", Inventory.compact(e.facts))
                put("recipes", e.recipes.joinToString(" ") { it.name })
                put("repos", e.repos.size.toString())
            }
        }
    }).toString()

    /** The recipes offered by helpers known to be offline. */
    fun away(): List<Offered> =
        getAll().filter { online(it) == false }.flatMap { known[it.name] ?: emptyList() }

    /** Helpers not known to be offline, best match for the kind of [what] first. */
    fun route(what: String, byLoad: Boolean = true): List<HelperLink> {
        val want = kindOf(what)
        fun score(h: HelperLink): Int = if (skills[h.name]?.contains(want) == true) 1 else 0
        val up = getAll().filter { online(it) != false }
        return up.sortedWith(
            compareByDescending<HelperLink> { score(it) }
                .thenBy { if (byLoad) known[it.name]?.size ?: 0 else 0 }
                .thenBy { lacking(it, setOf(want)).size }
        )
    }

    /** Whether the helper's inventory lists [project]; null when no inventory is known. */
    fun hasRepo(h: HelperLink, project: String): Boolean? =
        inventory[h.name]?.let { e -> e.repos.any { it.name.equals(project, ignoreCase = true) } }

    /** The needs the helper lacks; empty when its skills are unknown. */
    private fun lacking(h: HelperLink, needs: Set<String>): Set<String> =
        skills[h.name]?.let { s -> needs - s } ?: emptySet()
}
