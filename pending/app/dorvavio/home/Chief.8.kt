package app.dorvavio.home

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Owns the Garden's connection to the helpers and everything done over it.
 */
class Chief(
    private val config: HomeConfig,
    private val note: (String) -> Unit,
    /** The link to the helper, when a peered Mac is reachable at all. */
    val helpers: Helpers?,
    private val queue: HandoffQueue,
) {

    /** The helper and handoff that last answered, so that /reply can continue it. */
    @Volatile
    private var lastTalk: Pair<HelperLink, String>? = null

    /**
     * Polls the helper until the handoff settles, then brings the result home to the chat.
     *
     * Talks, replies and questions are polled every eight seconds, other handoffs every minute.
     * After eight hours the watch gives up and says the handoff is still running.
     */
    private suspend fun watch(h: HelperLink, id: String, gardenID: String, job: HandoffQueue.Job? = null) {
        val isTalk = id.contains("-talk-") || id.contains("-reply-") || id.contains("-ask-")
        val deadline = System.currentTimeMillis() + 8 * 60 * 60_000L
        while (true) {
            // Eight hours, and not forever.
            if (System.currentTimeMillis() >= deadline) {
                send(gardenID, "🧑‍💻 $id is still running after 8 hours. /claude shows it.")
                break
            }
            delay(if (isTalk) 8_000L else 60_000L)
            val s = helpers!!.ask(h, "handoff.status", mapOf("id" to id))
            if (s.startsWith("running") || s.contains("is offline")) continue
            lastTalk = h to id
            // A finished dispatch becomes a notice, sent to the notify garden when one is set.
            val notice = HandoffNotice.from(id, s, h.name)
            if (notice != null) {
                val to = config.notifyGarden ?: gardenID
                for (part in chunks(notice.text())) send(to, part)
                note("chief: notice ${notice.outcome.word} for $id in ${to.take(8)}")
                // Close the queue's record of the job as well.
                if (job != null) {
                    val n = notice
                    withContext(Dispatchers.IO) {
                        queue.finished(job, n.outcome, n.summary, n.link)
                    }
                }
                return
            }
            // Talks and answers come back in their own words, to the garden that asked.
            val said = if (s.startsWith("answered: ")) {
                val body = s.lines().drop(1)
                    // The "At the Mac:" lines are left out of an answer.
                    .filterNot { it.startsWith("At the Mac:") }
                    .joinToString("\n").trim()
                "💭 $body" + (
                    if (id.contains("-ask-")) "\n\n/reply to ask more."
                    else "\n\n/reply to answer it, /go to make it happen."
                )
            } else {
                "🧑‍💻 " + s.replace("At the Mac:", "On ${h.name}:") + "\n\n/reply to tell it more."
            }
            for (part in chunks(said)) send(gardenID, part)
            return
        }
    }
}
