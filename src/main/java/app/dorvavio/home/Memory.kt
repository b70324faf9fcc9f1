package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Memory as the backup report last saw it, in tenths of a GiB (the `#mem` row: total, free, swap, swap used). */
@Serializable
data class Memory(
    @SerialName("total_gb10") val totalGb10: Long = 0,
    @SerialName("free_gb10") val freeGb10: Long = 0,
    @SerialName("swap_gb10") val swapGb10: Long = 0,
    @SerialName("swap_used_gb10") val swapUsedGb10: Long = 0,
)
