/*
 * Checks HomeTemplates.groupByUrl. A line with a link starts or rejoins that link's thread, and a
 * line without one joins the last link seen. P0 comes before any link and is left out, and the
 * trailing dot on b's link is dropped from the key.
 */
package app.dorvavio.home

import app.dorvavio.protocol.HomeLine
import kotlin.test.Test
import kotlin.test.assertEquals

class HomeTemplatesTest {
    @Test
    fun linesWithoutALinkJoinTheThreadOfTheLastLink() {
        val lines = listOf("Morning all", "Look https://a.example/x?id=7", "Wild", "And https://b.example/y.", "Meh", "Back to https://a.example/x?id=7")
            .mapIndexed { i, t -> HomeLine("P$i", t, i * 1000L) }
        val threads = HomeTemplates.groupByUrl(lines).mapValues { (_, v) -> v.map { it.from } }
        assertEquals(mapOf("https://a.example/x?id=7" to listOf("P1", "P2", "P5"), "https://b.example/y" to listOf("P3", "P4")), threads)
    }
}
