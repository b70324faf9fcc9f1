package app.dorvavio.home

import kotlinx.serialization.Serializable

/**
 * A machine's newest load reading and the lanes of the last [LoadNow.KEEP] readings:
 * CPU %, GPU % (-1 where there was no GPU reading) and memory used %.
 */
@Serializable
data class LoadHistory(
    val now: Load,
    val cpu: List<Int> = emptyList(),
    val gpu: List<Int> = emptyList(),
    val mem: List<Int> = emptyList(),
)
