/*
 * Generates one picture by sending the fixed node graph from recipe, filled with the caller's
 * prompt and a random seed, to the server at config.comfy, then downloading the first image it
 * reports. All blocking HTTP inside draw runs on the IO dispatcher, and the class keeps no state
 * between calls apart from the shared client and parser. Callers should check enabled first,
 * because draw throws when no base URL is set.
 */
package app.dorvavio.home

import java.util.concurrent.TimeUnit
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// ComfyUI on the Home machine: queues one Z-Image run, polls history until it
// finishes, and pulls the picture down.

class Draw(private val config: HomeConfig) {

    private val http = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    val enabled: Boolean get() = config.comfy != null

    suspend fun draw(prompt: String): ByteArray = withContext(Dispatchers.IO) {
        val base = config.comfy
            ?: error("Drawing is off. On the Home machine: svayad set comfy URL")

        // Queue it.
        val payload = """{"client_id":"svayad","prompt":${recipe(prompt, Random.nextLong(0, 1L shl 48))}}"""
        // The seed above is drawn from 0 to 2^48 − 1, so repeated prompts still give different
        // pictures; the POST answers with the prompt_id used for polling.
        val promptId = http.newCall(
            Request.Builder()
                .url("$base/prompt")
                .post(payload.toRequestBody("application/json".toMediaType()))
                .build()
        ).execute().use { resp ->
            val body = resp.body?.string() ?: ""
            // The body is read before the status check so that a refusal message carries up to 200
            // characters of the server's explanation.
            if (!resp.isSuccessful) error("ComfyUI refused the job (${resp.code}): ${body.take(200)}")
            json.parseToJsonElement(body).jsonObject
        }["prompt_id"]?.jsonPrimitive?.content
            ?: error("ComfyUI gave no job ID")

        // Poll the history every 1.5 seconds, for at most five minutes.
        val deadline = System.currentTimeMillis() + 300_000
        while (System.currentTimeMillis() < deadline) {
            // Waiting comes before the first check, so the earliest result arrives after 1.5
            // seconds, and cancelling the coroutine stops the loop here.
            delay(1500)
            val history = http.newCall(Request.Builder().url("$base/history/$promptId").build())
                .execute().use { json.parseToJsonElement(it.body?.string() ?: "{}").jsonObject }
            // A job that is still running has no entry in its history, so a missing key just means
            // polling continues.
            val job = history[promptId]?.jsonObject ?: continue
            if (job["status"]?.jsonObject?.get("status_str")?.jsonPrimitive?.content == "error")
                error("ComfyUI failed on this one")
            // Images from every output node are pooled and the first is taken; in this graph only
            // node 10 saves one.
            val image = job["outputs"]?.jsonObject?.values
                ?.flatMap { it.jsonObject["images"]?.jsonArray ?: emptyList() }
                ?.firstOrNull()?.jsonObject
                ?: error("ComfyUI finished without a picture")
            // Missing subfolder and type fall back to an empty string and "output", and the
            // builder URL-encodes each value.
            val url = "$base/view".toHttpUrl().newBuilder()
                .addQueryParameter("filename", image["filename"]!!.jsonPrimitive.content)
                .addQueryParameter("subfolder", image["subfolder"]?.jsonPrimitive?.content ?: "")
                .addQueryParameter("type", image["type"]?.jsonPrimitive?.content ?: "output")
                .build()
            return@withContext http.newCall(Request.Builder().url(url).build())
                .execute().use { resp ->
                    if (!resp.isSuccessful) error("Couldn't fetch the picture (${resp.code})")
                    resp.body!!.bytes()
                }
        }
        // Time spent on the requests themselves counts against the deadline, so the last check may
        // start just before five minutes are up.
        error("ComfyUI took over 5 minutes")
    }

    /**
     * Each node input written as ["id", n] means output n of that node, so renumbering a node
     * means updating every reference to it. The prompt is wrapped in JsonPrimitive so quotes and
     * backslashes are escaped, and the negative input is the zeroed-out positive conditioning.
     */
    internal fun recipe(prompt: String, seed: Long): String = """
        {
          "1": {"class_type": "UNETLoader", "inputs": {"unet_name": "z_image_turbo_bf16.safetensors", "weight_dtype": "default"}},
          "2": {"class_type": "CLIPLoader", "inputs": {"clip_name": "qwen_3_4b.safetensors", "type": "lumina2", "device": "default"}},
          "3": {"class_type": "VAELoader", "inputs": {"vae_name": "ae.safetensors"}},
          "4": {"class_type": "ModelSamplingAuraFlow", "inputs": {"model": ["1", 0], "shift": 3}},
          "5": {"class_type": "CLIPTextEncode", "inputs": {"clip": ["2", 0], "text": ${JsonPrimitive(prompt)}}},
          "6": {"class_type": "ConditioningZeroOut", "inputs": {"conditioning": ["5", 0]}},
          "7": {"class_type": "EmptySD3LatentImage", "inputs": {"width": 1024, "height": 1024, "batch_size": 1}},
          "8": {"class_type": "KSampler", "inputs": {"model": ["4", 0], "positive": ["5", 0], "negative": ["6", 0], "latent_image": ["7", 0], "seed": $seed, "steps": 9, "cfg": 1, "sampler_name": "res_multistep", "scheduler": "simple", "denoise": 1}},
          "9": {"class_type": "VAEDecode", "inputs": {"samples": ["8", 0], "vae": ["3", 0]}},
          "10": {"class_type": "SaveImage", "inputs": {"images": ["9", 0], "filename_prefix": "chief"}}
        }
    """.trimIndent()
}
