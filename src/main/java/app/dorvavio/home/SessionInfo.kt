/*
 * Serializable session record of name, folder and state; since and id have defaults, so decoded
 * input may omit them.
 */
package app.dorvavio.home

import kotlinx.serialization.Serializable

@Serializable
data class SessionInfo(
    val name: String,
    val folder: String,
    val state: String,
    val since: Long = 0,
    val id: String = "",
)
