package app.dorvavio.home

/**
 * One row of the load board: a backend's verdict, its per-resource cells,
 * the busiest resource and its load history.
 */
internal data class BoardRow(
    val name: String,
    /** Null when there is no verdict. */
    val verdict: Verdict?,
    val cpu: BoardCell,
    val memory: BoardCell,
    val gpu: BoardCell,
    val disk: BoardCell,
    /** Name of the busiest resource. */
    val busiest: String,
    /** Load history, or null when absent. */
    val history: LoadHistory?,
)
