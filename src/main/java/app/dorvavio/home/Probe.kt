package app.dorvavio.home

import java.io.File
import java.lang.management.ManagementFactory
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

/**
 * Probes of the host: commands, files, system properties, environment
 * variables, CPU and RAM. Every method is open so it can be replaced.
 */
open class Probe {
    /** Runs `argv`, merges stderr, returns trimmed stdout on exit 0 — or
     *  null on spawn failure, timeout (6 s), empty output, or a nonzero
     *  exit. */
    open fun run(vararg argv: String): String? {
        val proc = try {
            ProcessBuilder(*argv).redirectErrorStream(true).start()
        } catch (_: Throwable) {
            return null
        }
        return try {
            proc.outputStream.close() // a command reading stdin must SEE EOF, not hang
            // Reading starts before the wait. Otherwise a command whose output fills the pipe
            // buffer would block on write and be reported as a timeout.
            val reading = proc.outputReading()
            if (!proc.waitFor(6, TimeUnit.SECONDS)) {
                // Killed so a hung command does not outlive the probe; any output it already
                // printed is discarded.
                proc.destroyForcibly()
                return null
            }
            // Reached only after exit. get() waits for the reader to finish, and the text holds
            // stdout with stderr merged in.
            val line = reading.get().trim()
            // Output from a nonzero exit is dropped, even when it is not empty.
            if (proc.exitValue() == 0 && line.isNotEmpty()) line else null
        } catch (_: Throwable) {
            null
        }
    }

    /** A file's full text, or null when it is absent, not a regular
     *  file, or unreadable. */
    open fun read(path: String): String? =
        runCatching { File(path).takeIf { it.isFile }?.readText() }.getOrNull()

    /** Filesystem existence, errors as "no". */
    open fun exists(path: String): Boolean = runCatching { File(path).exists() }.getOrDefault(false)

    /** A JVM system property (`java.version`, `user.home`, …). */
    open fun prop(name: String): String? = System.getProperty(name)

    /** An environment variable (`HOME`, …). */
    open fun env(name: String): String? = System.getenv(name)

    /** Logical CPU count. */
    open fun cores(): Int? = Runtime.getRuntime().availableProcessors()

    /** Physical RAM (`totalMemorySize`), or null when the runtime does
     *  not expose com.sun's OperatingSystemMXBean or reports no size. */
    open fun ramBytes(): Long? = runCatching {
        (ManagementFactory.getOperatingSystemMXBean()
                as? com.sun.management.OperatingSystemMXBean)
            ?.totalMemorySize
            ?.takeIf { it > 0 }
    }.getOrNull()
}

/** The process's output, read on a daemon thread of its own while the caller waits on the process with a time limit:
 *  no read queues behind another's, and a read left hanging keeps no command from exiting. */
internal fun Process.outputReading(): CompletableFuture<String> =
    CompletableFuture.supplyAsync({ inputStream.bufferedReader().readText() }) { r -> thread(isDaemon = true, name = "process output") { r.run() } }
