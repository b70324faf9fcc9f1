/*
 * Checks that IdentityStore.reset replaces both the signing and kx keys within the same store
 * instance, and that a new store over the same directory loads the replaced identity.
 */
package app.dorvavio.android.identity

import app.dorvavio.home.AtRest
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNotEquals
import org.junit.jupiter.api.io.TempDir

class IdentityStoreTest {
    @TempDir
    lateinit var tmp: Path

    @Test
    fun afterResetTheSameStoreHandsOutTheNewKeys() {
        val dir = tmp.toFile().also { AtRest.forTest(it, null) }
        val store = IdentityStore(dir)
        val old = store.myCard()
        store.reset()
        val card = store.myCard()
        assertNotEquals(old.pubkey, card.pubkey)
        assertNotEquals(old.kx, card.kx)
        // A second store opened on the same directory must load the reset keys from disk.
        assertEquals(card.pubkey, IdentityStore(dir).identity.publicKeyHex)
    }
}
