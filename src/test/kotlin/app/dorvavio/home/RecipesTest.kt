/*
 * Tests Recipes in two ways. The newest template, filled with its defaults plus a folder and an
 * ask of "latest", is saved, found again by name and run. A command that runs past its timeout
 * must be stopped rather than waited for.
 */
package app.dorvavio.home

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class RecipesTest {
    @Test
    fun aTemplateMakesARecipeThatRunsHere() {
        val config = HomeConfig(createTempDirectory("recipes").toFile())
        val folder = createTempDirectory("downloads").toFile().apply { File(this, "report.pdf").writeText("x") }
        val template = Recipes.template("newest")!!
        // In map addition the later entries win, so folder and ask override the template's
        // defaults.
        val settings = template.settings.associate { it.key to it.default } + mapOf("folder" to folder.path, "ask" to "latest")
        Recipes.save(config, template.make(settings))
        val recipe = Recipes.all(config).single { it.name == "latest" }
        assertEquals(listOf("/latest"), recipe.asks)
        // report.pdf is the only file in the folder, so it is the result text.
        assertEquals("report.pdf", Recipes.run(recipe).text)
    }

    @Test
    fun aCommandPastItsTimeIsStoppedNotWaitedFor() {
        val started = System.nanoTime()
        val slow = Recipe("slow", "Slow", listOf("/slow"), command = listOf("sleep", "20"))
        // With timeoutMinutes 0, the 20-second sleep is stopped at once and problem reports it.
        // The whole run must take under 10 seconds, which is 10_000_000_000 ns.
        assertEquals("Slow took over 0 minutes.", Recipes.run(slow, timeoutMinutes = 0).problem)
        assertTrue(System.nanoTime() - started < 10_000_000_000L)
    }
}
