/*
 * Exercises Analyst with model lambdas that take two strings and a json flag. Each prompt stage is
 * answered by finding marker text in the user prompt. The tests check the headings and cards in
 * each HomeTask's report, and the notices given for a null model or an empty day. They also cover
 * how memoryKey is chosen, the thread id round trip in process, and three bot labels for every
 * scope. Last, ollamaEmbed is run against a local HTTP server that answers only for one model
 * name.
 */
package app.dorvavio.home

import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.HomeLine
import app.dorvavio.protocol.HomeTask
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

class AnalystTest {
    /**
     * The exact text Analyst returns for every task when the model gives null.
     */
    private val unreachable = "I couldn't reach my model. Check that Ollama is running on your model machine."

    /** A model that answers each of Analyst's prompts in the shape that prompt asks for. */
    private val model: suspend (String, String, Boolean) -> String? = { _, user, json ->
        when {
            "first_line" in user -> """{"exchanges": [{"topic": "The football GOAT", "first_line": 1, "last_line": 6}]}"""
            "is_adversarial" in user -> """{"topic": "Who is the football GOAT", "is_adversarial": true, "winner": "Ann",
                "score": 7.5, "reason": "More trophies.", "key_points": {"Ann": "Messi won more trophies than anyone.",
                "Bob": "Ronaldo scored more goals in more leagues."}}"""
            "classification" in user -> """{"classification": "ok"}"""
            "\"exchanges\"" in user -> """{"exchanges": [{"bot": "left", "line": "Fans first, always."},
                {"bot": "right", "line": "Goals are what pay."}, {"bot": "centre", "line": "Both had their years."}]}"""
            "frequently asked questions" in user -> "Who is the GOAT?"
            // The branches are tried in order, so a prompt holding several markers gets the first
            // match. A json prompt with none gets an empty object, and any other prompt gets the
            // one-line summary.
            json -> "{}"
            else -> "⚽ Football - the group argued about the greatest player."
        }
    }

    private val day = listOf("Ann", "Bob", "Ann", "Bob", "Ann", "Bob").mapIndexed { i, who ->
        HomeLine(who, "Line $i about Messi and Ronaldo and who is the GOAT of football", 1_700_000_000_000 + i * 60_000L)
    }

    /**
     * With the default gardenID, memoryKey falls back to the garden name, as
     * memoryKeyIsTheGardenIdOrElseItsName checks.
     */
    private fun ask(task: HomeTask, lines: List<HomeLine> = day, gardenID: String = "") =
        HomeAsk(requestID = "r1", gardenID = gardenID, gardenName = "Family", task = task, messages = lines)

    @Test
    fun runAnswersEachTaskWithItsReport() = runBlocking {
        val analyst = Analyst(model)
        // Runs every task once with the same model and the same six lines, keyed by task.
        val reports = HomeTask.entries.associateWith { analyst.run(ask(it)) }
        assertTrue(reports.getValue(HomeTask.summary).startsWith("📝 Family, last day (6 messages, 2 people)"))
        assertTrue("❓ Questions\n• Who is the GOAT?" in reports.getValue(HomeTask.summary))
        assertTrue(reports.getValue(HomeTask.debates).startsWith("🥊 Family, last day\n\n🥊 DEBATE 1: Who is the football GOAT"))
        assertTrue("🏆 Ann (7.5/10): More trophies." in reports.getValue(HomeTask.debates))
        // perspectives: the same cards with the bots' takes, labelled by the topic's scope (football → sports)
        val perspectives = reports.getValue(HomeTask.perspectives)
        assertTrue(perspectives.startsWith("🙊🙉🙈 Family, last day"))
        // The labels come in the order left, centre, right under the emoji 🙊, 🙈, 🙉, and each is
        // prefixed with "Sports" because the topic is football.
        assertEquals(listOf("🙊 Sports left", "🙈 Sports centre", "🙉 Sports right"),
            perspectives.lines().filter { it.startsWith("🙊 ") || it.startsWith("🙈 ") || it.startsWith("🙉 ") }.map { it.substringBefore(": ") })
        assertTrue(reports.getValue(HomeTask.catchup).startsWith("✨ Family, last day (6 messages, 2 people)"))
        // After all four runs, lastCards holds the one debate card.
        assertEquals(listOf("Who is the football GOAT"), analyst.lastCards.map { it.topic })
    }

    @Test
    fun anUnreachableModelOrAnEmptyDayGetsANoticeNotACrash() = runBlocking {
        val analyst = Analyst({ _, _, _ -> null })
        HomeTask.entries.forEach { assertEquals(unreachable, analyst.run(ask(it))) }
        // Even with a model that gives null, an empty catch-up returns the quiet-day notice, so an
        // empty day is handled before any model answer is used.
        assertEquals("🌙 Quiet day in Family: nothing was said in the last day.", analyst.run(ask(HomeTask.catchup, emptyList())))
    }

    @Test
    fun memoryKeyIsTheGardenIdOrElseItsName() {
        val analyst = Analyst(model)
        assertEquals("g-42", analyst.memoryKey(ask(HomeTask.catchup, gardenID = "g-42")))
        assertEquals("name:Family", analyst.memoryKey(ask(HomeTask.catchup)))
    }

    /** Each stage's prompt carries the threads, and the answers are read back by the id the model was shown;
     *  a single voice gets the IS part of the model's IS / OUGHT read, under the markers its prompt asks for. */
    @Test
    fun aSharedLinkGetsACardFromTheModelsReadingOfItsThread() = runBlocking {
        // Captures the word between "id=" and the colon in a prompt; the lambda echoes it back, so
        // each answer refers to the thread the model was shown.
        val shown = Regex("id=(\\w+):")
        val read = "Ann counts on the stadium paying for itself within ten years from the games it brings in."
        // A var, so the second process call below can run with only Ann's key point.
        var points = """"Ann": "The new stadium will pay for itself within ten years.",
            "Bob": "Public money should go to schools and not to a football club.""""
        val analyst = Analyst({ _, user, json ->
            val id = shown.find(user)?.groupValues?.get(1)
            when {
                // Every non-json prompt gets an IS and an OUGHT section; only the IS text ends up
                // in politicalView, wrapped in quotes.
                !json -> "[IS]:\n$read\n[OUGHT]:\nThe city should ask its people first."
                // A json prompt that shows no thread id gets an empty object.
                id == null -> "{}"
                "\"reviews\"" in user -> """{"reviews": [{"id": "$id", "key_points": {$points}}]}"""
                "\"threads\"" in user -> """{"threads": [{"id": "$id", "topic": "Who pays for the stadium"}]}"""
                else -> """{"headlines": [{"id": "$id", "headline": "Stadium money splits the group"}]}"""
            }
        })
        val lines = listOf("Ann" to "Look https://news.example/item?id=42&ref=rss", "Bob" to "Not with our taxes")
            .mapIndexed { i, (who, text) -> HomeLine(who, text, 1_700_000_000_000 + i * 60_000L) }
        val card = analyst.process("sports", lines)!!.single()
        assertEquals(listOf("Who pays for the stadium", "Stadium money splits the group"), listOf(card.topic, card.title))
        assertEquals(setOf("Ann", "Bob"), card.keyPoints.keys)
        // The lambda reads points on each call, so this second run sees a single voice.
        points = """"Ann": "The new stadium will pay for itself within ten years.""""
        assertEquals("\"$read\"", analyst.process("sports", lines)!!.single().politicalView)
    }

    /** Every domain scope() finds has personas and labels, for the political takes and for the banter. */
    @Test
    fun everyScopeHasItsBots() = runBlocking {
        val analyst = Analyst(model)
        // Both points share this suffix, so they differ only in who argues and which way.
        val long = " and this point runs on long enough to count as a substantial argument in the thread"
        for (topic in listOf("IPL final", "bitcoin crash", "Netflix finale", "Nintendo console", "Oscar night",
            "Taylor Swift tour", "flat earth")) {
            val points = mapOf("Ann" to "Ann argues yes$long", "Bob" to "Bob argues no$long")
            // With a winner and a score, bots gives the political form: blocks split by blank
            // lines in the order 🙊, 🙈, 🙉. Without them it gives banter, one line per bot, in the
            // order 🙊, 🙉, 🙈. The topic is passed as the assertion message, so a failure names its
            // scope.
            val political = analyst.bots(Analyst.Card(topic, true, "Ann", 8.0, null, points, emptyList()))!!
            val banter = analyst.bots(Analyst.Card(topic, true, null, null, null, points, emptyList()))!!
            assertEquals(listOf("🙊", "🙈", "🙉"), political.split("\n\n").map { it.substringBefore(" ") }, topic)
            assertEquals(listOf("🙊", "🙉", "🙈"), banter.lines().map { it.substringBefore(" ") }, topic)
        }
    }

    @Test
    fun ollamaEmbedAsksForTheEmbedModelsVector() = runBlocking {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/api/embed") { ex ->
            val req = Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()).jsonObject
            val input = req.getValue("input").jsonPrimitive.content
            // The vector is the input's length followed by 0.5, so "kiwi" must come back as 4 and
            // 0.5, which shows the input text was sent.
            val body = """{"model": ${req["model"]}, "embeddings": [[${input.length}, 0.5]]}""".toByteArray()
            // Any model name other than "nomic-embed-text" gets a 404 with the same body.
            ex.sendResponseHeaders(if (req["model"]?.jsonPrimitive?.content == "nomic-embed-text") 200 else 404, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val config = HomeConfig(createTempDirectory("analyst").toFile())
            config.ollama = "http://127.0.0.1:${server.address.port}"
            config.embedModel = "nomic-embed-text"
            val notes = mutableListOf<String>()
            assertContentEquals(floatArrayOf(4f, 0.5f), ollamaEmbed(config, "kiwi", notes::add))
            config.embedModel = "missing"
            assertNull(ollamaEmbed(config, "kiwi", notes::add))
            // notes.single shows that the successful call logged nothing and the 404 logged
            // exactly one line.
            assertTrue(notes.single().startsWith("analyst: ollama embed 404"))
        } finally {
            server.stop(0)
        }
    }
}
