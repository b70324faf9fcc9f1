/*
 * Runs a HomeNode headless from a terminal: start exits with code 2 if no profile is stored,
 * starts the node, optionally prints a pairing code and waits for pairing, then picks the first
 * garden as the current target and hands control to readCommands. That loop turns each stdin line
 * into a garden listing, a garden switch or a text sent to the current garden, which both methods
 * share through current.
 */
package app.dorvavio.home

import java.io.File
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.awaitCancellation
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext

/**
 * The node running headless on the user's own machine, driven line-at-a-time from stdin.
 */
class Daemon(
    private val data: File,
) {
    private val node = HomeNode(data)
    /**
     * Target for plain lines; while it is null, nothing is sent.
     */
    private var current: String? = null

    private val db get() = node.repository

    fun start(invite: String?, pair: Boolean = false, untilPaired: Boolean = false): Unit = runBlocking {
        if (!node.identityStore.hasProfile) {
            System.err.println("No identity in $data: run `svayad init --name NAME` first.")
            exitProcess(2)
        }
        node.start(invite)

        if (pair) {
            val code = node.pairingCode()
            // A null code is taken to mean an owner is already set.
            if (code == null) {
                println("Already paired with ${node.config.owner?.take(8)}.")
            } else {
                println("Scan this with Dorvavio on your phone (Gardens → Scan), or paste the invite text below it:\n")
                println(TerminalQr.render(code))
                println(code)
                println("Your phone asks before it pairs. The ID it shows must be ${node.pairingID}")
            }

            if (untilPaired) {
                // Poll until the phone completes pairing, then stop the node and exit.
                while (node.config.owner == null) delay(2000)
                println("Paired with your phone (${node.config.owner?.take(8)}). Chief of Staff is ready.")
                delay(5000) // the welcome goes out 3 s after pairing (HomeNode.watch)
                node.stop()
                exitProcess(0)
            }
        }

        node.status.value.gardens.forEach {
            node.log.note("garden ${it.id} \"${it.name}\" ${it.membership} members=${it.members}")
        }
        current = node.status.value.gardens.firstOrNull()?.id

        // Runs the loop in the node's scope; after stdin ends, awaitCancellation keeps the process
        // running.
        withContext(node.scope.coroutineContext) { readCommands() }
        awaitCancellation()
    }

    internal suspend fun readCommands() {
        while (true) {
            // The blocking read runs on the IO dispatcher; null at end of input ends the loop.
            val line = withContext(Dispatchers.IO) { readlnOrNull() } ?: break
            val gardens = node.status.value.gardens
            when {
                line.isBlank() -> Unit

                line == "/gardens" ->
                    gardens.forEach { node.log.note("garden ${it.id} \"${it.name}\" ${it.membership} members=${it.members}") }

                line.startsWith("/g ") -> {
                    val pick = line.removePrefix("/g ").trim()
                    // Takes the first garden whose id starts with pick or whose name equals it; no
                    // match clears current, so later lines are not sent.
                    current = gardens.firstOrNull { it.id.startsWith(pick) || it.name == pick }?.id
                    node.log.note("current garden: ${current ?: "none"}")
                }

                current != null -> db.sendText(current!!, line)
                else -> node.log.note("no garden to send to")
            }
        }
    }
}
