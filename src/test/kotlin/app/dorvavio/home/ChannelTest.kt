/*
 * Runs channelMain in-process against a ChannelHub on a free local port. Standard input is fed an
 * initialize request and then a tools/call of reply, and standard output is captured. The test
 * checks that the output carries the channel capability string and a "sent" result, and that the
 * hub's drain returns the reply text.
 */
package app.dorvavio.home

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.net.ServerSocket
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ChannelTest {
    @Test
    fun aTerminalRegistersWithTheHubAndItsReplyIsPassedOn() {
        val data = createTempDirectory("channel").toFile()
        val hub = ChannelHub(HomeConfig(data)) {}
        // Opens and closes a ServerSocket to get a free port, which the hub then binds.
        val port = ServerSocket(0).use { it.localPort }
        assertTrue(hub.start(port))
        // The real streams are saved so finally can restore them even if channelMain throws.
        val (stdin, stdout) = System.`in` to System.out
        val out = ByteArrayOutputStream()
        try {
            // What claude sends its channel: initialize, then the reply tool.
            System.setIn(ByteArrayInputStream((
                """{"jsonrpc":"2.0","id":1,"method":"initialize","params":{"protocolVersion":"2025-06-18"}}""" + "\n" +
                """{"jsonrpc":"2.0","id":2,"method":"tools/call","params":{"name":"reply","arguments":{"chat_id":"owner","text":"The tests pass."}}}""" + "\n"
            ).toByteArray()))
            System.setOut(PrintStream(out, true))
            channelMain(data, port)
        } finally {
            // The hub is stopped here, and drain afterwards still returns the reply it queued.
            System.setIn(stdin); System.setOut(stdout); hub.stop()
        }
        assertTrue("\"claude/channel\"" in out.toString() && "\"text\":\"sent\"" in out.toString(), out.toString())
        assertEquals(listOf("reply" to "The tests pass."), hub.drain().map { it.kind to it.text })
    }
}
