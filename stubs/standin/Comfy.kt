// Stands in for ComfyUI, the image-generation server (https://github.com/comfyanonymous/ComfyUI): a plain stand-in
// that answers `POST /prompt`, `GET /history/ID` and `GET /view?filename=…` with a PNG it paints itself (javax.imageio)
// from the prompt graph: the text of its CLIPTextEncode node, the size of its latent, the seed of its sampler.
// Started as `java -cp target/svayad.jar standin.ComfyKt [--port 8188] [--bind 127.0.0.1]`; `svayad set comfy URL`.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Font
import java.awt.RenderingHints
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import javax.imageio.ImageIO
import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

fun main(args: Array<String>) {
    System.setProperty("java.awt.headless", "true")
    Comfy.serve(args)
}

object Comfy {
    /** Serves on `--port` (default 8188, ComfyUI's own). */
    fun serve(args: Array<String>): HttpServer = listen(args, 8188, "comfy", ::route)

    /** One queued prompt: its graph, then its picture's file name once painted, or the error. */
    private class Job(val number: Int, val graph: JsonObject, @Volatile var file: String? = null, @Volatile var error: String? = null)

    private val jobs = ConcurrentHashMap<String, Job>()
    private val images = ConcurrentHashMap<String, ByteArray>()
    private val counter = AtomicInteger()
    /** One painter, like ComfyUI's one queue. */
    private val queue = Executors.newSingleThreadExecutor { r -> Thread(r, "comfy-queue").apply { isDaemon = true } }

    private fun route(ex: HttpExchange) {
        val path = ex.requestURI.path
        when {
            ex.requestMethod == "POST" && path == "/prompt" -> prompt(ex)
            ex.requestMethod == "GET" && path.startsWith("/history/") -> history(ex, path.removePrefix("/history/"))
            ex.requestMethod == "GET" && path == "/view" -> view(ex)
            else -> ex.send(404, "404: Not Found".toByteArray(), "text/plain")
        }
    }

    private fun prompt(ex: HttpExchange) {
        val body = runCatching { Json.parseToJsonElement(ex.text()) as? JsonObject }.getOrNull()
        val graph = body?.get("prompt") as? JsonObject
        val nodes = graph?.values?.mapNotNull { (it as? JsonObject)?.get("class_type")?.let { c -> (c as? JsonPrimitive)?.content } }.orEmpty()
        if (graph == null || nodes.size != graph.size) return refuse(ex, "invalid_prompt", "Cannot execute because a node is missing the class_type property.")
        if (nodes.none { it == "SaveImage" || it == "PreviewImage" }) return refuse(ex, "prompt_no_outputs", "Prompt has no outputs")
        val id = UUID.randomUUID().toString()
        val job = Job(counter.incrementAndGet(), graph)
        jobs[id] = job
        queue.submit { paint(job) }
        ex.json(200, buildJsonObject { put("prompt_id", id); put("number", job.number); putJsonObject("node_errors") {} })
    }

    private fun refuse(ex: HttpExchange, type: String, message: String) = ex.json(400, buildJsonObject {
        putJsonObject("error") { put("type", type); put("message", message); put("details", ""); putJsonObject("extra_info") {} }
        putJsonObject("node_errors") {}
    })

    /** `{}` while the prompt waits or is unknown; then its outputs and status, as ComfyUI's history keeps them. */
    private fun history(ex: HttpExchange, id: String) {
        val job = jobs[id]
        if (job == null || job.file == null && job.error == null) return ex.json(200, JsonObject(emptyMap()))
        // Only the first SaveImage or PreviewImage node gets outputs here, while ComfyUI lists the
        // images of every output node.
        val out = job.graph.entries.first { (it.value as JsonObject).str("class_type") in setOf("SaveImage", "PreviewImage") }.key
        ex.json(200, buildJsonObject {
            putJsonObject(id) {
                putJsonArray("prompt") { add(JsonPrimitive(job.number)); add(JsonPrimitive(id)); add(job.graph) }
                putJsonObject("outputs") {
                    job.file?.let { f ->
                        putJsonObject(out) {
                            putJsonArray("images") {
                                // Every picture is reported with type output, even for a
                                // PreviewImage node, which in ComfyUI writes to its temp folder
                                // and reports type temp.
                                add(buildJsonObject { put("filename", f); put("subfolder", ""); put("type", "output") })
                            }
                        }
                    }
                }
                putJsonObject("status") {
                    put("status_str", if (job.error == null) "success" else "error")
                    put("completed", job.error == null)
                    putJsonArray("messages") { job.error?.let { add(JsonPrimitive(it)) } }
                }
            }
        })
    }

    private fun view(ex: HttpExchange) {
        // Pictures are looked up by filename alone and kept only in memory. ComfyUI's /view also
        // reads subfolder and type and serves files from its folders.
        val bytes = ex.params()["filename"]?.let { images[it] } ?: return ex.send(404, "404: Not Found".toByteArray(), "text/plain")
        ex.send(200, bytes, "image/png")
    }

    /** Paints the job's picture: a sky and ground in colours drawn from the prompt and seed, one shape per word of
     *  the prompt, and the prompt itself written across the bottom. */
    private fun paint(job: Job) {
        try {
            val nodes = job.graph.values.map { it as JsonObject }
            fun input(type: String, name: String): JsonElement? =
                nodes.firstOrNull { it.str("class_type") == type }?.let { (it["inputs"] as? JsonObject)?.get(name) }
            val text = nodes.filter { it.str("class_type") == "CLIPTextEncode" }
                .mapNotNull { ((it["inputs"] as? JsonObject)?.get("text") as? JsonPrimitive)?.content }.firstOrNull().orEmpty()
            val latent = listOf("EmptySD3LatentImage", "EmptyLatentImage").firstOrNull { t -> nodes.any { it.str("class_type") == t } }
            val w = latent?.let { (input(it, "width") as? JsonPrimitive)?.content?.toIntOrNull() }?.coerceIn(64, 2048) ?: 512
            val h = latent?.let { (input(it, "height") as? JsonPrimitive)?.content?.toIntOrNull() }?.coerceIn(64, 2048) ?: 512
            val seed = (input("KSampler", "seed") as? JsonPrimitive)?.content?.toLongOrNull() ?: 0L
            val prefix = (input("SaveImage", "filename_prefix") as? JsonPrimitive)?.content ?: "ComfyUI"
            val rnd = Random(seed xor text.hashCode().toLong())

            val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
            val g = img.createGraphics()
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
            g.color = hue(text.hashCode(), 0.35f, 0.95f); g.fillRect(0, 0, w, h * 2 / 3)
            g.color = hue(text.hashCode() * 31 + 7, 0.45f, 0.7f); g.fillRect(0, h * 2 / 3, w, h)
            val ws = words(text).ifEmpty { listOf("nothing") }
            ws.take(24).forEachIndexed { i, word ->
                val size = (w / 10) + rnd.nextInt(w / 8)
                val x = rnd.nextInt(w - size / 2); val y = rnd.nextInt(h * 3 / 4)
                g.color = hue(word.hashCode(), 0.7f, 0.85f)
                if (i % 2 == 0) g.fillOval(x, y, size, size) else g.fillRoundRect(x, y, size, size * 2 / 3, size / 4, size / 4)
                g.color = Color.BLACK; g.stroke = BasicStroke((w / 256f).coerceAtLeast(1f))
                if (i % 2 == 0) g.drawOval(x, y, size, size) else g.drawRoundRect(x, y, size, size * 2 / 3, size / 4, size / 4)
            }
            // The caption needs a font; a machine without any still gets the picture.
            runCatching {
                val font = Font(Font.SANS_SERIF, Font.BOLD, (w / 28).coerceAtLeast(10))
                g.font = font
                val lines = wrap(text.ifBlank { "(no prompt)" }, (w / (font.size * 0.6)).toInt().coerceAtLeast(8)).take(4)
                val boxH = (lines.size + 1) * font.size
                g.color = Color(255, 255, 255, 210); g.fillRect(0, h - boxH, w, boxH)
                g.color = Color.BLACK
                lines.forEachIndexed { i, l -> g.drawString(l, font.size / 2, h - boxH + (i + 1) * font.size + font.size / 4) }
            }
            g.dispose()

            val png = ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
            // The number in the name is the job's queue number, whereas ComfyUI's SaveImage counts
            // on from the files already saved under that prefix.
            val name = "%s_%05d_.png".format(prefix, job.number)
            images[name] = png
            job.file = name
        } catch (t: Throwable) {
            job.error = t.toString()
        }
    }

    private fun hue(seed: Int, saturation: Float, brightness: Float): Color =
        Color.getHSBColor(Math.floorMod(seed, 360) / 360f, saturation, brightness)

    private fun wrap(text: String, width: Int): List<String> {
        val out = mutableListOf<String>()
        var line = ""
        for (word in text.split(Regex("\\s+"))) {
            if (line.isNotEmpty() && line.length + 1 + word.length > width) { out += line; line = word }
            else line = if (line.isEmpty()) word else "$line $word"
        }
        if (line.isNotEmpty()) out += line
        return out
    }

    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.content
}
