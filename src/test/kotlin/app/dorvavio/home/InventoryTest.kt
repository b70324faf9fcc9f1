/*
 * Checks that Discovery.entry for this machine survives a round trip through Inventory's JSON and
 * keeps its core count, the general capability and the /backup recipe. It also checks that
 * Backup.host reports a root disk and memory, and a new config is expected to have an OVERDUE
 * backup state.
 */
package app.dorvavio.home

import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class InventoryTest {
    private val config = HomeConfig(createTempDirectory("inventory").toFile())

    @Test
    fun theInventoryHoldsThisMachinesFacts() {
        val text = Inventory.json.encodeToString(InventoryEntry.serializer(), Discovery.entry(config, "desk"))
        val e = Inventory.fromText("[$text]").single()
        assertEquals("desk", e.name)
        assertEquals(Runtime.getRuntime().availableProcessors(), e.facts.cores)
        assertTrue("general" in e.capabilities)
        assertEquals(listOf("/backup"), e.recipes.map { it.command })
    }

    @Test
    fun theBundledBackupReportGivesTheDisksAndMemory() {
        val host = Backup.host(config, container = false)!!
        assertTrue(host.disks.any { it.mount == "/" && it.sizeGb > 0 }, host.toString())
        // A null memory counts as 0 and fails the check.
        assertTrue((host.memory?.totalGb10 ?: 0) > 0, host.toString())
        assertEquals(Backup.OVERDUE, Backup.state(host.backup!!))
    }
}
