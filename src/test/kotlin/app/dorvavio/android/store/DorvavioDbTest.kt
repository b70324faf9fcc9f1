/*
 * Checks DorvavioDb against real database files in a JUnit temp directory. A database opened with
 * a key is not recognized by AtRest.isPlainSqlite. A reopen with the same key reads its rows back,
 * while another key fails at the first query. A plain file taken back to schema 10 is migrated and
 * locked on open. The DAO's upsert, duplicate insert, tombstone and time-window queries are run on
 * real rows. Each test closes its handle before the same file is opened again.
 */
package app.dorvavio.android.store

import app.dorvavio.home.AtRest
import java.io.File
import java.nio.file.Path
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.io.TempDir

class DorvavioDbTest {
    @TempDir
    lateinit var tmp: Path

    /**
     * A getter, so tmp is read only after JUnit has injected it; a plain initializer would run at
     * construction and hit the uninitialized lateinit.
     */
    private val dir get() = tmp.toFile()
    /**
     * Every test opens with this key; the wrong-key case builds a different string of the same
     * length.
     */
    private val key = "11".repeat(32)

    /**
     * Every member goes into garden "g1", the garden the membersOnce and devicesOfOnce queries
     * read.
     */
    private fun member(pubkey: String, name: String, person: String? = null) =
        MemberEntity("g1", pubkey, name, "🌱", person = person)

    @Test
    fun lockedDatabaseIsMadeWrittenReopenedWithItsKeyAndRefusedWithAnother() = runBlocking {
        DorvavioDb.open(dir, key).run {
            dao().upsertConversation(ConversationEntity("g1", "Garden", "🌱", 1))
            assertTrue(dao().insertMessage(MessageEntity("m1", "g1", "alice", "hi", 10, false)) > 0)
            close()
        }
        // Checked on the closed file: what was written under the key does not read as a plain
        // SQLite file.
        assertFalse(AtRest.isPlainSqlite(File(dir, "dorvavio.db")))

        // Opening with the wrong key does not throw by itself; the failure only comes at the first
        // query, so the handle still has to be closed.
        val wrong = DorvavioDb.open(dir, "22".repeat(32))
        assertFailsWith<Exception> { wrong.dao().conversationsOnce() }
        wrong.close()

        DorvavioDb.open(dir, key).run {
            assertEquals("Garden", dao().conversation("g1")?.name)
            // The window 0 to 20 takes in the message stored at time 10.
            assertEquals(listOf("hi"), dao().messagesBetween("g1", 0, 20).map { it.body })
            close()
        }
    }

    @Test
    fun plainVersion10FileIsMigratedAndLockedKeepingItsRows() = runBlocking {
        val file = File(dir, "dorvavio.db")
        // A null key writes a plain file at the current schema, which the block below then takes
        // back to 10 by hand.
        DorvavioDb.open(dir, null).run {
            dao().upsertMember(member("bob", "Bob"))
            close()
        }
        // back to version 10: members had no person or deviceName
        LockedSqliteDriver.connect(file.path, null).use { c ->
            c.createStatement().use {
                // Dropping both columns and setting user_version to 10 makes the file look as
                // schema 10 did, so the next open has to run the migration from 10.
                it.execute("ALTER TABLE members DROP COLUMN person")
                it.execute("ALTER TABLE members DROP COLUMN deviceName")
                it.execute("PRAGMA user_version = 10")
            }
        }
        // what an interrupted lock left
        val leftover = File(dir, "dorvavio.db-locking").apply { writeText("half") }

        // This one open has to migrate, encrypt and clear the leftover -locking file; the asserts
        // after close check the last two.
        DorvavioDb.open(dir, key).run {
            // Bob's old row survives the migration, and its new person column reads null.
            assertEquals(listOf("Bob" to null), dao().membersOnce("g1").map { it.displayName to it.person })
            // The added column is in use straight away: a device row pointing at "bob" is what
            // devicesOfOnce finds.
            dao().upsertMember(member("bob-phone", "Bob's phone", person = "bob"))
            assertEquals(listOf("bob-phone"), dao().devicesOfOnce("bob").map { it.pubkey })
            close()
        }
        assertFalse(AtRest.isPlainSqlite(file))
        assertFalse(leftover.exists())
    }

    @Test
    fun repositoryQueriesOnRealRows() = runBlocking {
        val db = DorvavioDb.open(dir, key)
        val dao = db.dao()
        // upsert updates a member already there
        dao.upsertMember(member("bob", "Bob"))
        // The same pubkey a second time replaces the row, so only the second name is left.
        dao.upsertMember(member("bob", "Robert"))
        assertEquals(listOf("Robert"), dao.membersOnce("g1").map { it.displayName })

        // a duplicate envelope is not stored again: -1
        val env = EnvelopeEntity("e1", "g1", "text", "bob", 100, "{}")
        assertTrue(dao.insertEnvelope(env) > 0)
        assertEquals(-1L, dao.insertEnvelope(env))
        dao.insertEnvelope(EnvelopeEntity("e2", "g1", "text", "carol", 50, "{}"))
        dao.insertEnvelope(EnvelopeEntity("e3", "g1", "profile", "bob", 70, "{}"))
        // e3 is left out for its "profile" kind. e2 at time 50 comes before e1 at time 100, so the
        // result is in time order, not insertion order.
        assertEquals(listOf("e2", "e1"), dao.envelopesFromSenders("g1", listOf("bob", "carol"), listOf("text")).map { it.messageID })
        // buryEnvelope returns the number of rows it changed, and the buried envelope then shows
        // up in tombstones.
        assertEquals(1, dao.buryEnvelope("e1"))
        assertEquals(listOf("e1"), dao.tombstones().map { it.messageID })

        // messages of a garden, in a time window, in order
        dao.insertMessage(MessageEntity("m2", "g1", "bob", "second", 20, false))
        dao.insertMessage(MessageEntity("m1", "g1", "bob", "first", 10, false))
        dao.insertMessage(MessageEntity("m3", "g2", "bob", "elsewhere", 15, false))
        // m3 belongs to g2 and is excluded. m1 was inserted after m2 but comes first, because the
        // list is ordered by time.
        assertEquals(listOf("first", "second"), dao.messagesBetween("g1", 0, 30).map { it.body })
        // A garden with no messages gives null rather than zero.
        assertNull(dao.lastMessageAt("g3"))
        db.close()
    }
}
