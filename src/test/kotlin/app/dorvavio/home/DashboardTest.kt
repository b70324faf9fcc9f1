/*
 * Runs a catch-up through Analyst, with a GardenMemory backed by a local model server from
 * Ollama.serve, then serves the Dashboard on loopback and reads the page behind its link. The page
 * has to show the garden name, a summary of at least two items, and the question line from the
 * chat. A link with a made-up token gets 403. Everything is stopped in finally.
 */
package app.dorvavio.home

import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.HomeLine
import app.dorvavio.protocol.HomeTask
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.URL
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import standin.Ollama

class DashboardTest {
    /** A catch-up remembered as Chief remembers it, then the page behind a fresh link, and a made-up link refused. */
    @Test
    fun theLinkShowsTheLastCatchUpsSummaryAndQuestions() = runBlocking {
        val ollama = Ollama.serve(arrayOf("--port", "0"))
        val config = HomeConfig(createTempDirectory("dashboard").toFile())
        config.ollama = "http://127.0.0.1:${ollama.address.port}"
        // Wraps ollamaOnce into the lambda shape that Analyst and GardenMemory take, dropping its
        // log lines.
        val llm: suspend (String, String, Boolean) -> String? = { s, u, j -> ollamaOnce(config, s, u, j) {} }
        val memory = GardenMemory(File(config.dir, "memory.json"), llm, { ollamaEmbed(config, it) {} })
        val lines = listOf(
            "Ann" to "The ridge trail is muddy after the storm",
            "Bob" to "Shall we take the lake path on Saturday instead?",
            "Cat" to "The lake path has the better picnic spot",
            "Ann" to "Bring boots either way, the ridge will dry by Sunday",
            "Bob" to "Saturday at nine by the lake then",
        ).mapIndexed { i, (who, text) -> HomeLine(who, text, 1_700_000_000_000 + i * 60_000L) }
        val dashboard = Dashboard(config, memory) {}
        try {
            // Analyst shares the memory object with the dashboard, so the catch-up it remembers
            // here is what the page shows.
            Analyst(llm, memory = memory) { config.model }
                .run(HomeAsk(requestID = "r1", gardenID = "g-1", gardenName = "Hikers", task = HomeTask.catchup, messages = lines))
            dashboard.start(InetAddress.getLoopbackAddress(), 0)
            val link = dashboard.link()!!
            val page = URL(link).readText()
            assertContains(page, "<h2>Hikers</h2>")
            val summary = page.substringAfter("📝 Summary</h3><ul>").substringBefore("</ul>")
            // More than two parts after splitting on "<li>" means at least two summary items.
            assertTrue(summary.split("<li>").size > 2, summary)
            assertContains(page.substringAfter("❓ Questions</h3><ul>"), "<li>Shall we take the lake path on Saturday instead?</li>")
            // Keeps the link's host and /c/ prefix but swaps in a token that link() did not issue,
            // so the 403 shows the token is checked.
            val forged = URL(link.substringBefore("/c/") + "/c/" + "0".repeat(32) + "/").openConnection() as HttpURLConnection
            assertEquals(403, forged.responseCode)
        } finally {
            dashboard.stop()
            ollama.stop(0)
        }
    }
}
