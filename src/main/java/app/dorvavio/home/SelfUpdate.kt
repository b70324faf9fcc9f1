package app.dorvavio.home

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.security.MessageDigest
import java.util.Properties
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * The customer's updater: trust what's in the file itself.
 *
 * The feed carries an ed25519 signature from the release key and this
 * refuses anything it cannot verify.
 *
 * The body that gets verified is the body that gets parsed, so the updater
 * that reads the version is the updater that verified it.
 */
class SelfUpdate(
    /** latest.json, beside the download on the update server. */
    val feed: String,
    val current: String,
    /** Where downloads live. */
    private val dir: File,
    private val publicKey: String = RELEASE_KEY,
    private val open: (String) -> InputStream = ::httpGet,
) {
    /**
     * What a check found: a genuine release newer than this one, nothing
     * newer, or nothing trustworthy to act on.
     */
    sealed interface Check {
        data class Available(val release: Release) : Check

        /** At the version in the feed: nothing to say, and nothing to nag. */
        data object UpToDate : Check

        /** Nothing trustworthy to act on.  Never "up to date" through here. */
        data class Failed(val reason: String) : Check
    }

    data class Release(
        val version: String,
        val build: String,
        val url: String,
        val sha256: String,
        val size: Long,
        val notes: String,
    )

    /**
     * Throwable is caught as well as Exception, so errors thrown inside a check also end as
     * Failed.
     */
    fun check(): Check { return try {
        // Reading one byte past the cap lets a feed over 64 KiB be told apart from one of exactly
        // 64 KiB, which the next line rejects.
        val raw = runCatching { open(feed).use { it.readNBytes(MAX_MANIFEST + 1) } }
            .getOrElse { return Check.Failed("couldn't reach the update server (${it.message ?: it.javaClass.simpleName})") }
        if (raw.size > MAX_MANIFEST) return Check.Failed("the update file is too big to be one")

        val sig = runCatching { open("$feed.sig").use { it.readNBytes(MAX_MANIFEST) } }
            .getOrElse { return Check.Failed("the update has no signature") }

        // The signature covers these exact raw bytes, and these same bytes are parsed below, so
        // nothing unverified reaches parse().
        if (!SshSig.verify(raw, sig.decodeToString(), publicKey, NAMESPACE)) {
            return Check.Failed("the update isn't signed by Northwind's release key, so it was ignored")
        }

        val r = parse(raw.decodeToString()) ?: return Check.Failed("the update file can't be read")
        if (newer(r.version, current)) Check.Available(r)
        // At the version we're running: that is an answer, not a shrug.
        else Check.UpToDate
    } catch (t: Throwable) {
        // An update check must never be able to sink the app it's
        // updating; anything thrown is simply no offer.
        Check.Failed(t.message ?: t.javaClass.simpleName)
    } }

    /**
     * Downloads the release and pins it to the signed size and sha-256:
     * the file on disk has to be the one signed, or it is not an update.
     */
    fun download(r: Release, progress: (Float) -> Unit = {}): File {
        dir.mkdirs()
        val dest = File(dir, "Dorvavio-Home-${r.version}.zip")
        // Everything but this release's download and its partial copy goes.
        dir.listFiles()
            ?.filter { it.name != dest.name && it.name != "${dest.name}.part" }
            ?.forEach { it.deleteRecursively() }

        // A complete, matching file from an earlier run is reused without downloading it again.
        if (dest.isFile && dest.length() == r.size && sha256(dest) == r.sha256) {
            progress(1f)
            return dest
        }

        // Stream into a scratch file, hashing as it lands, so nothing
        // half-written ever sits at the final path.
        val part = File(dir, "${dest.name}.part").apply { delete() }
        val digest = MessageDigest.getInstance("SHA-256")
        var got = 0L
        open(r.url).use { input ->
            FileOutputStream(part).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    // read() returns -1 only at end of stream. A zero-byte read just loops again.
                    val n = input.read(buf).takeIf { it >= 0 } ?: break
                    got += n
                    // Checked before writing, so the scratch file never holds more than the signed
                    // size.
                    if (got > r.size) {
                        // never more than what was signed
                        part.delete()
                        error("the download is bigger than the signed release")
                    }
                    digest.update(buf, 0, n)
                    out.write(buf, 0, n)
                    progress(got.toFloat() / r.size)
                }
            }
        }
        // A stream that ends before the signed size is a short download, not an update.
        if (got != r.size) {
            part.delete()
            error("the download stopped early ($got of ${r.size} bytes)")
        }
        val sha = hex(digest.digest())
        if (sha != r.sha256) {
            part.delete()
            error("the download doesn't match the signed release")
        }

        // Only now does the update take its final name, so the file
        // present at the end is the file that is verified.
        if (!part.renameTo(dest)) error("couldn't keep the download in $dir")
        return dest
    }

    companion object {
        /** The public key a feed must be signed with. */
        const val RELEASE_KEY = "ssh-ed25519 AAAAC3NzaC1lZDI1NTE5AAAAIGyUo1HbIdOL5hT7s/LL4XWxuKKidxYWcbIM/RLVUFlW dorvavio-release"
        const val NAMESPACE = "dorvavio-update"

        /** latest.json, in the update directory on the download server. */
        const val DEFAULT_FEED = "https://downloads.example/mac/latest.json"

        /** How often to check for an update: once a day. */
        const val CHECK_EVERY_MS = 24 * 60 * 60 * 1000L

        private const val MAX_MANIFEST = 64 * 1024

        // Feeds may carry fields this version doesn't know.
        private val json = Json { ignoreUnknownKeys = true }

        /** The feed and version this build was stamped with, off the jar.
         *  Null means a build with nowhere to look. */
        fun stamped(): Pair<String, String>? = runCatching {
            val p = Properties()
            // A missing resource throws here, and runCatching turns that into null.
            SelfUpdate::class.java.getResourceAsStream("/dorvavio-customer.properties")!!.use { p.load(it) }
            val feed = p.getProperty("updates")?.trim().orEmpty()
            val version = p.getProperty("version")?.trim().orEmpty()
            if (feed.isNotEmpty() && version.isNotEmpty()) feed to version else null
        }.getOrNull()

        /**
         * Reads a release out of the feed.  A file missing or mangling any
         * field this code acts on is no update at all.
         */
        internal fun parse(text: String): Release? = runCatching {
            val file = json.parseToJsonElement(text).jsonObject
            // A missing field becomes an empty string, which the checks below reject where it
            // matters: an empty version splits to one empty part and fails.
            fun g(k: String) = file[k]?.jsonPrimitive?.content?.trim().orEmpty()

            val r = Release(
                version = g("version"),
                build = g("build"),
                url = g("url"),
                sha256 = g("sha256").lowercase(),
                size = file["size"]?.jsonPrimitive?.longOrNull ?: -1L,
                notes = g("notes"),
            )
            require(versionParts(r.version) != null) { "version" }
            // https only, apart from a server on this machine
            require(
                r.url.startsWith("https://") ||
                    r.url.startsWith("http://127.0.0.1") ||
                    r.url.startsWith("http://localhost")
            ) { "url" }
            // The hash is lowercased before this check, so uppercase hex in the feed is still
            // accepted.
            require(r.sha256.matches(Regex("[0-9a-f]{64}"))) { "sha256" }
            // A missing or non-numeric size becomes -1 and fails here. A positive size also keeps
            // the progress division in download() defined.
            require(r.size > 0) { "size" }
            r
        }.getOrNull()

        /**
         * Numeric, not lexicographic: one to four dot-separated parts, each
         * a non-negative number, or null.
         */
        internal fun versionParts(v: String): List<Int>? {
            // An empty part, as in "1..2" or a trailing dot, fails toIntOrNull and makes the whole
            // version null.
            val parts = v.split('.').takeIf { it.size in 1..4 } ?: return null
            return parts.map { it.toIntOrNull()?.takeIf { n -> n >= 0 } ?: return null }
        }

        fun newer(a: String, b: String): Boolean {
            val x = versionParts(a) ?: return false
            // A running version that can't be parsed treats any valid release as newer.
            val y = versionParts(b) ?: return true  // unversioned install: take the release
            for (i in 0 until maxOf(x.size, y.size)) {
                // Missing parts count as zero, so 1.2 and 1.2.0 are equal, and 1.10 is newer than
                // 1.9 because 10 - 9 = 1.
                val d = (x.getOrElse(i) { 0 }) - (y.getOrElse(i) { 0 })
                if (d != 0) return d > 0
            }
            return false
        }

        fun sha256(f: File): String {
            val d = MessageDigest.getInstance("SHA-256")
            f.inputStream().use { input ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf).takeIf { it >= 0 } ?: break
                    d.update(buf, 0, n)
                }
            }
            return hex(d.digest())
        }

        private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

        fun httpGet(url: String): InputStream {
            val c = URI(url).toURL().openConnection() as HttpURLConnection
            c.connectTimeout = 15_000
            c.readTimeout = 60_000
            c.setRequestProperty("User-Agent", "DorvavioHome")
            // Any status but 200 fails the fetch, so an error page is never taken as a feed or a
            // download.
            if (c.responseCode != 200) {
                c.disconnect()
                error("HTTP ${c.responseCode}")
            }
            return c.inputStream
        }
    }
}
