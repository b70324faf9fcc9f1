/*
 * Runs a HelperServer for a staff config on a loopback port and talks to it in two ways: through
 * Helpers, as a chief would, or with raw signed HTTP posts. Each test starts the server itself,
 * and @AfterTest stops it. signed builds the three X-Dorvavio headers from an Identity. post
 * returns only the HTTP status, so the refusal test can check 401 and 403 without parsing bodies.
 */
package app.dorvavio.home

import app.dorvavio.protocol.Hex
import app.dorvavio.protocol.Identity
import app.dorvavio.protocol.Sealing
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

/** A Chief (Helpers) and a staff machine (HelperServer) on loopback. */
class HelpersTest {
    private val staffDir = createTempDirectory("staff").toFile()
    private val staff = HomeConfig(staffDir).apply {
        // Opening and closing a ServerSocket on port 0 yields a free port number for the server to
        // bind later.
        helperPort = ServerSocket(0).use { it.localPort }
        staffName = "desk"
    }
    private val server = HelperServer(staff, UpdateSignal(File(staffDir, "no-updater")))
    private val chief = Identity(Sealing.randomBytes(32))

    @AfterTest
    fun stop() = server.stop()

    @Test
    fun aChiefAddsAStaffMachineByItsCodeAndItsSignedCallsAreAnswered() = runBlocking {
        server.start(InetAddress.getLoopbackAddress(), deskChannels = false)
        val chiefConfig = HomeConfig(createTempDirectory("chief").toFile())
        val helpers = Helpers(chiefConfig, chief, {}) { mapOf("name" to "Chief of Staff") }
        // server.code() gives the code the chief adds. The test expects the link to carry
        // staffName and the chief's key to be stored on the staff side as helperChief.
        val (link, hello) = helpers.add(server.code()!!).getOrThrow()
        assertEquals("desk", link.name)
        assertTrue(hello.startsWith("desk: folders none;"), hello)
        assertEquals(listOf(link), chiefConfig.helpers)
        assertEquals(chief.publicKeyHex, staff.helperChief)
        assertEquals("Chief of Staff", server.status.value.from["name"])
        // The heartbeat (recipes.list) brings the staff machine's recipes.
        assertTrue(helpers.recipes(fresh = true).any { it.name == "backup" && it.helper == link })
        assertEquals(true, helpers.online(link))
    }

    @Test
    fun aStaffMachineWithoutAnUpdaterIsAskedToUpdateOnce() = runBlocking {
        server.start(InetAddress.getLoopbackAddress(), deskChannels = false)
        val helpers = Helpers(HomeConfig(createTempDirectory("chief").toFile()), chief, {}) { emptyMap() }
        helpers.add(server.code()!!).getOrThrow()
        helpers.update("main", false)
        // There are two heartbeats after a single update request, and the log must show the
        // refusal exactly once, so the request is not sent again on the second heartbeat.
        repeat(2) { helpers.heartbeat() }
        assertEquals(1, server.log.value.count { "not taken: no updater installed here" in it }, server.log.value.joinToString("\n"))
        assertTrue(helpers.updateLines().endsWith("; updates by hand (no updater installed there)"), helpers.updateLines())
    }

    @Test
    fun unsignedForgedReplayedAndForeignCallsAreRefused() {
        server.start(InetAddress.getLoopbackAddress(), deskChannels = false)
        // Setting helperChief directly skips the add step, so only the signature checks decide
        // each response.
        staff.helperChief = chief.publicKeyHex
        val url = server.status.value.url + "/v1/hello"
        val body = "{}".toByteArray()
        assertEquals(401, post(url, emptyMap(), body))
        // This signature covers "{}" but the request sends a different body, and it must fail
        // because the signed payload includes the body.
        assertEquals(401, post(url, signed(chief, "hello", body), """{"path":"/"}""".toByteArray()))
        val once = signed(chief, "hello", body)
        assertEquals(200, post(url, once, body))
        // The exact same headers, with the same time and signature, are refused with 401 after
        // their first success.
        assertEquals(401, post(url, once, body))
        // A valid signature from a key other than helperChief gives 403, not 401.
        assertEquals(403, post(url, signed(Identity(Sealing.randomBytes(32)), "hello", body), body))
    }

    /**
     * HelperAuth.payload combines op, the millisecond time and the body, and signing it with by's
     * key gives the headers the server checks.
     */
    private fun signed(by: Identity, op: String, body: ByteArray, at: Long = System.currentTimeMillis()) = mapOf(
        "X-Dorvavio-Key" to by.publicKeyHex,
        "X-Dorvavio-Time" to "$at",
        "X-Dorvavio-Sig" to Hex.encode(by.sign(HelperAuth.payload(op, at, body))),
    )

    private fun post(url: String, headers: Map<String, String>, body: ByteArray): Int =
        (URI(url).toURL().openConnection() as HttpURLConnection).run {
            requestMethod = "POST"
            doOutput = true
            headers.forEach { (k, v) -> setRequestProperty(k, v) }
            outputStream.use { it.write(body) }
            responseCode
        }
}
