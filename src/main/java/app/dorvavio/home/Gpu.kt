/*
 * Serializable GPU record; when vram_mb is absent, vramMb stays null rather than zero.
 */
package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Gpu(
    val model: String,
    val vendor: String = "",
    @SerialName("vram_mb") val vramMb: Long? = null,
)
