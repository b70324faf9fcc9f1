package app.dorvavio.home

import java.util.concurrent.TimeUnit
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

private val ollamaHttp = OkHttpClient.Builder()
    .callTimeout(15, TimeUnit.MINUTES)
    .readTimeout(15, TimeUnit.MINUTES)
    .build()

/** One non-streaming chat call to Ollama; returns the assistant content, or null on failure. */
suspend fun ollamaOnce(config: HomeConfig, system: String, user: String, json: Boolean, note: (String) -> Unit): String? = withContext(Dispatchers.IO) {
    val body = buildJsonObject {
        put("model", JsonPrimitive(config.model))
        put("messages", JsonArray(listOfNotNull(if (system.isNotBlank()) msg("system", system) else null, msg("user", user))))
        if (json) put("format", JsonPrimitive("json"))
        put("keep_alive", JsonPrimitive("30m"))
        put("stream", JsonPrimitive(false))
    }.toString()
    try {
        ollamaHttp.newCall(Request.Builder().url(config.ollama + "/api/chat").post(body.toRequestBody("application/json".toMediaType())).build()).execute().use { r ->
            val text = r.body?.string().orEmpty()
            if (!r.isSuccessful) { note("analyst: ollama ${r.code} ${text.take(200)}"); return@withContext null }
            (((Json.parseToJsonElement(text) as? JsonObject)?.get("message") as? JsonObject)?.get("content") as? JsonPrimitive)?.content
        }
    } catch (t: Throwable) { note("analyst: ollama unreachable: ${t.message}"); null }
}

private fun msg(role: String, content: String) = JsonObject(mapOf("role" to JsonPrimitive(role), "content" to JsonPrimitive(content)))
