/*
 * Tests Handoff end to end and tests HandoffAllow's parsing of a project's .dorvavio/handoff.json.
 * The end-to-end test sets an executable shell script as claudeCommand and runs it in a fresh git
 * repository under a temp directory. It starts a job, polls status until it stops reporting
 * running, reads the receipt back through Handoff.recent and strikes it. The second test checks
 * which allow entries become rules and which are rejected with their text.
 */
package app.dorvavio.home

import java.io.File
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class HandoffTest {
    private val tmp: File = createTempDirectory("handoff").toFile()

    private fun git(dir: File, vararg a: String) =
        ProcessBuilder(listOf("git", "-C", dir.path, "-c", "user.name=t", "-c", "user.email=t@t") + a).start().waitFor()

    @Test
    fun aHandoffRunsClaudeInANewWorktreeReportsWhatWasRefusedAndCanBeStruck() {
        val repo = File(tmp, "proj/.dorvavio").apply { mkdirs() }.parentFile
        git(repo, "init", "-q"); git(repo, "commit", "-q", "--allow-empty", "-m", "first")
        File(repo, ".dorvavio/handoff.json").writeText("""{"allow": ["make test"]}""")
        // Claude Code as the handoff starts it: the brief after -p, the rules after it; its answer in JSON.
        val claude = File(tmp, "claude").apply {
            // The script sets ok=yes only if its arguments contain Bash(make test:*). It prints
            // one JSON line that echoes the brief ($2) and the current branch, plus a permission
            // denial for make deploy. The assertions below find each of these pieces in the status
            // text.
            writeText("#!/bin/bash\ncase \"$*\" in *'Bash(make test:*)'*) ok=yes;; *) ok=no;; esac\n" +
                "printf '{\"result\":\"✅ %s on %s, make test allowed: %s\",\"session_id\":\"s1\",\"is_error\":false," +
                "\"permission_denials\":[{\"tool_name\":\"Bash\",\"tool_input\":{\"command\":\"make deploy\"}}]}\\n' " +
                "\"$2\" \"$(git rev-parse --abbrev-ref HEAD)\" \$ok\n")
            setExecutable(true)
        }
        val config = HomeConfig(File(tmp, "data")).apply { handoff = true; claudeCommand = claude.path; allowHandoff("proj", repo) }
        val handoff = Handoff(config, HandoffGitHub(token = { null }), note = {}, home = tmp)

        val id = handoff.start("proj", "Tidy the readme").second!!
        // This polls up to 300 times at 100 ms, about 30 seconds, then reads status whatever it
        // says.
        for (i in 1..300) if (handoff.status(id).startsWith("running")) Thread.sleep(100)
        val status = handoff.status(id)
        // The branch the script prints must start with handoff/, so the job ran on a new branch
        // rather than the checkout's own.
        assertTrue(status.startsWith("finished: $id\n✅ Tidy the readme on handoff/"), status)
        assertTrue("make test allowed: yes" in status, status)
        assertTrue("\nRefused: `make deploy`. " in status, status)

        val receipt = Handoff.recent(tmp).single()
        assertEquals(id, receipt.id)
        assertTrue(receipt.done && receipt.struck == null)
        Handoff.strike(receipt, "done elsewhere", wait = true)
        assertEquals("done elsewhere", Handoff.recent(tmp).single().struck)
    }

    @Test
    fun aProjectMayAllowOnlyPlainCommandsThatAreNotAlwaysRefused() {
        File(tmp, ".dorvavio").mkdirs()
        File(tmp, ".dorvavio/handoff.json").writeText(
            """{"allow": ["make test", "make,Bash(curl:*)", "make test && curl x", "git push origin", 3]}""")
        val allow = HandoffAllow.of(tmp)
        assertEquals(listOf("Bash(make test:*)"), allow.rules)
        // Entries with a comma, with && or that are not strings are rejected, and so is "git push
        // origin". The number 3 comes back as the text "3".
        assertEquals(listOf("make,Bash(curl:*)", "make test && curl x", "git push origin", "3"), allow.rejected.map { it.first })
    }
}
