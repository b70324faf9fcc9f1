/*
 * Runs several GardenRepository instances side by side, with nothing shared between them but the
 * PeerConnectionFactory. Each Device has its own directory, identity, unencrypted database and
 * coroutine scope. Nothing moves between devices except through carryTo, which first waits for the
 * sender's background work and then hands every stored envelope of the garden to the receiver's
 * ingestPushed. One test checks that an invite survives QR encoding and that a wrong salt is
 * refused. The other follows a join, an approval and a sealed text, then checks that a forged
 * envelope and an outsider's envelope leave the home's messages unchanged.
 */
package app.dorvavio.android.store

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.transport.IceServers
import app.dorvavio.android.transport.RoomEnvelopeStore
import app.dorvavio.android.transport.TransportLog
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.home.AtRest
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.OwnedGarden
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.QrCodes
import app.dorvavio.protocol.Scanned
import java.io.File
import java.nio.file.Path
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir
import org.webrtc.PeerConnectionFactory

/** The repository as the Home and the phone run it, links off: envelopes are carried by hand, as push would. */
class GardenRepositoryTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * Every Device adds itself here, so close() can cancel each scope and close each database
     * after the test.
     */
    private val devices = mutableListOf<Device>()
    /**
     * Lazy, so the factory is made when the first Device builds its TransportManager and is then
     * shared by every device in the test.
     */
    private val factory by lazy { PeerConnectionFactory.create() }

    /** One device with its own identity and database. */
    private inner class Device(name: String) {
        /**
         * AtRest.forTest runs on the new directory before IdentityStore and DorvavioDb open
         * anything in it.
         */
        val dir = File(tmp.toFile(), name).apply { mkdirs(); AtRest.forTest(this, null) }
        val identityStore = IdentityStore(dir).apply { displayName = name }
        val db = DorvavioDb.open(dir, null)
        val store = RoomEnvelopeStore(db.dao())
        /**
         * With a SupervisorJob, one failing background child does not cancel the device's other
         * coroutines.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val repo = GardenRepository(
            db, TransportManager(factory, IceServers(scope), store, scope, TransportLog()), identityStore, scope, store,
        ).apply { linksEnabled = false }

        init { devices += this }

        /** Hands every envelope this device holds for [gardenID] to [other], once the background stores are done. */
        suspend fun carryTo(other: Device, gardenID: String) {
            // The children are snapshotted and joined first, so envelopes still being stored in
            // the background are in the database before it is read.
            scope.coroutineContext.job.children.toList().joinAll()
            // The envelopes go over in their stored raw form, the same input ingestPushed takes
            // from a push.
            for (e in db.dao().envelopesOfGarden(gardenID)) other.repo.ingestPushed(e.raw)
        }
    }

    @AfterTest
    fun close() = devices.forEach { it.scope.cancel(); it.db.close() }

    @Test
    fun inviteOfANewGardenReadsBackFromItsQrCodeAndProvesTheGardenId(): Unit = runBlocking {
        val home = Device("home")
        val id = home.repo.createGarden("Chief of Staff", "🧭")
        // The invite is encoded and parsed back, so the checks run on what a scanner would read;
        // the cast fails if the parse yields any other kind than Scanned.Garden.
        val invite = (QrCodes.parse(QrCodes.encode(home.repo.buildInvite(id)!!)) as Scanned.Garden).invite
        assertEquals(id, invite.gardenID)
        assertEquals(home.identityStore.identity.publicKeyHex, invite.owner)
        assertTrue(invite.isValidV2)
        // a salt that doesn't give the garden id is refused
        assertFailsWith<GardenRepository.JoinRefused> {
            // copy keeps every other field, so only the replaced salt can be behind the
            // JoinRefused.
            Device("phone").repo.joinGarden(invite.copy(salt = OwnedGarden.newSalt()))
        }
    }

    @Test
    fun phoneLetInSendsASealedTextTheHomeStoresWhileForgedAndOutsiderEnvelopesAreDropped() = runBlocking {
        val home = Device("home")
        val phone = Device("phone")
        val received = mutableListOf<MessageEntity>()
        // Collects each text the home delivers, so the test can show at the end that neither
        // rejected envelope reached the callback.
        home.repo.setOnTextReceived { received += it }
        val id = home.repo.createGarden("Chief of Staff", "🧭")

        phone.repo.joinGarden(home.repo.buildInvite(id)!!)
        // The phone's join request only reaches the home through this carry. The home then sees
        // exactly one pending request, carrying the phone's public key.
        phone.carryTo(home, id)
        val request = home.repo.pending(home.db.dao().conversation(id)!!).single()
        assertEquals(phone.identityStore.identity.publicKeyHex, request.pubkey)
        home.repo.approve(id, request)
        // The approval goes back the same way, and after ingesting it the phone's conversation has
        // the membership "member".
        home.carryTo(phone, id)
        assertEquals("member", phone.db.dao().conversation(id)!!.membership)

        var sent: MessageEnvelope? = null
        // Captures the envelope sendText hands out, so its kind can be checked as sealed.
        phone.repo.setOnSealedSent { env, _ -> sent = env }
        phone.repo.sendText(id, "hello home")
        assertEquals(PayloadKind.sealed, sent?.kind)
        phone.carryTo(home, id)
        assertEquals(listOf("hello home"), received.map { it.body })

        // a text changed after signing, and one signed by a key outside the garden
        home.repo.ingestPushed(Envelopes.text("original", id, phone.identityStore.identity).encoded().replace("original", "forged"))
        home.repo.ingestPushed(Envelopes.text("let me in", id, Identity(ByteArray(32) { 7 })).encoded())
        // Only the one sealed text is stored, and the received count stays at 1.
        assertEquals(listOf("hello home"), home.db.dao().messagesBetween(id, 0, Long.MAX_VALUE).map { it.body })
        assertEquals(1, received.size)
    }
}
