/*
 * Serializable repository record; branch defaults to null, so decoded input may omit it.
 */
package app.dorvavio.home

import kotlinx.serialization.Serializable

@Serializable
data class Repo(val name: String, val path: String, val branch: String? = null)
