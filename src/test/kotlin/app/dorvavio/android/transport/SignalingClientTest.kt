/*
 * Runs a SignalingClient for one garden against a Signaling server on a free loopback port. For
 * the length of the test, DorvavioConfig.serviceBase points at that server, and stop puts the old
 * value back. drop closes the server's socket and waits until the client reports isReconnecting.
 * The tests then count onReopen calls and open server connections. They check that a drop after
 * disconnect and connect is still reopened, and that reconnectNow during the backoff leaves one
 * socket.
 */
package app.dorvavio.android.transport

import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import standin.Signaling

/** One garden's signaling socket against the relay stand-in, on loopback. */
class SignalingClientTest {
    private val server = Signaling(InetSocketAddress("127.0.0.1", 0)).apply { startAndWait() }
    /**
     * Fields initialize in order: the server has started and has its port before serviceBase is
     * set, and the client is built after that, with the old base already saved for stop.
     */
    private val base = DorvavioConfig.serviceBase.also { DorvavioConfig.serviceBase = "http://127.0.0.1:${server.port}" }
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private val reopens = AtomicInteger()
    private val client = SignalingClient("garden-g1", scope).apply { onReopen = { reopens.incrementAndGet() } }

    @AfterTest
    fun stop() {
        client.disconnect()
        scope.cancel()
        server.stop()
        DorvavioConfig.serviceBase = base
    }

    /**
     * Polls every 50 ms and fails with a timeout after 5 s.
     */
    private suspend fun await(what: () -> Boolean) = withTimeout(5_000) { while (!what()) delay(50) }

    /** The relay drops its socket; the client sees it and waits out its backoff. */
    private suspend fun drop() {
        await { server.connections.size == 1 }
        // Close code 1006 is WebSocket's abnormal closure, so the client sees a lost socket and
        // not a clean close.
        server.connections.forEach { it.closeConnection(1006, "gone") }
        await { client.isReconnecting }
    }

    @Test
    fun aDropAfterDisconnectAndConnectIsReopened() = runBlocking {
        client.connect()
        drop()
        client.disconnect()
        delay(1_500)
        client.connect()
        drop()
        // Each drop leads to one reopen, so two in all, with one socket open at the end.
        await { reopens.get() == 2 && server.connections.size == 1 }
    }

    @Test
    fun reconnectNowDuringTheBackoffLeavesOneSocket() = runBlocking {
        client.connect()
        drop()
        client.reconnectNow()
        delay(2_000)
        // After 2 s there is one server connection and one reopen, so reconnectNow and the running
        // backoff did not both open a socket.
        assertEquals(1, server.connections.size)
        assertEquals(1, reopens.get())
    }
}
