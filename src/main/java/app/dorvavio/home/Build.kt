package app.dorvavio.home

import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.Properties

/**
 * The apk's own build identity, read from the `dorvavio-build.properties` stamp
 * on the classpath.
 */
internal object Build {
    private val stamp: Properties by lazy {
        runCatching {
            Build::class.java.getResourceAsStream("/dorvavio-build.properties")!!
                .use { stream -> Properties().apply { load(stream) } }
        }.getOrDefault(Properties())
    }

    /** Commit of this build; "unknown" when the stamp is absent or empty. */
    val commit: String by lazy { stamp.getProperty("commit")?.trim().orEmpty().ifEmpty { "unknown" } }

    /** Build time from the stamp; empty when absent. */
    val time: String by lazy { stamp.getProperty("time")?.trim().orEmpty() }

    /** [time] as "17 Jul 14:16" in [zone], or "" when absent/unparseable. */
    fun at(time: String?, zone: ZoneId = ZoneId.systemDefault()): String = runCatching {
        OffsetDateTime.parse(time!!.trim()).atZoneSameInstant(zone)
            .format(DateTimeFormatter.ofPattern("d MMM HH:mm", Locale.ENGLISH))
    }.getOrDefault("")

    /** One build line: 'build <commit> · 17 Jul 14:16', or 'build not reported' without a stamp. */
    fun label(commit: String?, time: String?, zone: ZoneId = ZoneId.systemDefault()): String =
        if (commit.isNullOrBlank()) "build not reported"
        else "build $commit" + at(time, zone).let { if (it.isEmpty()) "" else " · $it" }

    /**
     * Compares a backend's reported build to this apk's and names the gap if
     * any. A match only counts as exact when [mine] is a known, clean commit
     * (not "unknown" and without '+dirty').
     */
    fun note(mine: String, theirs: String?): String = when {
        theirs == null -> "build not reported (older than Chief's $mine: update it)"
        theirs == mine -> "build $theirs" +
            if (mine == "unknown" || mine.endsWith("+dirty"))
                " (can't be compared: not a clean commit)" else ""
        else -> "build $theirs, NOT Chief's $mine"
    }
}
