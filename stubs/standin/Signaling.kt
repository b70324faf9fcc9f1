// Stands in for the Dorvavio signaling service (DorvavioConfig.serviceBase): a WebSocket relay with rooms
// from `?room=` (or a first `join` frame), every frame forwarded verbatim to the other sockets of its room
// and never echoed back, plus `GET /ice` answering the ICE server list that transport/IceServers.kt reads.
package standin

import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import org.java_websocket.WebSocket
import org.java_websocket.WebSocketImpl
import org.java_websocket.drafts.Draft
import org.java_websocket.drafts.Draft_6455
import org.java_websocket.enums.HandshakeState
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.handshake.HandshakeBuilder
import org.java_websocket.handshake.Handshakedata
import org.java_websocket.handshake.ServerHandshakeBuilder
import org.java_websocket.server.WebSocketServer

/** The relay. [ice] lists the STUN/TURN URLs `GET /ice` hands out: none by default, since peers on one
 *  LAN or network namespace connect over their host candidates. */
class Signaling(address: InetSocketAddress, private val ice: List<String> = emptyList()) :
    WebSocketServer(address, listOf(Draft_6455(), IceDraft(ice))) {

    private val rooms = ConcurrentHashMap<String, MutableSet<WebSocket>>()
    private val started = CountDownLatch(1)

    /** A plain `GET /ice` (no upgrade) on the WebSocket port, answered as an HTTP reply. */
    private class IceDraft(private val ice: List<String>) : Draft_6455() {
        override fun acceptHandshakeAsServer(handshake: ClientHandshake): HandshakeState =
            if (handshake.resourceDescriptor.substringBefore('?') == "/ice" && !handshake.hasFieldValue("Upgrade"))
                HandshakeState.MATCHED else HandshakeState.NOT_MATCHED

        override fun postProcessHandshakeResponseAsServer(request: ClientHandshake, response: ServerHandshakeBuilder):
            HandshakeBuilder = response

        override fun createHandshake(handshakedata: Handshakedata, withcontent: Boolean): List<ByteBuffer> {
            val body = iceJson(ice).toByteArray()
            val head = "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: ${body.size}\r\n" +
                "Connection: close\r\n\r\n"
            return listOf(ByteBuffer.wrap(head.toByteArray() + body))
        }

        override fun copyInstance(): Draft = IceDraft(ice)
    }

    override fun onStart() {
        started.countDown()
    }

    /** Starts the relay and waits until it listens; returns the port it listens on. */
    fun startAndWait(): Int {
        isReuseAddr = true
        start()
        started.await()
        return port
    }

    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        if (conn.draft is IceDraft) {
            (conn as WebSocketImpl).flushAndClose(1000, "", false)
            return
        }
        val room = handshake.resourceDescriptor.substringAfter("room=", "").substringBefore('&')
        if (room.isNotEmpty()) join(conn, room)
    }

    private fun join(conn: WebSocket, room: String) {
        if (conn.getAttachment<String>() != null) return
        conn.setAttachment(room)
        rooms.computeIfAbsent(room) { ConcurrentHashMap.newKeySet() }.add(conn)
    }

    override fun onMessage(conn: WebSocket, message: String) {
        // A join frame only names the room; it is never forwarded
        val join = runCatching { Json.parseToJsonElement(message).jsonObject }.getOrNull()
            ?.takeIf { it["type"]?.jsonPrimitive?.content == "join" }
        if (join != null) {
            join["room"]?.jsonPrimitive?.content?.let { join(conn, it) }
            return
        }
        others(conn).forEach { runCatching { it.send(message) } }
    }

    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        others(conn).forEach { runCatching { it.send(message.duplicate()) } }
    }

    private fun others(conn: WebSocket): List<WebSocket> {
        val room = conn.getAttachment<String>() ?: return emptyList()
        return rooms[room].orEmpty().filter { it !== conn }
    }

    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        val room = conn.getAttachment<String>() ?: return
        rooms.computeIfPresent(room) { _, sockets -> sockets.apply { remove(conn) }.ifEmpty { null } }
    }

    override fun onError(conn: WebSocket?, ex: Exception) {
        System.err.println("signaling: ${ex.message}")
    }
}

/** The `/ice` reply: one server per URL, in the shape IceServers decodes. */
private fun iceJson(ice: List<String>): String = buildJsonObject {
    putJsonArray("iceServers") {
        for (url in ice) add(buildJsonObject { putJsonArray("urls") { add(JsonPrimitive(url)) } })
    }
    put("ttl", 3600)
}.toString()

/** `standin.SignalingKt [--host H] [--port P] [--ice URL]…` */
fun main(args: Array<String>) {
    var host = "0.0.0.0"
    var port = 8080
    val ice = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
        when (args[i]) {
            "--host" -> host = args[++i]
            "--port" -> port = args[++i].toInt()
            "--ice" -> ice += args[++i]
            else -> error("usage: standin.SignalingKt [--host H] [--port P] [--ice URL]…")
        }
        i++
    }
    val actual = Signaling(InetSocketAddress(host, port), ice).startAndWait()
    println("signaling stand-in on ws://$host:$actual/?room=… and http://$host:$actual/ice")
}
