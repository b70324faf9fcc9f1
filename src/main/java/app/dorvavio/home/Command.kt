package app.dorvavio.home

import kotlinx.serialization.Serializable

/**
 * One heard command: when it came in, its [text], the input [source] it came
 * from, its [outcome] and its [state].
 */
@Serializable
data class Command(
    val at: Long,
    val text: String,
    val source: String,
    val outcome: String = "",
    val state: String = "ok",
)
