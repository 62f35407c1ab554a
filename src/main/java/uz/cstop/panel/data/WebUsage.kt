package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Disk used by a site, in MB and as a percentage of its limit. */
@Serializable
data class WebUsage(
    @SerialName("disk_mb") val diskMb: Long = 0,
    @SerialName("disk_pct") val diskPct: Double = 0.0,
)
