package app.dorvavio.home

import java.util.Properties

/**
 * Owner defaults read from the bundled `/dorvavio-owner.properties` resource.
 *
 * Parsed lazily; a missing/empty resource leaves every accessor with
 * empty maps / empty lists.
 */
object OwnerDefaults {
    /**
     * Loaded once, on first access of either accessor, and every later read sees the same
     * Properties.
     */
    private val properties: Properties by lazy {
        // A missing resource makes the !! throw. That error and any load error are caught here, so
        // the fallback is an empty Properties.
        runCatching {
            Properties().also { props ->
                OwnerDefaults::class.java.getResourceAsStream("/dorvavio-owner.properties")!!
                    .use { props.load(it) }
            }
        }.getOrDefault(Properties())
    }

    /** Keys starting with `prefix`, sorted, each mapped (prefix removed) to
     *  its comma-separated values, trimmed, blanks dropped. */
    private fun lists(prefix: String): Map<String, List<String>> =
        properties.stringPropertyNames()
            .filter { it.startsWith(prefix) }
            .sorted()
            .associate { key ->
                key.removePrefix(prefix) to properties.getProperty(key).split(',')
                    .map { it.trim() }.filter { it.isNotEmpty() }
            }

    /** `needs.<key>=a,b` → the set of values per key. */
    val needs: Map<String, Set<String>> by lazy {
        // Duplicate values collapse, so "a,b,a" gives {a, b}.
        lists("needs.").mapValues { it.value.toSet() }
    }

    /** `readonly.<agent>=tool,tool` → the listed tools per agent. */
    val readOnlyTools: Map<String, List<String>> by lazy { lists("readonly.") }
}
