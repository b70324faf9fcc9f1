/*
 * Runs one analysis of a HomeAsk: it builds a model call from ollamaOnce and a GardenMemory,
 * passes both to an Analyst, prints the answer to standard output and prints a timing line to
 * standard error.
 */
package app.dorvavio.home

import app.dorvavio.protocol.HomeAsk
import java.io.File
import kotlinx.coroutines.CoroutineScope

internal class AnalyseRun(
    private val config: HomeConfig,
    private val ask: HomeAsk,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val note = { s: String -> System.err.println(s) }
        val llm: suspend (String, String, Boolean) -> String? = { sys, usr, json ->
            ollamaOnce(config, sys, usr, json, note)
        }
        // The memory lives in memory.json under config.dir. It reuses the same model call and adds
        // ollamaEmbed for embeddings.
        val memory =
            GardenMemory(
                File(config.dir, "memory.json"),
                llm,
                { ollamaEmbed(config, it, note) },
                note,
            )
        val analyst = Analyst(llm, note, memory) { config.model }
        val t0 = System.currentTimeMillis()
        val out = analyst.run(ask)
        println(out)
        // Time is in whole seconds, truncated by integer division, so a 2,900 ms run prints 2s.
        System.err.println("(" + ask.messages.size + " lines, " + ((System.currentTimeMillis() - t0) / 1000) + "s with " + config.model + ")")
    }
}
