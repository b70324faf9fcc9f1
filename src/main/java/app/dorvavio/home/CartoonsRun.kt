package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import kotlinx.coroutines.CoroutineScope
import kotlin.system.exitProcess

internal class CartoonsRun(
    private val config: HomeConfig,
    private val garden: String,
    private val lines: List<HomeLine>,
    private val out: java.io.File,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val note = { s: String -> System.err.println(s) }
        val analyst = app.dorvavio.home.Analyst(
            { sys, usr, json -> app.dorvavio.home.ollamaOnce(config, sys, usr, json, note) },
            note,
            null,
        ) { config.model }
        val draw = app.dorvavio.home.Draw(config)
        if (!draw.enabled) { System.err.println("Drawing is off: svayad set comfy URL"); exitProcess(2) }
        val out2 = analyst.catchup(garden, lines, "name:$garden")
        println(out2)
        // Turn the last cards into one cartoon each, saved as numbered PNGs in the output directory.
        analyst.cartoonCards(analyst.lastCards).forEachIndexed { i, c ->
            val t0 = System.currentTimeMillis()
            val prompt = analyst.cartoonPrompt(garden, c) ?: return@forEachIndexed
            println("\n🎨 ${c.topic}\n$prompt")
            java.io.File(out, "${i + 1}.png").writeBytes(draw.draw(prompt))
            System.err.println("(cartoon ${i + 1} in ${(System.currentTimeMillis() - t0) / 1000}s → ${java.io.File(out, "${i + 1}.png")})")
        }
    }
}
