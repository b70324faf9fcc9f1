package app.dorvavio.home

import java.io.File
import java.util.concurrent.TimeUnit

/** What one `svayad` run gave back. */
data class Ran(val code: Int, val out: String, val err: String)

/**
 * Runs `svayad --data [data] [args]` in its own JVM, as a user runs the jar (Main calls exitProcess),
 * with the data key kept under [data]'s parent so no test touches ~/.config.
 */
fun svayad(data: File, vararg args: String, input: String = "", env: Map<String, String> = emptyMap()): Ran {
    /**
     * Output goes to temp files instead of pipes, so a process writing a lot can't stall on a full
     * pipe buffer before waitFor returns.
     */
    val out = File.createTempFile("svayad", ".out")
    val err = File.createTempFile("svayad", ".err")
    val java = File(System.getProperty("java.home"), "bin/java").path
    val p = ProcessBuilder(listOf(java, "-cp", System.getProperty("java.class.path"), "app.dorvavio.home.MainKt",
        "--data", data.path) + args)
        .redirectOutput(out).redirectError(err)
        .apply { environment()["DORVAVIO_KEY_DIR"] = File(data.absoluteFile.parentFile, "keys").path }
        .apply { environment().putAll(env) }
        .start()
    /**
     * Closing stdin after the input gives svayad end-of-file, so a command reading input can
     * finish.
     */
    p.outputStream.use { it.write(input.toByteArray()) }
    /**
     * After 120 s the process is killed and the check fails, naming the args.
     */
    check(p.waitFor(120, TimeUnit.SECONDS)) { p.destroyForcibly(); "svayad ${args.toList()} did not end" }
    return Ran(p.exitValue(), out.readText(), err.readText()).also { out.delete(); err.delete() }
}
