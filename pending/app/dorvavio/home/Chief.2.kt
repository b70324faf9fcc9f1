package app.dorvavio.home

import app.dorvavio.android.store.MessageEntity
import app.dorvavio.android.store.PhotoEncoder
import app.dorvavio.android.store.DorvavioDao
import app.dorvavio.protocol.HomeAnswer
import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.HomeTask
import java.io.File
import java.net.InetAddress
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient

/**
 * Home's Chief of Staff. Answers incoming messages, runs the phone's
 * asks through the analyst one at a time, and relays what the desk
 * helpers report to the notify (or home) garden.
 */
class Chief(
    private val config: HomeConfig,
    private val dao: DorvavioDao,
    private val myPubkey: String,
    private val myName: () -> String,
    private val sendOut: suspend (roomID: String, body: String) -> Unit,
    private val note: (String) -> Unit,
    private val scope: CoroutineScope,
    private val ack: (id: String, rbPubkey: String, body: String) -> Unit,
    private val sendImage: suspend (roomID: String, encoded: PhotoEncoder.Encoded, body: String) -> Unit,
    private val answer: (roomID: String, peer: String, body: HomeAnswer) -> Unit,
    val helpers: Helpers? = null,
) {
    private val commands = CommandLog(File(config.dir, "commands.jsonl"))
    private val drawer = Draw(config)
    internal val files = ReadOnlyFiles(config)
    internal val web = WebSearch(config)

    @Volatile private var answering: Pair<Long, String>? = null
    private val inbox = Channel<MessageEntity>(Channel.UNLIMITED)

    /** The phone's asks: garden, peer and the ask, handled one at a time. */
    private val asks = Channel<Triple<String, String, HomeAsk>>(Channel.UNLIMITED)
    private val llm: suspend (system: String, user: String, json: Boolean) -> String =
        { s, u, j -> ollamaOnce(config, s, u, j, note) }
    private val memory = GardenMemory(
        File(config.dir, "memory.json"),
        llm = llm,
        embed = { ollamaEmbed(config, it, note) },
        note = note,
    )
    private val analyst = Analyst(llm, note, memory, modelTag = { config.model })
    private val dashboard = Dashboard(config, memory, note).also { it.start() }

    private val askChief = AskChief(
        answer = { what -> chunks(what) },
        start = { m, project, q ->
            helpers!!.askFull(staffNamed(m), "claude.question", mapOf("project" to project, "question" to q))
        },
        dispatch = { m, id ->
            val open = helpers!!.ask(staffNamed(m), "claude.answer", mapOf("id" to id))
            // An offline helper is reported as still running.
            if (open.contains("is offline")) "running\n" else open
        },
        recipe = config::openAiChief,
        projects = { config.projectAliases },
        note = note,
    )
    private val queue = HandoffQueue({ config.queueRepo }, note = note)

    /** The desktop connector, only when enabled in the config; started right away. */
    private val connector: Connector? = if (config.connector) {
        Connector(
            config,
            note,
            { line -> send(config.homeGarden ?: error("no Chief of Staff garden yet"), line) },
            { project, brief, peer -> handoff(project, brief, model = peer, sender = "connector") },
            { homeStatus() },
            { askRecipe(it) },
            { session, remark, peer -> replyFromConnector(session, remark, peer) },
            { what, project -> askChief.ask(what, project) },
        ).also { it.start() }
    } else {
        null
    }
    private val http = OkHttpClient.Builder()
        .callTimeout(10, TimeUnit.MINUTES)
        .readTimeout(10, TimeUnit.MINUTES)
        .build()
    private val json = Json { ignoreUnknownKeys = true }

    @Volatile private var lastPermission: Pair<HelperLink, String>? = null
    @Volatile private var lastTalk: Pair<HelperLink, String>? = null

    init {
        scope.launch { for (m in inbox) runCatching { answer(m) }.onFailure { note("chief: failed ${it.message}") } }
        scope.launch { listenToDeskSessions() }
        // Every thirty seconds: heartbeat, then relay what the helpers
        // were asked, their window asks and their news.
        scope.launch {
            while (true) {
                runCatching { helpers?.heartbeat() }
                runCatching {
                    helpers?.updateAsked()?.forEach { said ->
                        (config.notifyGarden ?: config.homeGarden)?.let { send(it, said) }
                    }
                }
                runCatching {
                    helpers?.windowAsks()?.forEach { (machine, said) ->
                        scope.launch {
                            val reply = askRecipe(said)
                            (config.notifyGarden ?: config.homeGarden)?.let { send(it, "$machine: $reply") }
                        }
                    }
                }
                runCatching {
                    helpers?.updateNews()?.forEach { line ->
                        (config.notifyGarden ?: config.homeGarden)?.let { send(it, "⬆️ $line") }
                    }
                }
                delay(30_000)
            }
        }
        scope.launch {
            for ((roomID, peer, ask) in asks) {
                runCatching {
                    val markdown = analyst.run(ask)
                    if (ask.task != HomeTask.catchup) {
                        for (part in chunks(markdown)) send(roomID, part)
                    } else {
                        // A catch-up goes back as a HomeAnswer, announced
                        // in the garden, followed by its cartoons.
                        answer.invoke(roomID, peer, HomeAnswer(
                            1, ask.requestID, ask.gardenID,
                            ask.gardenName, ask.task,
                            markdown, config.model,
                            System.currentTimeMillis(),
                        ))
                        send(
                            roomID,
                            "✨ Catch-up of ${ask.gardenName} is ready: open ✨ in ${ask.gardenName}. (Or /last ${ask.gardenName} here.)",
                        )
                        cartoons(roomID, ask.gardenName, analyst.memoryKey(ask))
                    }
                    note("chief: ${ask.task} of \"${ask.gardenName}\" answered, ${markdown.length} chars")
                }.onFailure {
                    note("chief: ${ask.task} failed ${it.message}")
                    send(roomID, "I couldn't finish the ${ask.task} of ${ask.gardenName}: ${it.message}")
                }
            }
        }
    }

    private val machine: String = runCatching { InetAddress.getLocalHost().hostName }
        .getOrDefault("your home computer")

}
