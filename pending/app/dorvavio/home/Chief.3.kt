package app.dorvavio.home

import app.dorvavio.android.store.DorvavioDao
import app.dorvavio.protocol.ContactCard
import app.dorvavio.protocol.HomeAnswer
import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.UnlinkBody
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.Json

class Chief(
    private val config: HomeConfig,

    private val dao: DorvavioDao,

    private val myPubkey: String,

    now: () -> Long,

    private val sendOut: suspend (gardenID: String, text: String) -> Unit,

    private val note: (String) -> Unit,

    scope: CoroutineScope,

    /** Acknowledges a received ask to its sender. Best effort, fire and
     * forget; defaults to a no-op. */
    private val ack: (gardenID: String, toPubkey: String, requestID: String) -> Unit =
        { _, _, _ -> },

    /** The work done for a queued ask. Defaults to doing nothing. */
    work: suspend (gardenID: String, fromPubkey: String, ask: HomeAsk) -> Unit = { _, _, _ -> },

    /** A helper's answer, as the chief received it. Defaults to a no-op. */
    onAnswer: (requestID: String, name: String, answer: HomeAnswer) -> Unit = { _, _, _ -> },

    /** The rest of the staff, if there is any. Null means this garden's team
     * of one. */
    internal val helpers: Helpers? = null,
) {

    val memory: GardenMemory = GardenMemory()

    /** Every reply this device sent while answering a command. */
    val commands: CommandLog = CommandLog()

    /**
     * The command being answered right now, if any, as (when, command).
     * Cleared by [send], which logs the reply against it.
     */
    @Volatile private var answering: Pair<Long, String>? = null

    /** Asks waiting to be worked on, as (garden, sender, ask). */
    private val asks = Channel<Triple<String, String, HomeAsk>>(Channel.UNLIMITED)

    private val json: Json = Json

    /**
     * Sends [text] to the garden, logging it against the command being
     * answered, if any.
     */
    private suspend fun send(gardenID: String, text: String) {
        answering?.let { (commandID, agent) ->
            answering = null
            commands.add(
                Command(
                    commandID,
                    agent,
                    "Chief of Staff",
                    text,
                    CommandLog.stateOf(text),
                )
            )
        }
        sendOut(gardenID, text)
    }

    /** The staff machine with this name, or an error if there is none any more. */
    private fun staffNamed(name: String): HelperLink =
        helpers?.all?.firstOrNull { it.name == name }
            ?: error("$name isn't a staff machine any more")

    /**
     * Handles an ask another device copied to this one. Only considered when
     * an owner is configured; [HomeConfig.mayAsk] decides whether the sender
     * may ask, and every refusal is logged by sender.
     */
    suspend fun privately(gardenID: String, env: MessageEnvelope) {
        if (env.kind != PayloadKind.homeAsk) return
        // Without an owner no grant can exist.
        if (config.owner == null) return

        val memberKeys = dao.membersOnce(gardenID).map { it.pubkey }.toSet() - myPubkey
        val lawful =
            config.mayAsk(
                gardenID,
                env.senderPubkey,
                memberKeys,
                ownerDevices(gardenID),
            )
        if (!lawful) {
            note("chief: ignoring a garden copy from ${env.senderPubkey.take(8)} in ${gardenID.take(8)}")
            return
        }

        val ask = runCatching { json.decodeFromString<HomeAsk>(env.body) }.getOrNull()
        if (ask == null) { note("chief: unreadable garden copy"); return }

        // Acked once it is decoded, not once it is done: handing it to the
        // queue counts as receipt.
        ack(gardenID, env.senderPubkey, ask.requestID)
        note("chief: ${ask.task} of \"${ask.gardenName}\", ${ask.messages.size} lines")
        asks.trySend(Triple(gardenID, env.senderPubkey, ask))
    }

    /**
     * The owner's devices in a garden: senders of verified cards whose device
     * certificate names the owner and vouches for the card, less any device
     * the owner has unlinked.
     */
    private suspend fun ownerDevices(gardenID: String): Set<String> {
        val owner = config.owner ?: return emptySet()
        val devices = dao.envelopesOfKinds(
            gardenID,
            listOf("join", "profile", "unlink"),
        )
            .mapNotNull { row ->
                runCatching { MessageEnvelope.decode(row.raw) }.getOrNull()?.takeIf { it.isVerified }
            }
        // Devices the owner has unlinked, whatever still vouches for them.
        val revoked = devices
            .filter { it.kind == PayloadKind.unlink && it.senderPubkey == owner }
            .mapNotNull { runCatching { json.decodeFromString<UnlinkBody>(it.body).device }.getOrNull() }
            .toSet()
        return devices
            .filter { it.kind != PayloadKind.unlink }
            .mapNotNull { row ->
                // The card must be the sender's own, carrying a certificate
                // from the owner that vouches for it.
                val card = runCatching { json.decodeFromString<ContactCard>(row.body) }.getOrNull()
                val cert = card?.device
                row.senderPubkey.takeIf {
                    card != null && cert != null &&
                        card.pubkey == row.senderPubkey && cert.person == owner && cert.vouchesFor(card)
                }
            }
            .toSet()
            .minus(revoked)
    }

}
