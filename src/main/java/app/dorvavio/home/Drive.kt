/*
 * Serializable drive record; the size uses the key size_gb, and a missing size or model takes its
 * default.
 */
package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Drive(
    val name: String,
    @SerialName("size_gb") val sizeGb: Long = 0,
    val model: String = "",
)
