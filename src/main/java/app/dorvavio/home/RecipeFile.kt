/*
 * Holds one recipe as an immutable value. Only name, title, asks and source must be given; every
 * other field falls back to its default.
 */
package app.dorvavio.home

data class RecipeFile(
    val name: String,
    val title: String,
    val asks: List<String>,
    val source: String,
    val on: String = "any",
    val params: Map<String, String> = emptyMap(),
    val link: String? = null,
    val length: String = "short",
    val shaped: Boolean = true,
    val version: Int = 1,
    val shape: String = "",
    val sayLike: String = "",
    val notes: String = ""
)
