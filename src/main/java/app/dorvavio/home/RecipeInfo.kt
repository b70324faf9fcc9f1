/*
 * A serializable record of a command and its description, whose output defaults to "text".
 */
package app.dorvavio.home

import kotlinx.serialization.Serializable

@Serializable
data class RecipeInfo(
    val command: String,
    val description: String,
    val name: String = "",
    val output: String = "text",
)
