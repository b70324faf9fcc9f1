package app.dorvavio.protocol

import kotlinx.serialization.json.Json

/**
 * The JSON of everything that goes over the wire or into a body: compact, tolerant of keys
 * from newer peers, nulls left out, defaults written.
 */
val dorvavioWireJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/** The field separator of signed payloads and derived ids. */
internal const val SEP = "\u001f"

/** A signed payload in the house form `dorvavio/v1/<purpose>\u001f<part>\u001f…`, as UTF-8. */
internal fun domain(purpose: String, vararg parts: Any?): ByteArray =
    (listOf("dorvavio/v1/$purpose") + parts.map { it?.toString() ?: "" }).joinToString(SEP).toByteArray(Charsets.UTF_8)
