package app.dorvavio.home

/**
 * One staff machine as a Chief describes its team (Helpers.team): reachability, skills,
 * build, update progress, and the facts, recipes and repos of its inventory.
 */
data class TeamMember(
    val name: String,
    val host: String,
    /** "up", "away" or "?". */
    val state: String,
    /** Comma-separated. */
    val skills: String,
    val build: String,
    val buildTime: String,
    /** The facts in one line (Inventory.compact). */
    val facts: String,
    /** The recipe names, space-separated. */
    val recipes: String,
    /** How many repos it has. */
    val repos: String,
    val update: String,
    val updateState: String,
    val inventory: InventoryEntry?,
)
