package app.dorvavio.home

import app.dorvavio.android.store.PhotoEncoder
import java.io.File
import java.time.LocalDate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Drives the garden's own tools.
 *
 * One draws cartoons of the latest cards and sends them to the garden. The
 * other files a job in the queue, hands it to a computer, and reports back
 * what came of it.
 */
class Chief(
    private val config: HomeConfig,
    private val note: (String) -> Unit,
    private val sendImage: suspend (garden: String, photo: PhotoEncoder.Encoded, caption: String) -> Unit,
    private val drawer: Draw,
    private val analyst: Analyst,
    private val queue: HandoffQueue,
    private val machine: String,
) {
    private suspend fun cartoons(homeGarden: String, gardenName: String, key: String) {
        if (!drawer.enabled || !config.cartoons) return
        val cards = analyst.cartoonCards(analyst.lastCards)
        if (cards.isEmpty()) return
        val dir = config.dir
        val folder = File(dir, "cartoons/${key.replace(Regex("[^A-Za-z0-9._-]"), "_")}")
        folder.mkdirs()
        val day = LocalDate.now().toString()
        cards.forEachIndexed { i, c ->
            val t0 = System.currentTimeMillis()
            val prompt = analyst.cartoonPrompt(gardenName, c) ?: return@forEachIndexed note("chief: no cartoon prompt for \"${c.topic}\"")
            val png = try { drawer.draw(prompt) } catch (e: Throwable) { return note("chief: cartoon failed ${e.message}") }
            // Keep a copy on the device before sending; a failed write is ignored.
            runCatching {
                val rest = AtRest.of(config.dir)
                rest.write(File(folder, "$day-${i + 1}.png"), png)
                rest.writeText(File(folder, "$day-${i + 1}.txt"), "${c.topic}\n$prompt\n")
            }
            val photo = PhotoEncoder.encode(png) ?: return@forEachIndexed
            val icon = if (c.adversarial && c.winner != null) "🥊" else "🔥"
            sendImage(homeGarden, photo, "$icon $gardenName: ${c.topic}")
            note("chief: cartoon ${i + 1}/${cards.size} of \"$gardenName\" in ${(System.currentTimeMillis() - t0) / 1000}s")
        }
    }

    /**
     * Open a job and hand it to a computer.
     *
     * [gardenID] is home unless it was handed in. [computer] names one to
     * target.
     *
     * The job is filed in the queue before it goes anywhere. When it does not
     * start, what came back is recorded on the job in the queue.
     *
     * Returns what to say to whoever asked: whether it started, and where the
     * record is.
     */
    suspend fun handoff(
        spoken: String,
        brief: String,
        gardenID: String? = config.homeGarden,
        computer: String = "",
        from: String = "chief-of-staff",
    ): String {
        val project = config.projectFor(spoken)
        val job = withContext(Dispatchers.IO) { queue.file(project, brief, computer, from, machine.substringBefore('.')) }
        val said = dispatch(project, brief, gardenID, computer, job)
        if (job == null) return said
        // It started: what the garden already said, and where the record lives.
        if (said.startsWith("🚀")) return "$said\nIn the queue: ${job.url}"
        // Not started: record it on the job; nothing retries it yet.
        withContext(Dispatchers.IO) { queue.notStarted(job, said) }
        return "$said\nIt's on record in the queue, so it isn't lost: ${job.url}\nNothing retries it yet; ask again when a machine is back."
    }

}
