package app.dorvavio.home

import java.net.InetAddress
import java.net.URI
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/** Unpack helper reports into team members. */
fun teamOf(from: Map<String, String>): List<TeamMember> {
    val raw = from["team"] ?: return emptyList()
    return runCatching { teamParse(raw) }.getOrDefault(emptyList())
}

private fun teamParse(raw: String): List<TeamMember> = Json.parseToJsonElement(raw).jsonArray.map { e ->
    val o = e.jsonObject
    fun s(k: String) = o[k]?.jsonPrimitive?.content ?: ""
    TeamMember(s("name"), s("host"), s("state"), s("skills"), s("build"), s("buildTime"), s("facts"), s("recipes"), s("repos"), s("update"), s("updateState"), o["inventory"]?.let(Inventory::decode))
}

fun machineName(): String = runCatching {
    InetAddress.getLocalHost().hostName.removeSuffix(".local")
}.getOrDefault("this computer")

// A helper is identified by its URL. Resolve the host of the URL once and
// label it "name (ip)" instead of echoing the raw IP.
// Reverse DNS is slow, so cache it and call it off the main thread — see `hostLabel`.
private val hostLabels = ConcurrentHashMap<String, String>()

/** `name (ip)` for a helper's URL, cached. Reverse DNS blocks on a cache miss,
 *  so call this off the main thread. */
fun hostLabel(url: String): String = hostLabels.getOrPut(url) { lookupHostLabel(url) }

private fun lookupHostLabel(url: String): String {
    val host = runCatching { URI(url).host }.getOrNull() ?: return url
    if (host == "127.0.0.1" || host == "localhost") return "this computer"
    val name = runCatching { InetAddress.getByName(host).canonicalHostName }
        .getOrNull()?.takeIf { it != host }?.substringBefore('.')
    return if (name != null) "$name ($host)" else host
}
