/*
 * Checks that ReadOnlyFiles reads and searches only inside the configured readable folders. A
 * relative name resolves inside the shared folder. An absolute path outside it, a .. escape and a
 * symlink inside that points outside are each answered with an "outside the shared folders"
 * message rather than an exception.
 */
package app.dorvavio.home

import java.io.File
import java.nio.file.Files
import kotlin.io.path.createTempDirectory
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue

class ReadOnlyFilesTest {
    @Test
    fun readsOnlyInsideTheSharedFolders() {
        val root = createTempDirectory("files").toFile()
        val shared = File(root, "shared").apply { mkdirs() }
        val note = File(shared, "note.txt").apply { writeText("the lease ends in May") }
        val secret = File(root, "secret.txt").apply { writeText("pin 1234") }
        Files.createSymbolicLink(File(shared, "link.txt").toPath(), secret.toPath())
        val files = ReadOnlyFiles(HomeConfig(File(root, "data")).apply { readable = listOf(shared) })

        assertEquals("the lease ends in May", files.read("note.txt"))
        // find returns the matching file's path in the same form tilde gives for its canonical
        // file.
        assertEquals(files.tilde(note.canonicalFile), files.find("lease"))
        for (outside in listOf(secret.path, "${shared.path}/../secret.txt", "link.txt"))
            assertTrue(files.read(outside).contains("outside the shared folders"), outside)
    }
}
