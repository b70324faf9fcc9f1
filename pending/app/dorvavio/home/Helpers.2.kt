package app.dorvavio.home

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

// Holds the heartbeat that polls every helper in parallel, records each helper's state, build,
// skills, offers, loads and updates, and queues the update requests and window questions that
// the helpers have asked.
class Helpers(
  private val config: HomeConfig,
  private val note: (String) -> Unit,
  internal val from: () -> Map<String, String>,
) {

  val skills = ConcurrentHashMap<String, Set<String>>()
  val loads = ConcurrentHashMap<String, LoadHistory>()
  val updates = ConcurrentHashMap<String, Update.Report>()
  private val askNews = ConcurrentLinkedQueue<String>()
  private val windowAsked = ConcurrentLinkedQueue<Pair<String, String>>()

  suspend fun heartbeat(): Unit = coroutineScope {
    val fresh = all.map { h -> async { h to ping(h) } }.awaitAll()
    val offers = ArrayList<Offered>()
    var changed = false
    val asked = ArrayList<String>()
    for ((h, o) in fresh) {
      val was = state[h.name]?.first
      state[h.name] = (o != null) to System.currentTimeMillis()
      if (was != null && was != (o != null)) {
        changed = true
        note("helpers: ${h.name} is ${if (o != null) "back" else "away"}")
      }
      if (o != null) {
        o["build"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
          ?.let { builds[h.name] = it } ?: builds.remove(h.name)
        o["buildTime"]?.jsonPrimitive?.content?.takeIf { it.isNotBlank() }
          ?.let { buildTimes[h.name] = it } ?: buildTimes.remove(h.name)
        skills[h.name] = ((o["skills"] as? JsonArray) ?: emptyList()).map { it.jsonPrimitive.content }.toSet()
        val mine = offeredFrom(h, o).also { known[h.name] = it }
        offers.addAll(mine)
        inventory[h.name] = entryFrom(h, o, mine, System.currentTimeMillis())
        LoadNow.decodeOne(o["load"])?.let { l ->
          loads.compute(h.name) { _, old -> LoadNow.add(old, l.copy(at = System.currentTimeMillis())) }
        }
        (o["update"] as? JsonObject)?.let { u ->
          updates[h.name] = Update.Report.from(u.mapValues { it.value.jsonPrimitive.content })
        }
        // An update request is taken once per request id.
        o["askUpdate"]?.jsonPrimitive?.content
          ?.takeIf { Regex("w\\d{1,20}").matches(it) && config.updateAskSeen(h.name) != it }
          ?.let {
            config.updateAskSeen(h.name, it)
            asked.add(h.name)
          }
        // Questions asked in the window since the last one seen, oldest first.
        val seen = config.windowAskSeen(h.name)
        ((o["asks"] as? JsonArray) ?: emptyList())
          .mapNotNull { it as? JsonObject }
          .mapNotNull { a ->
            val id = a["id"]?.jsonPrimitive?.content ?: ""
            val t = a["text"]?.jsonPrimitive?.content ?: ""
            id.removePrefix("a").toLongOrNull()?.let { n -> Triple(n, id, t) }
          }
          .filter { (n, id, t) -> Regex("a\\d{1,20}").matches(id) && n > seen && CommandLog.windowAskable(t) }
          .sortedBy { it.first }
          .forEach { (n, _, t) ->
            config.windowAskSeen(h.name, n)
            windowAsked.add(h.name to t.trim())
          }
      }
    }
    if (asked.isNotEmpty()) {
      askNews.add("\u21aa\ufe0f /update asked from the Dorvavio Home window on ${asked.joinToString(" and ")}.\n" + update("main", false))
    }
    saveInventory(changed)
    offered = System.currentTimeMillis() to offers
    val want = config.updateWant ?: run {
      saveUpdates()
      return@coroutineScope
    }
    // Only reachable helpers that have not yet reported the wanted update, or that have no updater.
    fresh.filter { (h, o) -> o != null && updates[h.name]?.let { it.id == want.id || it.state == "no-updater" } != true }
      .map { (h, _) -> async { sendUpdate(h, want) } }
      .awaitAll()
    saveUpdates()
  }
}
