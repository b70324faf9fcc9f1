package app.dorvavio.home

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Server resource load: a CPU and memory snapshot, plus any GPUs, the busiest
 * processes and the models the server reports.
 */
@Serializable
data class Load(
    /** Time of the sample. */
    val at: Long = 0,
    val cores: Int = 0,
    @SerialName("load1_x100") val load1x100: Int = 0,
    @SerialName("mem_total_mb") val memTotalMb: Long = 0,
    @SerialName("mem_free_mb") val memFreeMb: Long = 0,
    @SerialName("swap_used_mb") val swapUsedMb: Long = 0,
    val gpus: List<GpuLoad> = emptyList(),
    val busiest: List<ProcLoad> = emptyList(),
    val container: Boolean = false,
    /** Models reported by the server. */
    val models: List<ModelLoad> = emptyList(),
) {
    /** 1-minute load as load ÷ cores (2.00 on 8 cores = 25%). */
    val cpuPct: Int get() = if (cores > 0) load1x100 / cores else 0

    /** Hottest GPU's utilisation, if any GPU reports one; null when no GPU data. */
    val gpuPct: Int? get() = gpus.mapNotNull { it.util }.maxOrNull()

    /** The raw load average, regardless of which signal we prefer to show. */
    val loadWords: String get() = "load ${load1x100 / 100}.${(load1x100 % 100).toString().padStart(2, '0')}"

    /**
     * The one CPU figure: a percent while it stays at or below 100%, else the
     * raw load average with the core count.
     */
    val cpuWords: String
        get() = if (cpuPct <= 100) "CPU $cpuPct%" else "$loadWords on $cores cores"

    /** Memory line: used % of total. */
    val memPct: Int
        get() = if (memTotalMb > 0) ((memTotalMb - memFreeMb) * 100 / memTotalMb).toInt() else 0

    companion object
}
