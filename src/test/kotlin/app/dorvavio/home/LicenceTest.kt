/*
 * Checks Licence in two setups. The rule stamped into this build is null, so no licence is needed.
 * With a given Rule, a refused activation leaves no key. The post lambda answers every request
 * with 404 and a failure reply, so no network is used.
 */
package app.dorvavio.home

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject

class LicenceTest {
    private val dir: File = createTempDirectory("licence").toFile()

    @Test
    fun thisBuildNeedsNoLicence() {
        assertEquals(null, Licence.stampedRule())
        assertTrue(Licence(File(dir, "licence.properties"), Licence.stampedRule()).usable)
    }

    @Test
    fun aCustomerBuildRefusesAKeyGumroadRejects() {
        val reply = Json.parseToJsonElement("""{"success":false,"message":"That license does not exist"}""").jsonObject
        val l = Licence(File(dir, "licence.properties"), Licence.Rule("prod", "https://buy"), post = { Licence.Answer(404, reply) })
        assertIs<Licence.State.NoKey>(l.state)
        assertIs<Licence.State.Refused>(l.activate("ABC-123"))
        assertFalse(l.usable)
        // A new Licence over the same file still reads NoKey, so the refused key was not saved.
        assertIs<Licence.State.NoKey>(Licence(File(dir, "licence.properties"), l.rule).state)
    }
}
