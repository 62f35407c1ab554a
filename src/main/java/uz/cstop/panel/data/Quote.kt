/*
 * Holds a price quote decoded from JSON with snake_case keys. Absent fields default to zero,
 * except months, which defaults to one.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Quote(
    val price: Double = 0.0,
    val full: Double = 0.0,
    @SerialName("discount_pct") val discountPct: Int = 0,
    val slots: Int = 0,
    @SerialName("ram_mb") val ramMb: Int = 0,
    @SerialName("disk_mb") val diskMb: Int = 0,
    val months: Int = 1,
)
