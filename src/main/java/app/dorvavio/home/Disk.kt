/*
 * Holds one disk's mount point, filesystem and size figures in gigabytes, with sizes serialized
 * under snake_case names.
 */
package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mount is required when decoding; absent fs or size fields take their defaults.
 */
@Serializable
data class Disk(
    val mount: String,
    val fs: String = "",
    @SerialName("size_gb") val sizeGb: Long = 0,
    @SerialName("used_gb") val usedGb: Long = 0,
    @SerialName("free_gb") val freeGb: Long = 0,
)
