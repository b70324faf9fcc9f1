/*
 * Describes a serializable recipe, with defaults so that the optional fields can be left out.
 */
package app.dorvavio.home

import kotlinx.serialization.Serializable

@Serializable
data class Recipe(
    val name: String,
    val title: String,
    val asks: List<String>,
    val folder: String? = null,
    val command: List<String>,
    // "text" | "claude"
    val output: String = "text",
    val template: String? = null,
    val prompt: String? = null,
    val off: Boolean = false,
) {
    /**
     * True only when output is exactly "claude"; any other value, including the default "text",
     * gives false.
     */
    val asksClaude: Boolean get() = output == "claude"
    companion object
}
