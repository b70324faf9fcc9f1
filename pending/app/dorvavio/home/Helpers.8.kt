package app.dorvavio.home

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Excerpt: this file shows part of the Helpers class. It covers running a helper's recipe,
// posting requests to helper machines, the update status line, helper routing scores,
// the hand-off reasons and matching recipes to what was said.
// Members used here but declared elsewhere in the class:
//   fun verdict(h: HelperLink): Verdict?
//   fun online(h: HelperLink): Boolean?
//   fun hasRepo(h: HelperLink, project: String): Boolean?
//   suspend fun recipeFor(said: String, home: String? = null): Pick
class Helpers {
    /** One offered recipe we can run, with its human "say this" phrases. */
    data class Offered(val helper: HelperLink, val name: String, val command: String, val asks: List<String>)

    /** A helper picked for some work, and the reason it was picked. */
    data class Choice(val machine: HelperLink, val why: String)

    private val builds = ConcurrentHashMap<String, String>()    // helper name -> build
    private val updates = ConcurrentHashMap<String, Update.Report>()
    private val skills = ConcurrentHashMap<String, Set<String>>() // what each helper can do

    private val json = Json { ignoreUnknownKeys = true }
    private val http = OkHttpClient.Builder()
        .connectTimeout(4, TimeUnit.SECONDS).readTimeout(8, TimeUnit.SECONDS).build()
    // Recipe runs can take long, so their calls get a much longer read timeout.
    private val slow: OkHttpClient by lazy {
        http.newBuilder().readTimeout(30, TimeUnit.MINUTES).build()
    }

    /** Run one offered recipe on its helper and return (html, reply); an unreachable helper gets an explanation. */
    suspend fun run(r: Offered): Pair<String?, String> = runCatching {
        val o = post(r.helper.url, "recipe.run", buildJsonObject { put("name", r.name) }, slow)
        o["html"]?.jsonPrimitive?.content to (o["text"]?.jsonPrimitive?.content ?: "(no answer)")
    }.getOrElse { null to "${r.helper.name} is offline (asleep, or Dorvavio Home isn't running there)." }

    /** Send one op with its args to a helper and return its JSON reply. */
    private suspend fun post(url: String, op: String, args: JsonObject,
                             client: OkHttpClient = http): JsonObject = withContext(Dispatchers.IO) {
        val body = json.encodeToString(
            kotlinx.serialization.json.JsonObject.serializer(),
            buildJsonObject { put("op", op); put("args", args) },
        ).toRequestBody("application/json".toMediaType())
        client.newCall(Request.Builder().url("$url/whisper").post(body).build()).execute().use {
            json.decodeFromString(JsonObject.serializer(), it.body?.string().orEmpty())
        }
    }

    /** One bullet line with a helper's build and update state. */
    private fun updateLineText(want: Update.Want, h: HelperLink): CharSequence {
        val build = builds[h.name]
        val report = updates[h.name]
        return "• " + Update.line(
            h.name,
            online(h),
            build,
            report,
            want,
        )
    }

    /** How well a helper fits WANT: 3 has that skill, 2 takes general work, 1 announced nothing, 0 another specialty. */
    private fun routeScore(want: String, h: HelperLink): Int {
        val s = skills[h.name] ?: return 1            // no skills announced → eligible
        if (s.contains(want)) return 3
        if (s.contains("general")) return 2
        return 0                                       // wrong specialty
    }

    /** How many special skills a helper has besides WANT. */
    private fun routeSpecial(want: String, h: HelperLink): Int =
        (skills[h.name] ?: emptySet()).count { it in SPECIAL && it != want }

    /** Why H gets the handed-off work, as one plain sentence. */
    private fun handoffWhy(ownAway: String, rest: List<HelperLink>, ownUp: Boolean, passed: String,
                           needs: Set<String>, project: String, kind: String, h: HelperLink): String {
        val s = skills[h.name] ?: emptySet()
        val has = buildList {
            if (needs.isNotEmpty()) add(needs.joinToString(" and ") + " (what $project needs)")
            if (hasRepo(h, project) == true) add("the $project repo")
            if (kind != "general" && s.contains(kind) && !needs.contains(kind)) add("$kind tools")
        }
        val busy = verdict(h)?.takeIf { it.level > 0 }
            ?.let { " (it's ${it.word.lowercase()} too: ${it.why})" } ?: ""
        return ownAway + (if (h == rest.first() && !ownUp) passed else "") +
            (if (has.isEmpty()) "${h.name} is up and takes general work"
             else "${h.name} has ${has.joinToString(" and ")}") + busy
    }

    /** The offers whose asks match W, with or without a leading slash. */
    private fun recipeMatching(l: List<Offered>, w: String): List<Offered> =
        l.filter { r -> r.asks.any { a -> a == w || a.removePrefix("/") == w.removePrefix("/") } }

    /** Says that the matching recipe lives only on helpers that are away right now. */
    private fun awaySay(l: List<Offered>): String {
        val names = l.map { it.helper.name }.distinct()
        return "${l.first().asks.first()} is on ${names.joinToString(" and ")}, which " +
            (if (names.size > 1) "are" else "is") +
            " away right now (asleep or off the network). It runs again once " +
            (if (l.size > 1) "one is" else "it's") + " back."
    }

    companion object {
        /** Skills that mark a helper as a specialist. */
        private val SPECIAL = setOf("door", "heat", "lock", "camera", "security")
    }
}
