package app.dorvavio.home

import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

/** Web search over a SearXNG JSON endpoint whose base address is
 *  [HomeConfig.search]; off when no address is set. */
class WebSearch(private val config: HomeConfig) {
    private val http = OkHttpClient.Builder().callTimeout(30, TimeUnit.SECONDS).build()
    private val json = Json { ignoreUnknownKeys = true }

    val enabled: Boolean get() = config.search != null

    /** Top-[limit] results of [query] as model-ready text. Every failure comes
     *  back as text too, so the caller always has something to read. */
    fun search(query: String, limit: Int = 6): String {
        val base = config.search
            ?: return "Web search is off. On the Home machine: svayad set search URL"
        val q = query.trim().take(200)
        if (q.isEmpty()) return "Search for what?"
        val url = "$base/search".toHttpUrlOrNull()?.newBuilder()
            ?.addQueryParameter("q", q)
            ?.addQueryParameter("format", "json")
            ?.build()
            ?: return "The search address $base isn't a valid URL."
        return try {
            http.newCall(Request.Builder().url(url).build()).execute().use { r ->
                if (!r.isSuccessful) "Search failed (HTTP ${r.code})."
                else results(r.body?.string().orEmpty(), limit)
            }
        } catch (e: Throwable) {
            "Search unreachable at $base: ${e.message}"
        }
    }

    /** The snippets of a SearXNG JSON body (`{"results":[{title,url,content}]}`)
     *  as model-ready text, title then URL then snippet. A body that carries no
     *  results reads as "No results."; a body that doesn't parse likewise. */
    fun results(body: String, limit: Int = 6): String {
        val items = runCatching {
            json.parseToJsonElement(body).jsonObject["results"]?.jsonArray.orEmpty()
        }.getOrDefault(emptyList())
        if (items.isEmpty()) return "No results."
        return items.take(limit).joinToString("\n\n") { item ->
            val o = item.jsonObject
            fun field(k: String) = o[k]?.jsonPrimitive?.content.orEmpty().replace(Regex("\\s+"), " ").trim()
            "${field("title").take(150)}\n${field("url")}\n${field("content").take(400)}"
        }
    }
}
