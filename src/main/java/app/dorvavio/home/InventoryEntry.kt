package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One row in the Home **Inventory** view: what a node reports about itself
 * (build, capabilities, facts, recipes, repos and sessions).
 *
 * Only `name` is required; every section list defaults to empty and `facts`
 * to an empty [Facts], so a row that omits a section parses as empty.
 */
@Serializable
data class InventoryEntry(
    val schema: Int = 1,
    val name: String,
    val kind: String = "local",
    val status: String = "online",
    val build: String? = null,
    val capabilities: List<String> = emptyList(),
    val facts: Facts = Facts(),
    val recipes: List<RecipeInfo> = emptyList(),
    val repos: List<Repo> = emptyList(),
    val sessions: List<SessionInfo> = emptyList(),
    @SerialName("last_seen") val lastSeen: Long = 0,
) {
    companion object
}
