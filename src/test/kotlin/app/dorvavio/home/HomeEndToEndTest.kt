/*
 * Runs the svayad main class in child JVMs and a phone built from the shared android classes
 * inside this JVM. The two sides meet through a local signaling server and WebRTC on the first
 * non-loopback IPv4 address. Each test instance starts signaling and an Ollama server. Tests add
 * more servers to servers, child processes to running and phones to phones, and stop() tears all
 * of them down after each test. Each child's output is copied into a synchronized list that
 * awaitLine polls, and awaitMessage polls the phone's messages from its database. The last test
 * instead joins two GardenSessions directly.
 */
package app.dorvavio.home

import app.dorvavio.android.identity.IdentityStore
import app.dorvavio.android.store.DorvavioDb
import app.dorvavio.android.store.GardenRepository
import app.dorvavio.android.store.MessageEntity
import app.dorvavio.android.transport.DorvavioConfig
import app.dorvavio.android.transport.EnvelopeStore
import app.dorvavio.android.transport.GardenSession
import app.dorvavio.android.transport.IceServers
import app.dorvavio.android.transport.RoomEnvelopeStore
import app.dorvavio.android.transport.TransportLog
import app.dorvavio.android.transport.TransportManager
import app.dorvavio.protocol.Envelopes
import app.dorvavio.protocol.HomeAnswer
import app.dorvavio.protocol.HomeAsk
import app.dorvavio.protocol.HomeLine
import app.dorvavio.protocol.HomeTask
import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.MessageEnvelope
import app.dorvavio.protocol.PayloadKind
import app.dorvavio.protocol.QrCodes
import app.dorvavio.protocol.Scanned
import app.dorvavio.protocol.Sync
import app.dorvavio.protocol.dorvavioWireJson
import java.io.File
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.io.TempDir
import org.webrtc.PeerConnectionFactory
import standin.Comfy
import standin.Ollama
import standin.Search
import standin.Signaling

/**
 * The Home and the owner's phone over real WebRTC. The phone runs the shared android code in this JVM; the Home
 * is `svayad` as a user runs it. WebRTC never uses loopback, so both use this machine's first other address
 * (.ci/run gives the tests a network namespace with a veth pair for this).
 */
class HomeEndToEndTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * This keeps interfaces that are up and not loopback and takes the first IPv4 address among
     * them. first throws if there is none, which fails the test at construction.
     */
    private val host = NetworkInterface.networkInterfaces().toList().filter { it.isUp && !it.isLoopback }
        .flatMap { it.inetAddresses().toList() }.first { it is Inet4Address }.hostAddress
    /**
     * Signaling binds port 0, and startAndWait is called before env reads signaling.port.
     */
    private val signaling = Signaling(InetSocketAddress(host, 0)).apply { startAndWait() }
    private val ollama = Ollama.serve(arrayOf("--port", "0"))
    private val servers = mutableListOf(ollama)
    /**
     * The same base URL goes into DorvavioConfig in this JVM and into each child's environment, so
     * both sides use one signaling server.
     */
    private val env = mapOf("DORVAVIO_SERVICE_BASE" to "http://$host:${signaling.port}")
    private val running = mutableListOf<Process>()
    private val phones = mutableListOf<Phone>()

    init {
        // This runs in init, before any Phone exists, so the phone code in this JVM sees the local
        // signaling base.
        DorvavioConfig.serviceBase = env.getValue("DORVAVIO_SERVICE_BASE")
    }

    /** The owner's phone: its own identity, database, transport and repository, as the app joins them. */
    private inner class Phone {
        /**
         * AtRest.forTest runs on the phone's directory before IdentityStore and the database are
         * opened there.
         */
        val dir = File(tmp.toFile(), "phone").apply { mkdirs(); AtRest.forTest(this, null) }
        val ids = IdentityStore(dir).apply { displayName = "Phone" }
        val db = DorvavioDb.open(dir, null)
        /**
         * With SupervisorJob, one failing child coroutine does not cancel the others; stop()
         * cancels the whole scope.
         */
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val store = RoomEnvelopeStore(db.dao())
        val transport = TransportManager(PeerConnectionFactory.create(), IceServers(scope), store, scope, TransportLog())
        val repo = GardenRepository(db, transport, ids, scope, store)

        /**
         * Registering in phones lets stop() cancel the scope and close the database even when a
         * test fails.
         */
        init { phones += this }

        /** Waits until [gardenID] holds a message from someone else that [match]es. */
        suspend fun awaitMessage(gardenID: String, match: (String) -> Boolean): MessageEntity = withTimeout(90_000) {
            // Every half second this reads all of the garden's messages over all time and returns
            // the first one not sent by this phone whose body matches. withTimeout throws after 90
            // seconds.
            while (true) {
                db.dao().messagesBetween(gardenID, 0, Long.MAX_VALUE)
                    .firstOrNull { !it.isMine && match(it.body) }?.let { return@withTimeout it }
                delay(500)
            }
            // The loop only ends by return or timeout; this line gives the lambda its result type.
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
    }

    /** The Home: a new identity in its own folder, its model the Ollama stand-in. */
    private fun home(): File = File(tmp.toFile(), "home").also { data ->
        assertEquals(0, svayad(data, "init", "--name", "Chief").code)
        assertEquals(0, svayad(data, "set", "ollama", "http://127.0.0.1:${ollama.address.port}").code)
    }

    /** Starts `svayad [args]` in the background; its output lines go to [lines]. */
    private fun start(data: File, vararg args: String, lines: MutableList<String>): Process {
        // The child reuses this JVM's java binary and class path, so it runs the same compiled
        // code.
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "app.dorvavio.home.MainKt",
            "--data", data.path) + args)
            .redirectErrorStream(true)
            .apply { environment()["DORVAVIO_KEY_DIR"] = File(tmp.toFile(), "keys").path; environment().putAll(env) }
            .start()
        running += p
        // A separate thread drains the output so the child never blocks on a full pipe. Each line
        // is echoed and appended under the lines lock, which awaitLine also takes.
        Thread { p.inputStream.bufferedReader().forEachLine { println("svayad: $it"); synchronized(lines) { lines += it } } }.start()
        return p
    }

    /**
     * awaitLine scans every line seen so far, not only new ones, so a line already printed matches
     * at once. It polls every 200 ms for up to 90 seconds.
     */
    private suspend fun awaitLine(lines: List<String>, match: (String) -> Boolean): String = withTimeout(90_000) {
        while (true) {
            synchronized(lines) { lines.firstOrNull(match) }?.let { return@withTimeout it }
            delay(200)
        }
        @Suppress("UNREACHABLE_CODE") error("unreachable")
    }

    @AfterTest
    fun stop() {
        // destroyForcibly followed by waitFor ensures no child outlives the test.
        running.forEach { it.destroyForcibly().waitFor() }
        phones.forEach { it.scope.cancel(); it.db.close() }
        signaling.stop()
        servers.forEach { it.stop(0) }
    }

    @Test
    fun phonePairsWithTheInviteSvayadPrintsAndChiefAnswersIt(): Unit = runBlocking {
        val data = home()
        val pages = File(tmp.toFile(), "web").apply { mkdirs() }
        File(pages, "trails.txt").writeText("Ridge trail news: the ridge trail is closed for repairs until May.")
        val search = Search.serve(arrayOf("--port", "0"), pages).also { servers += it }
        val comfy = Comfy.serve(arrayOf("--port", "0")).also { servers += it }
        assertEquals(0, svayad(data, "set", "search", "http://127.0.0.1:${search.address.port}").code)
        assertEquals(0, svayad(data, "set", "comfy", "http://127.0.0.1:${comfy.address.port}").code)
        val out = mutableListOf<String>()
        // With --until-paired, pair is expected to exit by itself after pairing; the test allows
        // it 30 seconds below.
        val pair = start(data, "pair", "--until-paired", lines = out)
        // The invite is the first output line that QrCodes.parse reads as a garden invite.
        val invite = awaitLine(out) { QrCodes.parse(it.trim()) is Scanned.Garden }
        // The block characters show that a QR code was drawn in the output.
        assertTrue(out.any { '█' in it || '▀' in it || '▄' in it }, "a QR code before the invite")

        val phone = Phone()
        val garden = (QrCodes.parse(invite.trim()) as Scanned.Garden).invite
        phone.repo.connectAll()
        phone.repo.joinGarden(garden)
        awaitLine(out) { it.startsWith("Paired with your phone") }
        assertTrue(pair.waitFor(30, TimeUnit.SECONDS))
        assertEquals(0, pair.exitValue())

        // run appends to the same out list, so the earlier pair lines stay in it.
        start(data, "run", lines = out)
        // The Home greets first with "Hi Phone", using the phone's display name.
        phone.awaitMessage(garden.gardenID) { it.startsWith("Hi Phone") }
        phone.repo.sendText(garden.gardenID, "What should I cook tonight?")
        // With the greeting filtered out, the first other reply from the Home counts as the
        // answer.
        val answer = phone.awaitMessage(garden.gardenID) { !it.startsWith("Hi Phone") }
        assertTrue(answer.body.isNotBlank())

        // drawing (ComfyUI) and fact-checking (SearxNG over a folder) through their stand-ins
        phone.repo.sendText(garden.gardenID, "/draw a red fox")
        // The reply is found by its text containing "red fox", and it must be an image message.
        assertTrue(phone.awaitMessage(garden.gardenID) { "red fox" in it }.isImage)
        phone.repo.sendText(garden.gardenID, "/check the ridge trail is closed")
        // "repairs" appears only in trails.txt, so a match shows the check read the page served by
        // Search.
        phone.awaitMessage(garden.gardenID) { "repairs" in it }

        // the phone's private catch-up ask: the report comes back privately, its notice in the garden
        val answers = Channel<HomeAnswer>(Channel.UNLIMITED)
        // The handler decodes only homeAnswer envelopes and sends them to an unlimited channel, so
        // send never suspends the callback.
        phone.repo.setOnPrivate { _, env ->
            if (env.kind == PayloadKind.homeAnswer) answers.send(dorvavioWireJson.decodeFromString(HomeAnswer.serializer(), env.body))
        }
        // Three people post one minute apart, at 1_700_000_000_000, +60_000 and +120_000 ms, and
        // the report header below must count 3 messages and 3 people.
        val day = listOf("Ann" to "Shall we hike the lake path on Saturday?", "Bob" to "The lake path is muddy after the storm",
            "Cat" to "Then the forest loop, it dries fast").mapIndexed { i, (who, text) -> HomeLine(who, text, 1_700_000_000_000 + i * 60_000L) }
        val ask = HomeAsk.make(HomeTask.catchup, "Hikers", day)
        // The ask goes privately to answer.senderPubkey, the key the Home used for its chat reply.
        phone.transport.sendPrivately(MessageEnvelope.make(PayloadKind.homeAsk, dorvavioWireJson.encodeToString(HomeAsk.serializer(), ask),
            garden.gardenID, phone.ids.identity), garden.gardenID, answer.senderPubkey)
        val report = withTimeout(90_000) { answers.receive() }
        assertEquals(ask.requestID, report.requestID)
        assertTrue(report.markdown.startsWith("✨ Hikers, last day (3 messages, 3 people)"), report.markdown)
        // Besides the private report, a notice must appear in the garden itself.
        phone.awaitMessage(garden.gardenID) { it.startsWith("✨ Catch-up of Hikers is ready") }
    }

    @Test
    fun homeJoinsThePhonesGardenByItsInviteAndChiefAnswersHelpThere(): Unit = runBlocking {
        val phone = Phone()
        phone.repo.connectAll()
        val gardenID = phone.repo.createGarden("Family", "🌳")
        // The invite is encoded as QR text and passed to join as a plain argument.
        val invite = QrCodes.encode(phone.repo.buildInvite(gardenID)!!)

        val out = mutableListOf<String>()
        // join gets a new Home folder and keeps running, reading commands from its stdin below.
        val join = start(home(), "join", invite, lines = out)
        // This polls the garden's pending join requests until the Home's appears, then the phone
        // approves it.
        val request = withTimeout(90_000) {
            while (true) {
                phone.repo.pending(phone.db.dao().conversation(gardenID)!!).firstOrNull()?.let { return@withTimeout it }
                delay(500)
            }
            @Suppress("UNREACHABLE_CODE") error("unreachable")
        }
        phone.repo.approve(gardenID, request)
        phone.repo.sendText(gardenID, "/help")
        val help = phone.awaitMessage(gardenID) { "/find WORDS" in it }
        // The help reply must come from the same key that asked to join.
        assertEquals(request.pubkey, help.senderPubkey)

        // the daemon's stdin: list the gardens, pick one, and say something in it
        join.outputStream.bufferedWriter().apply { write("/gardens\n/g Family\nhello from the Home\n"); flush() }
        awaitLine(out) { it.contains("garden $gardenID \"Family\"") }
        phone.awaitMessage(gardenID) { it == "hello from the Home" }
    }

    /** Envelopes held in memory; [puts] counts every one handed over to be stored. */
    private class Held(envelopes: List<MessageEnvelope>) : EnvelopeStore {
        /**
         * byId starts with the given envelopes, so contains and held report them from the start.
         */
        val byId = ConcurrentHashMap(envelopes.associateBy { it.messageID })
        val puts = AtomicInteger()
        override suspend fun put(envelope: MessageEnvelope, raw: String) =
            (byId.putIfAbsent(envelope.messageID, envelope) == null).also { puts.incrementAndGet() }
        override suspend fun contains(messageID: String) = byId.containsKey(messageID)
        /**
         * Every held entry is reported with false as its third field.
         */
        override suspend fun held(gardenID: String) = byId.values.map { Sync.Held(it.messageID, it.sentAtMillis, false) }
        override suspend fun raws(ids: List<String>) = ids.mapNotNull { byId[it]?.encoded() }
    }

    @Test
    fun twoMembersHoldingTheSameEnvelopesSendEachOtherNoneOfThemWhenTheirLinkOpens(): Unit = runBlocking {
        // Both identities come from fixed seeds. Both stores start with the same three envelopes,
        // all sent by the first identity.
        val ids = listOf(Identity(ByteArray(32) { 1 }), Identity(ByteArray(32) { 2 }))
        val said = (1..3).map { Envelopes.text("hello $it", "g1", ids[0]) }
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        val factory = PeerConnectionFactory.create()
        val stores = ids.map { Held(said) }
        val sessions = ids.zip(stores) { id, store ->
            GardenSession("g1", factory, IceServers(scope), store, scope, rejected = {}, note = ::println)
                .apply { connect(id, ids.map { it.publicKeyHex }) }
        }
        try {
            withTimeout(90_000) { while (sessions.any { it.state != GardenSession.State.CONNECTED }) delay(200) }
            delay(7_000) // past the wait for a have
            // Zero puts on both sides means neither session handed the other any envelope.
            assertEquals(listOf(0, 0), stores.map { it.puts.get() })
        } finally {
            // Sessions end and the scope is cancelled even if the timeout throws.
            sessions.forEach { it.end() }
            scope.cancel()
        }
    }
}
