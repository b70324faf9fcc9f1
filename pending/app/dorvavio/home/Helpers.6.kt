package app.dorvavio.home

import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Helper enrollment and calls: claims a helper from its code, sends it verbs and reads back
 * its answers, channel events and offered recipes.
 */
class Helpers(private val config: HomeConfig, private val note: (String) -> Unit) {

    /** Cached offerings, stamped with the time they were fetched. */
    @Volatile
    internal var offered: Pair<Long, List<Offered>> = 0L to emptyList()

    // ── Enrollment ──

    suspend fun add(code: String): Result<Pair<HelperLink, String>> = runCatching {
        val h = HelperCode.decode(code) ?: error("That isn't a helper code (it starts with dorvavio-helper:1:).")
        val resp = post(h.url, "claim", buildJsonObject { put("token", h.token) })
        val name = resp["name"]?.jsonPrimitive?.content ?: h.name
        val link = HelperLink(name, h.url)
        config.putHelper(link)
        note("helpers: added ${link.name} at ${link.url}")
        link to (resp["text"]?.jsonPrimitive?.content ?: "")
    }

    /** Hit a verb on a helper. Failures come back as readable text, never a throw. */
    suspend fun ask(h: HelperLink, op: String, args: Map<String, String> = emptyMap()): String =
        runCatching {
            val resp = post(h.url, op, buildJsonObject { args.forEach { (k, v) -> put(k, v) } })
            resp["text"]?.jsonPrimitive?.content ?: "(no answer)"
        }.getOrElse { e ->
            note("helpers: ${h.name} $op failed: ${e.message}")
            if (e is ConnectException || e is SocketTimeoutException || e is NoRouteToHostException)
                "${h.name} is offline (asleep, or Dorvavio Home isn't running there)."
            else "${h.name}: ${e.message}"
        }

    /** Like [ask], but also hands back the reply's id, and lets failures throw. */
    suspend fun askFull(h: HelperLink, op: String, args: Map<String, String>): Pair<String, String?> {
        val resp = post(h.url, op, buildJsonObject { args.forEach { (k, v) -> put(k, v) } })
        return (resp["text"]?.jsonPrimitive?.content ?: "(no answer)") to resp["id"]?.jsonPrimitive?.content
    }

    /** This helper's channel events, read from its outbox. */
    suspend fun channelEvents(h: HelperLink): List<JsonObject> =
        (post(h.url, "claude.outbox", JsonObject(emptyMap()))["events"] as? JsonArray ?: emptyList())
            .map { it.jsonObject }

    // ── Recipe discovery ──

    /** Recipes your enrolled helpers are offering; the cache is reused for two minutes unless [fresh]. */
    suspend fun recipes(fresh: Boolean = false): List<Offered> {
        if (!fresh && System.currentTimeMillis() - offered.first < 120_000L) return offered.second
        heartbeat()
        return offered.second
    }

}
