/*
 * Builds a Chief over a fresh unencrypted DorvavioDb and a loopback HTTP server answering
 * /api/chat. Its send and log callbacks feed two unbounded channels. ask posts one owner message,
 * waits for a log line starting "chief: answered", then gathers everything sent so far. The server
 * echoes the question, or asks for a find_files call when the question contains "loop". It also
 * counts the calls and records whether tools were offered, which lets a test check the round
 * limit.
 */
package app.dorvavio.home

import app.dorvavio.android.store.DorvavioDb
import app.dorvavio.android.store.MemberEntity
import app.dorvavio.android.store.MessageEntity
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class ChiefTest {
    private val dir: File = createTempDirectory("chief").toFile()
    private val config = HomeConfig(dir).also { it.owner = OWNER }
    private val db = DorvavioDb.open(dir, key = null)
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /**
     * Unbounded, so Chief's sends never suspend while the test is not reading.
     */
    private val said = Channel<String>(Channel.UNLIMITED)
    private val notes = Channel<String>(Channel.UNLIMITED)

    /** Ollama's /api/chat on loopback: it calls find_files while the question says "loop", else echoes it. */
    private val chats = AtomicInteger()
    /**
     * 1 if the latest request carried a tools field, 0 if not.
     */
    private val lastHadTools = AtomicInteger()
    private val ollama = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
        createContext("/api/chat") { ex ->
            val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            chats.incrementAndGet()
            lastHadTools.set(if (req["tools"] != null) 1 else 0)
            // Takes the content of the last user-role message as the question.
            val question = req["messages"]!!.jsonArray.last { it.jsonObject["role"]!!.jsonPrimitive.content == "user" }
                .jsonObject["content"]!!.jsonPrimitive.content
            val message = if ("loop" in question) {
                """{"role":"assistant","content":"","tool_calls":[{"function":{"name":"find_files","arguments":{"query":"lease"}}}]}"""
            } else {
                """{"role":"assistant","content":${JsonPrimitive("You asked: $question")}}"""
            }
            val body = """{"model":${req["model"]},"message":$message,"done":true}""".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        start()
    }

    /**
     * Lazy, so config.ollama and the owner's member row are both in place before Chief is built on
     * the first ask.
     */
    private val chief: Chief by lazy {
        config.ollama = "http://127.0.0.1:${ollama.address.port}"
        runBlocking { db.dao().upsertMember(MemberEntity(GARDEN, OWNER, "Owner", "🙂")) }
        Chief(
            config, db.dao(), ME, { "Chief" },
            send = { _, text -> said.send(text) },
            log = { notes.trySend(it) },
            scope = scope,
            sendAck = { _, _, _ -> },
            sendImage = { _, _, _ -> },
            sendAnswer = { _, _, _ -> },
        )
    }

    /** The owner writes [text] in the garden; what Chief sends back, every piece of it. */
    private fun ask(text: String): String = runBlocking {
        withTimeout(20_000) {
            // The id comes from the text's hash, so different questions get different message ids.
            chief.received(MessageEntity("m${text.hashCode()}", GARDEN, OWNER, text, System.currentTimeMillis(), false))
            // Skips other log lines until the answer note arrives; if it never comes, the 20 s
            // timeout fails the test.
            while (!notes.receive().startsWith("chief: answered")) continue
            // tryReceive stops at the first empty poll, so only pieces already sent are joined,
            // one per line.
            generateSequence { said.tryReceive().getOrNull() }.joinToString("\n")
        }
    }

    @AfterTest
    fun stop() {
        scope.cancel()
        ollama.stop(0)
        db.close()
        dir.deleteRecursively()
    }

    @Test
    fun answersHelpAndAnUnknownCommand() {
        assertTrue(ask("/help").startsWith("Commands:\n/help or /commands: this list"))
        val unknown = ask("/frobnicate now")
        assertTrue(unknown.startsWith("I don't know /frobnicate.\n\nCommands:"), unknown)
    }

    @Test
    fun aFreeQuestionIsAnsweredByTheModel() {
        assertEquals("You asked: when is the lease up?", ask("when is the lease up?"))
        // A plain answer with no tool call takes one chat request.
        assertEquals(1, chats.get())
    }

    @Test
    fun toolCallsStopAfterEightRounds() {
        assertEquals("That took too many steps; try asking more specifically.", ask("loop on the lease"))
        // The server asks for find_files on every round, so Chief makes exactly eight requests
        // before giving up.
        assertEquals(8, chats.get())
        // The eighth round is offered no tools, so it can only answer.
        assertEquals(0, lastHadTools.get())
    }

    private companion object {
        const val OWNER = "00aa"
        const val ME = "00bb"
        const val GARDEN = "garden-1"
    }
}
