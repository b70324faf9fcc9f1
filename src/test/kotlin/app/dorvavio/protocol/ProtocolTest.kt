/*
 * Checks the protocol layer through its public calls: signed message envelopes and signal frames,
 * sealing with associated data, key boxes that carry sender keys, recovery words, hex parsing and
 * garden invites passed through QR text. Each test first checks the normal path. It then changes
 * one input, such as a letter, a key, a garden id or an associated-data string, and expects a
 * failed verification, a throw or null.
 */
package app.dorvavio.protocol

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

class ProtocolTest {
    /**
     * Both identities come from random 32-byte seeds, so tests only compare them with each other.
     */
    private val alice = Identity(Sealing.randomBytes(32))
    private val bob = Identity(Sealing.randomBytes(32))

    @Test
    fun signedEnvelopeVerifiesAndAlteredOneFails() {
        // RFC 8032's first test key: the seed gives its public key.
        val rfc = Identity(Hex.decode("9d61b19deffd5a60ba844af492ec2cc44449c5697b326919703bac031cae7f60")!!)
        assertEquals("d75a980182b10ab7d54bfed3c964073a0ee172f3daa62325af021a68f707511a", rfc.publicKeyHex)
        val raw = Envelopes.text("hello", "g1", alice).encoded()
        val env = MessageEnvelope.decode(raw)
        assertTrue(env.isVerified)
        assertEquals(PayloadKind.text, env.kind)
        assertEquals("hello", env.body)
        // The encoded text itself is edited, so the check covers the wire form, not a rebuilt
        // envelope.
        assertFalse(MessageEnvelope.decode(raw.replace("hello", "hellO")).isVerified)
        // Alice's signature stays but the named signer becomes Bob, so the signer's key must be
        // part of what is verified.
        assertFalse(MessageEnvelope.decode(raw.replace(alice.publicKeyHex, bob.publicKeyHex)).isVerified)
    }

    @Test
    fun replayedSignalFrameRefusedAndForgedOneDropped() {
        val frame = buildJsonObject { put("type", "offer"); put("sdp", "v=0") }
        val signed = SignalFrame.sign(frame, "garden-g1", alice)
        // verify gives null when the frame passes and a Drop reason otherwise.
        assertNull(SignalFrame.verify(signed, "garden-g1"))
        val guard = SignalFrame.ReplayGuard()
        val at = signed.getValue("at").jsonPrimitive.long
        assertTrue(guard.accept("offer", alice.publicKeyHex, at))
        // The same kind, sender and timestamp are accepted only once.
        assertFalse(guard.accept("offer", alice.publicKeyHex, at))

        // The old signature is kept while sdp changes, so the signature no longer matches the
        // content.
        val forged = JsonObject(signed + ("sdp" to JsonPrimitive("v=1")))
        assertEquals(SignalFrame.Drop.BadSignature, SignalFrame.verify(forged, "garden-g1"))
        // The garden name is bound into the signature: an untouched frame checked under another
        // garden fails.
        assertEquals(SignalFrame.Drop.BadSignature, SignalFrame.verify(signed, "garden-g2"))
    }

    @Test
    fun sealedWithOneKeyFailsToOpenWithAnother() {
        val key = Sealing.randomBytes(32)
        val armor = Sealing.seal("secret".toByteArray(), key, "aad".toByteArray())
        assertEquals("secret", String(Sealing.open(armor, key, "aad".toByteArray())))
        // A wrong key or wrong associated data makes open throw instead of returning bytes.
        assertFailsWith<Exception> { Sealing.open(armor, Sealing.randomBytes(32), "aad".toByteArray()) }
        assertFailsWith<Exception> { Sealing.open(armor, key, "other".toByteArray()) }
    }

    @Test
    fun senderKeyBoxOpensOnlyWithItsKxKey() {
        // RFC 7748's Alice: the seed gives her public key.
        val rfc = KxKeyPair(Hex.decode("77076d0a7318a57d3c16c17251b26645df4c2f87ebc0992ab177fba51db92c2a")!!)
        assertEquals("8520f0098930a754748b7ddcb43ef75a0dbf3a0d26381af4eba4a98eaa9b4e6a", rfc.publicKeyHex)
        val theirs = KxKeyPair(Sealing.randomBytes(32))
        val other = KxKeyPair(Sealing.randomBytes(32))
        val secret = Sealing.newSenderKey()
        val keyID = Sealing.newKeyID()
        val box = Sealing.makeBox(secret, bob.publicKeyHex, theirs.publicKey, "g1", alice.publicKeyHex, keyID)
        assertContentEquals(secret, Sealing.openBox(box, theirs, "g1", alice.publicKeyHex, keyID))
        // The box was made for theirs' public key, so another key pair can't open it even with the
        // same garden, sender and key id.
        assertFailsWith<Exception> { Sealing.openBox(box, other, "g1", alice.publicKeyHex, keyID) }

        val sealed = Sealing.sealMessage(InnerMessage("text", "hi"), secret, keyID, 0, "g1", alice.publicKeyHex)
        assertEquals("hi", Sealing.openMessage(sealed, secret, "g1", alice.publicKeyHex).body)
        // The sender's key is bound into the sealed message, so naming Bob as sender makes opening
        // fail.
        assertFailsWith<Exception> { Sealing.openMessage(sealed, secret, "g1", bob.publicKeyHex) }
    }

    @Test
    fun recoveryWordsRoundTripAndChangedWordIsRefused() {
        val key = Sealing.randomBytes(32)
        val words = RecoveryWords.encode(key)
        assertEquals(24, words.size)
        // Six indented lines of four upper-case words, joined by double spaces: decode must ignore
        // this layout and case.
        val typed = words.chunked(6).joinToString("\n") { "  " + it.joinToString("  ").uppercase() }
        assertContentEquals(key, RecoveryWords.decode(typed))
        // Picking whichever of the two words differs guarantees a real change to word 5.
        val changed = words.toMutableList().also { it[5] = if (it[5] == "baba") "babi" else "baba" }
        assertNull(RecoveryWords.decode(changed.joinToString(" ")))
        // A list one word short, 23 words, is refused too.
        assertNull(RecoveryWords.decode(words.drop(1).joinToString(" ")))
    }

    @Test
    fun hexDecodeRejectsBadInput() {
        // "0AfF" gives 0x0a and 0xff (-1 as a signed byte), and mixed case is accepted.
        assertContentEquals(byteArrayOf(0x0a, -1), Hex.decode("0AfF"))
        // An odd number of digits can't form whole bytes.
        assertNull(Hex.decode("abc"))
        assertNull(Hex.decode("zz"))
    }

    @Test
    fun inviteSurvivesQrTextAndIsValid() {
        val salt = OwnedGarden.newSalt()
        val id = OwnedGarden.id(alice.publicKeyHex, salt)
        val card = ContactCard(alice.publicKeyHex, "Alice", "🌱")
        val invite = GardenInvite(id, "Garden", "🌱", alice.publicKeyHex, salt, card, InviteTicket.make(id, alice))
        // The surrounding space and newline must be ignored, and the result must parse as a garden
        // invite.
        val scanned = assertNotNull((QrCodes.parse(" " + QrCodes.encode(invite) + "\n") as? Scanned.Garden)?.invite)
        assertEquals(invite, scanned)
        assertTrue(scanned.isValidV2)
        // Changing only the owner must make the invite invalid.
        assertFalse(scanned.copy(owner = bob.publicKeyHex).isValidV2)
    }
}
