package app.dorvavio.protocol

import kotlinx.serialization.Serializable

/** What the owner can ask the Home (Chief of Staff) to do with a garden's messages. */
enum class HomeTask { summary, debates, perspectives, catchup }

/** One line of a garden's transcript: who ([from], a display name), what, and when ([at], epoch millis). */
@Serializable
data class HomeLine(val from: String, val text: String, val at: Long)

/** The owner's request (a private `homeAsk`): run [task] over [messages] of a garden. */
@Serializable
data class HomeAsk(
    val v: Int = 1,
    val requestID: String,
    val gardenID: String = "",
    val gardenName: String,
    val task: HomeTask,
    val messages: List<HomeLine>,
) {
    companion object {
        /** An ask with a fresh id and no garden id, as the command line makes one. */
        fun make(task: HomeTask, gardenName: String, messages: List<HomeLine>): HomeAsk =
            HomeAsk(requestID = Hex.encode(Sealing.randomBytes(16)), gardenName = gardenName, task = task, messages = messages)
    }
}

/** The Home's answer to a [HomeAsk] (a private `homeAnswer`), in markdown, with the model that wrote it. */
@Serializable
data class HomeAnswer(
    val v: Int,
    val requestID: String,
    val gardenID: String,
    val gardenName: String,
    val task: HomeTask,
    val markdown: String,
    val model: String,
    val answeredAtMillis: Long,
)
