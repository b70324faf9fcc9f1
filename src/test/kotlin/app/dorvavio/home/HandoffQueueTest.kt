/*
 * Checks that HandoffQueue files a handoff as an issue on a local GitHub server, started once per
 * test instance, and that a later, similar request lands on that same issue. HandoffGitHub points
 * at that server's port, so every call in the test goes over loopback HTTP.
 */
package app.dorvavio.home

import kotlin.io.path.createTempDirectory
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import standin.GitHub

class HandoffQueueTest {
    /**
     * Port 0 lets the OS pick a free port, and the server keeps its data in a new temporary
     * directory.
     */
    private val server = GitHub.serve(arrayOf("--port", "0", "--dir", createTempDirectory("github").toString()))
    private val github = HandoffGitHub(token = { "t" }, api = "http://127.0.0.1:${server.address.port}")

    @AfterTest
    fun stop() = server.stop(0)

    @Test
    fun aHandoffIsFiledAsAnIssueFirstAndAskingAgainIsAStepOnIt() {
        val queue = HandoffQueue({ "owner/queue" }, github)
        val job = queue.file("svayad", "Make the build reproducible", computer = "mac")!!
        val issue = github.call("GET", "/repos/owner/queue/issues/${job.issue}").jsonObject
        assertEquals("[svayad] Make the build reproducible", issue["title"]!!.jsonPrimitive.content)
        assertEquals(job.id, HandoffQueue.parse(issue["body"]!!.jsonPrimitive.content)!!.id)

        // The second text differs in case and wording from the first. The test still expects the
        // same issue number and fresh == false, so the queue must match this request to the job
        // already filed.
        val again = queue.file("svayad", "make the build reproducible, please")!!
        assertEquals(job.issue, again.issue)
        assertFalse(again.fresh)
    }
}
