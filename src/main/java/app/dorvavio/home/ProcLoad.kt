package app.dorvavio.home

import kotlinx.serialization.Serializable

/** A process's name and its `cores10` load figure. */
@Serializable
data class ProcLoad(val name: String, val cores10: Int)
