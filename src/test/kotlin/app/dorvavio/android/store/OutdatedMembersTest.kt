/*
 * Checks OutdatedMembers.missing when all three members joined at 0 and ann's key, sent at 120000,
 * reached only bob: the result lists cat for ann and does not count ann as missing her own key.
 */
package app.dorvavio.android.store

import kotlin.test.Test
import kotlin.test.assertEquals

class OutdatedMembersTest {
    @Test
    fun aLongJoinedSenderIsNotMissingItsOwnKey() {
        val joins = mapOf("ann" to 0L, "bob" to 0L, "cat" to 0L)
        val keys = listOf(OutdatedMembers.SentKey("ann", 120_000L, setOf("bob")))
        assertEquals(mapOf("ann" to listOf("cat")), OutdatedMembers.missing(keys, joins, mine = setOf("me")))
    }
}
