package app.dorvavio.home

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// The local Chief of Staff: a model served through Ollama's chat API.
internal class Chief(
    private val config: HomeConfig,
    private val note: (String) -> Unit,
    private val scope: CoroutineScope,
    internal val helpers: Helpers?,
    internal val files: ReadOnlyFiles,
) {
    private val http = OkHttpClient()
    private val json = Json { ignoreUnknownKeys = true }

    // — Ollama's chat API, with tools ————————————————————————————————

    private suspend fun chat(messages: List<JsonElement>, tools: JsonArray?, format: String? = null): JsonObject? =
        withContext(Dispatchers.IO) {
            val body = buildJsonObject {
                put("model", config.model)
                put("messages", JsonArray(messages))
                if (tools != null) put("tools", tools)
                if (format != null) put("format", format)
                put("keep_alive", "30m")               // keep the model loaded for 30 minutes
                put("stream", false)
            }.toString()
            runCatching {
                http.newCall(
                    Request.Builder().url("${config.ollama}/api/chat")
                        .post(body.toRequestBody("application/json".toMediaType())).build(),
                ).execute().use { r ->
                    val text = r.body?.string().orEmpty()
                    if (!r.isSuccessful) { note("chief: ollama ${r.code} ${text.take(200)}"); null }
                    else json.parseToJsonElement(text).jsonObject
                }
            }.onFailure { note("chief: ollama unreachable: ${it.message}") }.getOrNull()
        }

    // Splits text into pieces of at most [max] characters, cutting at a line break or else a space
    // when one lies in the back half of the piece, and hard at [max] otherwise.
    private fun chunks(text: String, max: Int = 1200): List<String> {
        if (text.length <= max) return listOf(text)
        val out = mutableListOf<String>()
        var rest = text
        while (rest.length > max) {
            val cut = rest.lastIndexOf("\n", max).takeIf { it > max / 2 }
                ?: rest.lastIndexOf(" ", max).takeIf { it > max / 2 }
                ?: max
            out += rest.substring(0, cut).trimEnd()
            rest = rest.substring(cut).trimStart()
        }
        if (rest.isNotEmpty()) out += rest
        return out
    }
}
