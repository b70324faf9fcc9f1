/*
 * Runs each svayad command in its own JVM through svayad() against tmp/home, with the key
 * directory at tmp/keys. ok() returns stdout and fails the test with the stderr text unless the
 * exit code is 0. Tests that expect failure call svayad() directly and check its exit code: 64 for
 * usage errors, 1 or 2 for refused commands, and 3 when the data is locked.
 */
package app.dorvavio.home

import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import org.junit.jupiter.api.io.TempDir
import standin.Ollama

/** The commands of usage(), run as a user runs them: arguments in, output and exit code out. */
class MainTest {
    @TempDir
    lateinit var tmp: Path

    private val data get() = File(tmp.toFile(), "home")

    private fun ok(vararg args: String, input: String = ""): String =
        svayad(data, *args, input = input).also { assertEquals(0, it.code, "${args.toList()}: ${it.err}") }.out

    @Test
    fun initStatusAndVersion() {
        // The pubkey is the 64 lowercase hex characters after "identity", and the same value must
        // then appear in status.
        val pubkey = Regex("identity ([0-9a-f]{64}) \"Ada\" 🦊").find(ok("init", "--name", "Ada", "--emoji", "🦊"))!!
            .groupValues[1]
        val status = ok("status")
        assertContains(status, "identity  $pubkey \"Ada\" 🦊")
        assertContains(status, "owner     none yet")
        // the identity files are sealed at rest once a key is held
        assertTrue(File(data, "identity.seed").readBytes().size > 32)
        val version = ok("version").trim()
        assertTrue(version.isNotEmpty() && version != "unknown", version)
        // With no command, svayad prints usage to stderr and exits 64.
        val usage = svayad(data)
        assertEquals(64, usage.code)
        assertContains(usage.err, "usage: svayad")
    }

    @Test
    fun recoveryWordsUnlockTheDataOnAnotherComputer() {
        ok("init", "--name", "Ada")
        // The words are read from numbered lines such as "1. word", and there must be 24.
        val words = Regex("\\d+\\. +(\\S+)").findAll(ok("key", "words")).map { it.groupValues[1] }.toList()
        assertEquals(24, words.size)
        assertContains(ok("key", "saved"), "saved")
        // Deleting tmp/keys removes the held key, so status must exit 3 and say the data is
        // locked.
        File(tmp.toFile(), "keys").deleteRecursively()
        val locked = svayad(data, "status")
        assertEquals(3, locked.code)
        assertContains(locked.err, "locked")
        // The right words in reverse order are refused with a message, yet the command still exits
        // 0.
        assertContains(ok("key", "restore", words.reversed().joinToString(" ")), "aren't 24 recovery words")
        assertContains(ok("key", "restore", words.joinToString(" ")), "Unlocked")
        assertContains(ok("key", "status"), "encrypted")
        assertContains(ok("status"), "\"Ada\"")
    }

    @Test
    fun settingsSharesAndCoowners() {
        ok("init", "--name", "Ada")
        assertContains(ok("set", "model", "tiny:1b"), "model     tiny:1b")
        assertContains(ok("set", "search", "http://127.0.0.1:9"), "search    http://127.0.0.1:9")
        // An unknown setting exits 64, and a queue value that is not a repo exits 1.
        assertEquals(64, svayad(data, "set", "colour", "blue").code)
        assertEquals(1, svayad(data, "set", "queue", "not a repo").code)
        val shared = File(tmp.toFile(), "notes").apply { mkdirs() }
        // allow prints the canonical path, and disallow's output no longer contains it. A folder
        // that does not exist exits 2.
        assertContains(ok("allow", shared.path), shared.canonicalPath)
        assertTrue(shared.canonicalPath !in ok("disallow", shared.path))
        assertEquals(2, svayad(data, "allow", File(tmp.toFile(), "nothing").path).code)
        // "ab" repeated 32 times gives a 64-character hex key.
        ok("coowner", "garden1", "ab".repeat(32))
        assertContains(ok("licence"), "This build needs no licence.")
    }

    @Test
    fun recipesHandoffsUpdatesAndTheConnector() {
        ok("init", "--name", "Ada")
        assertContains(ok("recipe", "templates"), "newest")
        val added = ok("recipe", "add", "newest", "folder=${tmp.toFile().path}")
        // The recipe name is read from the "added NAME:" line, so the test does not depend on the
        // template's default name.
        val name = Regex("added (\\S+):").find(added)!!.groupValues[1]
        assertContains(ok("recipe", "list"), "$name:")
        assertEquals(0, svayad(data, "recipe", "run", name).code)
        assertContains(ok("recipe", "remove", name), "removed")
        // After removal, running the same recipe exits 1.
        assertEquals(1, svayad(data, "recipe", "run", name).code)

        val repo = File(tmp.toFile(), "app").apply { mkdirs() }
        ok("handoff", "allow", "app", repo.path)
        // A folder that is not a git checkout is still allowed, but the list flags it.
        assertContains(ok("handoff", "list"), "app  ${repo.path}  (not a git checkout!)")
        assertEquals(1, svayad(data, "handoff", "strike", "nope").code)

        assertContains(ok("update", "main"), "to main")
        assertContains(ok("update", "check"), "no machine has answered yet")
        assertContains(ok("connector", "tools"), "ask_chief")
        assertContains(ok("connector", "reset"), "No connector sign-ins to forget.")
        assertContains(ok("inventory"), "\"name\"")
        assertEquals(1, svayad(data, "helper", "remove", "nobody").code)
    }

    @Test
    fun analyseAndMemoryAskTheModel() {
        val ollama = Ollama.serve(arrayOf("--port", "0"))
        try {
            ok("init", "--name", "Ada")
            ok("set", "ollama", "http://127.0.0.1:${ollama.address.port}")
            val chat = File(tmp.toFile(), "family.jsonl").apply {
                // Six lines alternate between Ann and Bob one minute apart, as JSON lines with
                // from, text and at.
                writeText((0 until 6).joinToString("\n") { i ->
                    """{"from":"${if (i % 2 == 0) "Ann" else "Bob"}","text":"Shall we hike the ridge on Saturday, point $i?","at":${1_700_000_000_000 + i * 60_000}}"""
                })
            }
            val report = ok("analyse", "catchup", chat.path, "Family")
            assertTrue(report.isNotBlank())
            assertContains(ok("memory", "list"), "Family")
            // memory show for a name that has no memory exits 2.
            assertEquals(2, svayad(data, "memory", "show", "Nowhere").code)
        } finally {
            // The server is stopped even when an assertion fails.
            ollama.stop(0)
        }
    }
}
