/*
 * Runs a headless Home node from one data directory, building its identity, config, database,
 * transport, repository, push wake, helpers and Chief, all on one single-threaded dispatcher. Call
 * ensureIdentity before start, because start fails without a profile. Start registers the
 * repository callbacks, connects, and can join an invite and record the owner; it then launches
 * the watch loop. Every two seconds the loop pairs the first waiting person in the Home garden as
 * owner, admits waiting joiners in configured gardens and publishes a fresh Status. Stop tears
 * everything down.
 */
package app.dorvavio.home

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.push.PushWake
import app.dorvavio.android.store.GardenCrypto
import app.dorvavio.android.store.GardenRepository
import app.dorvavio.android.store.DorvavioDb
import app.dorvavio.android.transport.IceServers
import app.dorvavio.android.transport.RoomEnvelopeStore
import app.dorvavio.android.transport.TransportLog
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.AIAck
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.HomePairing
import app.dorvavio.protocol.QrCodes
import app.dorvavio.protocol.Scanned
import java.io.File
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.webrtc.PeerConnectionFactory

/**
 * Dorvavio Home, headless: one keypair and one database under [data], running the Chief over the
 * garden transport.
 */
class HomeNode(val data: File) {
    // One thread for every Room/state touch.
    private val main = Executors.newSingleThreadExecutor { Thread(it, "svayad-main") }
        .asCoroutineDispatcher()
    /**
     * SupervisorJob keeps a failing child coroutine from cancelling the scope and its siblings;
     * every coroutine here runs on the one svayad-main thread.
     */
    val scope = CoroutineScope(SupervisorJob() + main)

    val identityStore = IdentityStore(data)
    val log = TransportLog()
    val config = HomeConfig(data)

    private val db = DorvavioDb.open(data)
    private val dao = db.dao()
    private val envelopeStore = RoomEnvelopeStore(dao)
    private val transport =
        TransportManager(PeerConnectionFactory.create(), IceServers(scope), envelopeStore, scope, log)
    /**
     * The repository and transport share the same envelope store and scope, so envelopes stored by
     * one are seen by the other.
     */
    val repository = GardenRepository(db, transport, identityStore, scope, envelopeStore)
    private val pushWake = PushWake(
        dao,
        GardenCrypto(dao, identityStore.identity, identityStore.kx, identityStore.previousKx),
        transport,
        identityStore.identity.publicKeyHex,
        scope,
    )

    /**
     * The map reads helpers and chief, which are assigned only after construction, so the lambda
     * must not run inside the Helpers constructor.
     */
    val helpers: Helpers = Helpers(config, identityStore.identity, HelperNotes(log)) {
        mapOf(
            "name" to identityStore.displayName,
            "machine" to machineName(),
            "model" to config.model,
            "modelHost" to hostLabel(config.ollama),
            "build" to Build.commit,
            "buildTime" to Build.time,
            "team" to helpers.team(),
            "load" to helpers.loadsJson(),
            "commands" to chief.commands.wire(),
        )
    }

    /**
     * Text and images go to the whole garden through the repository. Acks and answers go privately
     * to one member through the transport, each envelope built with this node's identity.
     */
    internal val chief: Chief = Chief(
        config, dao, identityStore.identity.publicKeyHex,
        { identityStore.displayName },
        send = { g, t -> repository.sendText(g, t) },
        log = ChiefNotes(log), scope = scope,
        sendAck = { g, to, id ->
            transport.sendPrivately(
                Envelopes.aiAck(AIAck(id), g, identityStore.identity), g, to,
            )
        },
        sendImage = { g, enc, c -> repository.sendImage(g, enc, c) },
        sendAnswer = { g, to, a ->
            transport.sendPrivately(
                Envelopes.homeAnswer(a, g, identityStore.identity), g, to,
            )
        },
        helpers = helpers,
    )

    // MARK: State

    data class Garden(
        val id: String, val name: String, val emoji: String, val members: Int, val membership: String,
    )

    /**
     * The defaults, with running false, stand until the first refreshStatus replaces them.
     */
    data class Status(
        val running: Boolean = false,
        val name: String = "",
        val pubkey: String = "",
        val ownerName: String? = null,
        val owner: String? = null,
        val gardens: List<Garden> = emptyList(),
    )

    private val _status = MutableStateFlow(Status())
    val status: StateFlow<Status> = _status.asStateFlow()

    val commands: CommandLog get() = chief.commands

    suspend fun askFromWindow(text: String): String = chief.askFromWindow(text)

    // MARK: Lifecycle

    /** Sets a default profile on first run; an existing profile is kept. */
    fun ensureIdentity(name: String = "Chief", emoji: String = "🧭") {
        // An existing profile is left untouched, so later calls with other defaults change
        // nothing.
        if (!identityStore.hasProfile) {
            identityStore.displayName = name
            identityStore.avatarEmoji = emoji
        }
    }

    /** Bring the node up: connect the swarm, listen, announce, optionally pair, then watch. */
    suspend fun start(invite: String? = null) {
        // Switching to the main dispatcher keeps startup on the same thread as the watch loop and
        // the Room calls.
        withContext(main) {
        // This throws IllegalStateException when ensureIdentity was never called.
        check(identityStore.hasProfile) { "No identity in ${data}" }
        log.note("svayad ${identityStore.displayName} ${identityStore.identity.publicKeyHex}")
        // Handlers are set before connectAll, so traffic that arrives once connected already
        // reaches the Chief and push wake.
        repository.setOnSealedSent { env, gardenId -> pushWake.wake(env, gardenId) }
        repository.setOnTextReceived(PassTextToChief(this@HomeNode))
        repository.setOnPrivate(PassPrivateToChief(this@HomeNode))
        repository.announceCapability("none")
        repository.connectAll()
        if (invite != null) {
            // Any scanned code that is not a garden invite fails start with "Not a garden invite."
            val gardenInvite = (QrCodes.parse(invite.trim()) as? Scanned.Garden)?.invite
                ?: error("Not a garden invite.")
            repository.joinGarden(gardenInvite)
            // An owner that is already set is kept. Otherwise the invite's owner is used, or
            // failing that the inviter's key; if both are missing the owner stays null for watch
            // pairing.
            if (config.owner == null) {
                config.owner = gardenInvite.owner ?: gardenInvite.inviter?.pubkey
                log.note("owner ${config.owner} (${gardenInvite.inviter?.displayName ?: "?"})")
            }
        }
        // The watch loop runs in the background, and refreshStatus publishes a status at once
        // instead of waiting for the first pass.
        scope.launch(block = StartWatch(this@HomeNode))
        refreshStatus()
        }
    }

    /**
     * Transport sessions end first, then the scope is cancelled and the thread shut down, and the
     * database is closed last.
     */
    fun stop() {
        transport.endAll()
        scope.cancel()
        main.close()
        db.close()
    }

    /**
     * A fresh pairing code iff this node has no owner yet, else null (already paired). The Home
     * garden is reused across restarts.
     */
    suspend fun pairingCode(): String? = withContext(main) {
        // Once an owner exists no new code is issued, which keeps pairing owner-only.
        if (config.owner != null) return@withContext null
        // A stored Home garden is reused only while its conversation row still exists; otherwise a
        // new one is created and its id saved.
        val gardenId = config.homeGarden?.takeIf { dao.conversation(it) != null } ?: run {
            val id = repository.createGarden("Chief of Staff", "🧭")
            config.homeGarden = id
            log.note("made Home garden ${id.take(8)}")
            id
        }
        // Returns null when the repository cannot build an invite for the garden.
        val invite = repository.buildInvite(gardenId) ?: return@withContext null
        // Same invite with its final flag set to true for a pairing code.
        QrCodes.encode(invite.copy(home = true))
    }

    /** This Home's stable pairing id, derived from its identity key. */
    val pairingID: String
        get() = HomePairing.chiefID(identityStore.identity.publicKeyHex)

    // MARK: Watch

    internal suspend fun watch() {
        // The loop ends only when the scope is cancelled, because each pass catches any Throwable
        // and just logs its message.
        while (scope.isActive) {
            try {
                // Owner-only pairing: the first person waiting in the Home garden is the owner.
                config.homeGarden?.let { dao.conversation(it) }?.let { home ->
                    if (config.owner == null) repository.pending(home).firstOrNull()?.let { first ->
                        repository.approve(home.id, first)
                        // After this the owner is non-null, so later passes skip pairing and only
                        // the first pending person becomes owner.
                        config.owner = first.pubkey
                        log.note("paired with ${first.displayName} ${first.pubkey.take(8)}")
                        delay(3_000)
                        repository.sendText(
                            home.id,
                            "Hi ${first.displayName}, I'm ${identityStore.displayName}, your Dorvavio Home. " +
                                "Ask me anything here, or tap ✨ → Full catch-up in any garden. " +
                                "Send /help to see what I can do.",
                        )
                    }
                }
                admitWaiting()
                refreshStatus()
            } catch (e: Throwable) {
                log.note("home: ${e.message}")
            }
            // This sets the poll interval: pairing, admission and status run about every two
            // seconds.
            delay(2_000)
        }
    }

    // MARK: Admit

    private val admitted = mutableSetOf<String>()

    /**
     * For each garden id in admitAll, every pending request is approved once. Gardens with no
     * conversation row are skipped, and the in-memory admitted set keyed by joinID stops a request
     * still listed on later polls from being approved again.
     */
    private suspend fun admitWaiting() {
        for (gardenId in config.admitAll) {
            val convo = dao.conversation(gardenId) ?: continue
            for (req in repository.pending(convo)) {
                if (admitted.add(req.joinID)) {
                    repository.approve(gardenId, req)
                    log.note("[${gardenId.take(8)}] let in ${req.displayName} ${req.pubkey.take(8)}")
                }
            }
        }
    }

    /**
     * Each garden's count is its member rows plus one, so three rows show as 4. The owner name
     * comes from the first garden whose members include the owner key, and stays null if none
     * does.
     */
    private suspend fun refreshStatus() {
        val gardens = dao.conversationsOnce().map { c ->
            Garden(c.id, c.name, c.emoji, dao.membersOnce(c.id).size + 1, c.membership)
        }
        val owner = config.owner
        val ownerName = owner?.let { o -> gardens.firstNotNullOfOrNull { g ->
            dao.membersOnce(g.id).find { it.pubkey == o }?.displayName
        } }
        // The whole Status is replaced and running set to true, so collectors see one consistent
        // snapshot.
        _status.update {
            Status(true, identityStore.displayName, identityStore.identity.publicKeyHex, ownerName, owner, gardens)
        }
    }
}
