package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Live server stats.
 */
@Serializable
data class Live(
    val status: String = "",
    @SerialName("state_text") val stateText: String = "",
    val hang: Boolean = false,
    @SerialName("cpu_pct") val cpuPct: Double = 0.0,
    @SerialName("mem_mb") val memMb: Int = 0,
    @SerialName("mem_limit") val memLimit: Int = 0,
    @SerialName("used_mb") val usedMb: Int = 0,
    @SerialName("disk_limit") val diskLimit: Int = 0,
    @SerialName("over_quota") val overQuota: Boolean = false,
    @SerialName("net_in_mb") val netInMb: Double? = null,
    @SerialName("net_out_mb") val netOutMb: Double? = null,
    @SerialName("seen_at") val seenAt: Long = 0,
    /** Real FPS; null when not reported. */
    @SerialName("fps_real") val fpsReal: Int? = null,
    @SerialName("pending_tasks") val pendingTasks: Int = 0,
    /** Console text; null when not reported. */
    val console: String? = null,
    @SerialName("console_at") val consoleAt: Long? = null,
    val cmd: LastCmd? = null,
    /** Server ticks per second, and the second figure that the tile shows beside it; null when not reported. */
    val tps: Double? = null,
    @SerialName("tps_ce") val tpsCe: Double? = null,
    /** End of the server's protection, ISO-8601; null when it has none. */
    @SerialName("protected_until") val protectedUntil: String? = null,
)
