package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ModelLoad(
    val name: String,
    @SerialName("vram_mb") val vramMb: Long = 0,
)
