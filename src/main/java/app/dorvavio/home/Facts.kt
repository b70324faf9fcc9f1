package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * What a machine found out about itself (Discovery): hardware, toolchains, and, from the
 * backup report, its last backup, disks, drives and memory now. Every field may be missing:
 * a probe that finds nothing leaves it empty, so `Facts()` is "nothing known".
 */
@Serializable
data class Facts(
    val os: String? = null,
    val arch: String? = null,
    val cpu: String? = null,
    val cores: Int? = null,
    @SerialName("ram_gb") val ramGb: Int? = null,
    val gpus: List<Gpu> = emptyList(),
    val docker: String? = null,
    val xcode: String? = null,
    /** The Android SDK's folder, ~ for the home folder. */
    @SerialName("android_sdk") val androidSdk: String? = null,
    val python: String? = null,
    val node: String? = null,
    val cargo: String? = null,
    val uv: String? = null,
    val backup: BackupFact? = null,
    val disks: List<Disk> = emptyList(),
    val drives: List<Drive> = emptyList(),
    val memory: Memory? = null,
    /** Whatever else was measured, by name. */
    val extra: Map<String, String> = emptyMap(),
)
