package app.dorvavio.home

/** One room of the board in plain words. */
data class BoardCell(
    val now: String,          // how it is now
    val of: String = "",      // what it can reach, when known
    val pct: Int? = null,     // a percentage, where there is one
    val level: Int = 0,       // how much attention it needs
    val more: List<String> = emptyList(), // quiet facts behind it
)
