/*
 * Defines the fixed string identifiers for operations sent to a helper, most written as an area
 * and an action joined by a dot.
 */
package app.dorvavio.home

/** Operation names the phone sends a helper. */
object HelperOps {
    const val FIND = "files.find"
    const val LIST = "files.list"
    const val READ = "files.read"
    const val RECIPES = "recipes.list"
    const val RECIPE = "recipe.run"
    const val HELLO = "hello"
    const val CLAIM = "claim"
    const val SESSIONS = "claude.sessions"
    const val SESSION = "claude.session"
}
