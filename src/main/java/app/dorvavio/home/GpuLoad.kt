/*
 * Describes one GPU load reading, mapped by kotlinx.serialization to snake_case serial names.
 */
package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null, so input that omits any key still decodes.
 */
@Serializable
data class GpuLoad(
    val util: Int? = null,
    @SerialName("mem_used_mb") val memUsedMb: Long? = null,
    @SerialName("mem_total_mb") val memTotalMb: Long? = null,
    @SerialName("temp_c") val tempC: Int? = null,
    @SerialName("power_w") val powerW: Int? = null,
)
