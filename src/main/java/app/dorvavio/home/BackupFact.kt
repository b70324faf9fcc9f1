package app.dorvavio.home

import kotlinx.serialization.Serializable

/** Facts about the last backup. */
@Serializable
data class BackupFact(
    val last: Long = 0,        // when the last backup ran
    val count: Int = 0,        // how many backups there are
    val what: String = "",     // a quiet line: what that file is
    val offsite: Boolean = false, // whether a copy is kept outside the server
    val every: Int = 1,        // the backup cadence
    val zone: String = "",     // the server's zone
    val detail: List<String> = emptyList(), // quiet lines of detail about the backup
)
