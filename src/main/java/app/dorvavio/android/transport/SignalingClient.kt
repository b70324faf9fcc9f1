/*
 * Keeps one WebSocket to the signaling server for a single room and turns its JSON frames into
 * SignalMessage callbacks. Each time a socket opens, the client sends a join and, if an identity
 * is set at that moment, a signed hello. Outgoing messages go send → signedSend → rawSend, and are
 * wrapped by SignalFrame.sign when identity is non-null. Incoming text goes listener → handle on
 * the scope, where it is filtered by addressee, type, SignalFrame.verify and the replay guard
 * before deliver runs. The listener callbacks, connect, disconnect, reconnectNow and the reconnect
 * coroutine all share ws, intentionalClose, isReconnecting and reconnectDelay.
 */
package app.dorvavio.android.transport

import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.SignalFrame
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.put
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * WebSocket client for the signaling channel.
 *
 * Outgoing frames are signed when an [identity] is set; incoming frames are
 * verified and checked against replays, and frames that fail any check are
 * dropped. A dropped connection is re-opened with exponential backoff unless
 * it was closed deliberately via [disconnect].
 */
class SignalingClient(
    private val room: String,
    private val scope: CoroutineScope,
) {
    /**
     * Lives as long as the client, so its state carries across reconnects; handle consults it only
     * after verify has passed.
     */
    private val replayGuard = SignalFrame.ReplayGuard()

    /**
     * OkHttp pings every 10 seconds and fails the socket on a missed pong, which reaches onFailure
     * and then scheduleReconnect.
     */
    private val client = OkHttpClient.Builder()
        .pingInterval(10, TimeUnit.SECONDS)
        .build()

    /**
     * The current socket; the listener compares each callback's socket to this reference, so
     * events from replaced or cancelled sockets are ignored.
     */
    private var ws: WebSocket? = null
    /**
     * Counts openSocket calls, not confirmed opens: the first call makes it 1, so onReopen fires
     * from the second call on.
     */
    private var opens = 0
    /**
     * Next backoff wait; it doubles on each scheduled reconnect up to 30, giving 1, 2, 4, 8, 16,
     * 30, 30. Only connect and reconnectNow reset it, not a successful open.
     */
    private var reconnectDelay = 1L // seconds
    /**
     * Stops a failure and a close on the same socket from scheduling two timers; cleared when the
     * timer fires, or by reconnectNow and disconnect.
     */
    internal var isReconnecting = false
    private var reconnectJob: Job? = null
    /**
     * Set only by disconnect and cleared only by connect; while true, no path reopens the socket.
     */
    internal var intentionalClose = false

    /// Invoked on every socket open after the first one.
    var onReopen: (() -> Unit)? = null

    /// Fresh per [SignalingClient] instance; sent with every `hello`.
    val bootNonce = UUID.randomUUID().toString()
    /// The most recent `hello` nonce received per pubkey.
    val helloNonces = mutableMapOf<String, String>()

    /// Hands a verified message to [onAddressedMessage], tagged with the
    /// pubkey of its sender.
    private fun deliver(message: SignalMessage, from: String) {
        onAddressedMessage?.invoke(from, message)
    }

    var onAddressedMessage: ((String, SignalMessage) -> Unit)? = null

    var onLog: ((String) -> Unit)? = null
    internal fun emitLog(line: String) {
        onLog?.invoke(line)
    }

    /**
     * OkHttp calls these on its own threads; each handler hands off to scope so that handle and
     * the reconnect state run there.
     */
    private val listener = object : WebSocketListener() {
        override fun onMessage(webSocket: WebSocket, text: String) {
            if (webSocket !== ws) return
            scope.launch { handle(text) }
        }

        override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
            if (webSocket !== ws) return
            scope.launch {
                emitLog("ws failure: ${t.javaClass.simpleName}: ${t.message}")
                scheduleReconnect()
            }
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) {
            if (webSocket !== ws) return
            scope.launch {
                // A deliberate disconnect() must not reconnect.
                if (!intentionalClose) scheduleReconnect()
            }
        }
    }

    private val json = Json

    var identity: Identity? = null

    /**
     * An empty string means no identity: hello and from are then omitted, frames go out unsigned,
     * and handle accepts frames addressed to anyone.
     */
    val myPubkey: String get() = identity?.publicKeyHex ?: ""

    /**
     * Clearing intentionalClose lets a disconnected client be started again.
     */
    fun connect() {
        intentionalClose = false
        reconnectDelay = 1L
        openSocket()
    }

    internal fun openSocket() {
        // ws is assigned before the join is sent; OkHttp queues sends until the handshake
        // completes, so join goes out first.
        val req = Request.Builder().url(DorvavioConfig.signalingUrl(room)).build()
        ws = client.newWebSocket(req, listener)
        rawSend(buildJsonObject {
            put("type", "join")
            put("room", room)
        })
        emitLog("socket opened, joined room $room")
        if (myPubkey.isNotEmpty()) {
            signedSend(buildJsonObject {
                put("type", "hello")
                put("pubkey", myPubkey)
                put("nonce", bootNonce)
                put("from", myPubkey)
            })
        }
        opens += 1
        if (opens > 1) scope.launch { onReopen?.invoke() }
    }

    /// Closes the current socket and opens a new one immediately, with the
    /// backoff reset. Does nothing after [disconnect].
    fun reconnectNow() {
        if (intentionalClose) return
        emitLog("reconnecting now (foreground)")
        reconnectJob?.cancel()
        isReconnecting = false
        // Because ws becomes null, the old socket's later onClosed fails the identity check and
        // schedules nothing.
        ws?.close(1001, null)
        ws = null
        reconnectDelay = 1L
        openSocket()
    }

    fun disconnect() {
        intentionalClose = true
        reconnectJob?.cancel()
        isReconnecting = false
        ws?.close(1001, null)
        ws = null
    }

    fun send(message: SignalMessage, to: String? = null) {
        val obj = buildJsonObject {
            when (message) {
                is SignalMessage.Hello -> {
                    put("type", "hello")
                    put("pubkey", message.pubkey)
                }
                is SignalMessage.Offer -> {
                    put("type", "offer")
                    put("sdp", message.sdp)
                }
                is SignalMessage.Answer -> {
                    put("type", "answer")
                    put("sdp", message.sdp)
                }
                is SignalMessage.Candidate -> {
                    put("type", "candidate")
                    put("sdp", message.sdp)
                    put("mLineIndex", message.mLineIndex)
                    put("mid", message.mid)
                }
            }
            if (myPubkey.isNotEmpty()) put("from", myPubkey)
            if (to != null) put("to", to)
        }
        signedSend(obj)
    }

    fun sendCandidate(to: String?, candidate: String, sdpMLineIndex: Int, sdpMid: String?) {
        // A null mid becomes "0", the same default handle applies on receipt.
        send(SignalMessage.Candidate(candidate, sdpMLineIndex, sdpMid ?: "0"), to = to)
    }

    private fun signedSend(obj: JsonObject) {
        val id = identity
        rawSend(if (id != null) SignalFrame.sign(obj, room, id) else obj)
    }

    private fun rawSend(obj: JsonObject) {
        ws?.send(obj.toString())
    }

    internal fun scheduleReconnect() {
        if (intentionalClose || isReconnecting) return
        isReconnecting = true
        // cancel drops the socket at once without a close handshake.
        ws?.cancel()
        ws = null
        // Example: with reconnectDelay 16, this wait is 16 and the next is 30; at 30, the next is
        // min(60, 30) = 30.
        val wait = reconnectDelay
        reconnectDelay = minOf(reconnectDelay * 2, 30L)
        emitLog("reconnecting in ${wait}s")
        reconnectJob = scope.launch {
            reconnectLater(wait)
        }
    }

    /// Waits out the backoff, then re-opens the socket unless closed meanwhile.
    private suspend fun reconnectLater(delaySeconds: Long) {
        delay(delaySeconds * 1000L)
        // disconnect also cancels reconnectJob, but this check covers a close that happens once
        // the delay has already ended.
        if (!intentionalClose) {
            isReconnecting = false
            openSocket()
        }
    }

    internal fun handle(text: String) {
        emitLog("rx ${text.take(40)}")
        // Text that is not JSON, or not a JSON object, is dropped without a log beyond the rx
        // line.
        val obj = runCatching { json.parseToJsonElement(text).jsonObject }.getOrNull() ?: return
        val type = obj["type"]?.jsonPrimitive?.content ?: return
        // Frames addressed to another pubkey are not ours.
        val to = obj["to"]?.jsonPrimitive?.content
        // A frame is kept when it has no to field or when this client has no pubkey.
        if (to != null && myPubkey.isNotEmpty() && to != myPubkey) return
        val fromPubkey = obj["from"]?.jsonPrimitive?.content
        // join and any unknown types stop here, before verification.
        if (type !in setOf("hello", "offer", "answer", "candidate")) return
        // A null result means the frame passed; a non-null result carries the reason logged via
        // wire.
        val drop = SignalFrame.verify(obj, room)
        if (drop != null) {
            val fromShort = fromPubkey?.take(8) ?: "?"
            emitLog("rx dropped $type from $fromShort: ${drop.wire}")
            return
        }
        // at is read only after verify; the replay guard keys on type, sender and this value.
        val at = obj.getValue("at").jsonPrimitive.long
        // A frame without a from field is logged as replayed and dropped.
        if (fromPubkey == null || !replayGuard.accept(type, fromPubkey, at)) {
            val fromShort = fromPubkey?.take(8) ?: "?"
            emitLog("rx dropped $type from $fromShort: replayed")
            return
        }
        val from = fromPubkey
        when (type) {
            "hello" -> {
                val fromPub = obj["pubkey"]?.jsonPrimitive?.content ?: return
                // A hello only announces the pubkey of its own signer.
                if (fromPub != from) {
                    emitLog("rx dropped $type from ${from.take(8)}: pubkey mismatch")
                    return
                }
                // The newest nonce replaces any earlier one for that pubkey; a hello without a
                // nonce leaves the stored value as it was.
                obj["nonce"]?.jsonPrimitive?.content?.let { helloNonces[fromPub] = it }
                deliver(SignalMessage.Hello(fromPub), from)
            }
            "offer" -> { obj["sdp"]?.jsonPrimitive?.content?.let { deliver(SignalMessage.Offer(it), from) } }
            "answer" -> { obj["sdp"]?.jsonPrimitive?.content?.let { deliver(SignalMessage.Answer(it), from) } }
            "candidate" -> {
                val sdp = obj["sdp"]?.jsonPrimitive?.content ?: return
                // A missing or non-integer mLineIndex becomes 0.
                val mLineIndex = runCatching { obj["mLineIndex"]?.jsonPrimitive?.int }.getOrNull() ?: 0
                val mid = obj["mid"]?.jsonPrimitive?.content ?: "0"
                deliver(SignalMessage.Candidate(sdp, mLineIndex, mid), from)
            }
        }
    }

}
