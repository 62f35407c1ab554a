/*
 * Serializable site limits where the JSON key disk_mb maps to diskMb and any absent key defaults
 * to zero.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebSiteLimits(
    @SerialName("disk_mb") val diskMb: Long = 0,
    val domains: Int = 0,
    val db: Int = 0,
    val mail: Int = 0,
)
