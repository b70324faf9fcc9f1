package standin

import app.dorvavio.android.transport.DorvavioConfig
import app.dorvavio.android.transport.IceServers
import java.net.InetSocketAddress
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

class SignalingTest {
    private val ice = listOf("stun:10.99.0.1:3478")
    private val server = Signaling(InetSocketAddress("127.0.0.1", 0), ice)
    private val base = "http://127.0.0.1:${server.startAndWait()}"
    private val http = OkHttpClient()

    @AfterTest
    fun stop() = server.stop(1000)

    private inner class Peer(room: String) {
        val got = LinkedBlockingQueue<String>()
        val ws: WebSocket = http.newWebSocket(
            Request.Builder().url(base.replaceFirst("http", "ws") + "/?room=$room").build(),
            object : WebSocketListener() {
                override fun onMessage(webSocket: WebSocket, text: String) { got.add(text) }
            },
        )
        fun next(): String? = got.poll(5, TimeUnit.SECONDS)
    }

    @Test
    fun relaysToTheOtherSocketOfTheRoomOnly() {
        val (a, b, c, d) = listOf(Peer("r1"), Peer("r1"), Peer("r2"), Peer("r2"))
        // a join frame names the room and is never forwarded
        a.ws.send("""{"type":"join","room":"r1"}""")
        Thread.sleep(300) // all four joined before the first frame
        a.ws.send("""{"type":"hello", "from":"a"}""")
        assertEquals("""{"type":"hello", "from":"a"}""", b.next()) // verbatim
        b.ws.send("from b")
        assertEquals("from b", a.next()) // a's own frame never came back first
        c.ws.send("from c")
        assertEquals("from c", d.next()) // room r2 saw nothing of r1
        listOf(a, b, c, d).forEach { it.ws.close(1000, null) }
    }

    @Test
    fun iceServersReadTheIceList() = runBlocking {
        DorvavioConfig.serviceBase = base
        val servers = IceServers(this)
        servers.refresh(force = true)
        assertEquals(listOf(ice), servers.current.map { it.native.urls })
    }
}
