/*
 * Draws cartoons for a garden's lines. An Analyst without memory first prints its catch-up of the
 * lines. Each card kept by cartoonCards is then turned into a prompt, drawn, and written as a
 * numbered PNG into the output folder.
 */
package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.system.exitProcess

internal class CartoonsRun(
    private val config: HomeConfig,
    private val garden: String,
    private val lines: List<HomeLine>,
    private val out: File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val note = { s: String -> System.err.println(s) }
        val analyst = Analyst(
            { sys, usr, json -> ollamaOnce(config, sys, usr, json, note) },
            note,
            null,
        ) { config.model }
        val draw = Draw(config)
        // When drawing is off, the process exits with status 2 before any model call is made.
        if (!draw.enabled) { System.err.println("Drawing is off: svayad set comfy URL"); exitProcess(2) }
        println(analyst.catchup(garden, lines, "name:$garden"))
        // Turn the last cards into one cartoon each, saved as numbered PNGs in the output directory.
        analyst.cartoonCards(analyst.lastCards).forEachIndexed { i, c ->
            val t0 = System.currentTimeMillis()
            // A card with no prompt is skipped but keeps its index. If card 2 has none, the folder
            // holds 1.png and 3.png.
            val prompt = analyst.cartoonPrompt(garden, c) ?: return@forEachIndexed
            println("\n🎨 ${c.topic}\n$prompt")
            File(out, "${i + 1}.png").writeBytes(draw.draw(prompt))
            System.err.println("(cartoon ${i + 1} in ${(System.currentTimeMillis() - t0) / 1000}s → ${File(out, "${i + 1}.png")})")
        }
    }
}
