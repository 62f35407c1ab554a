/*
 * Serializable period values; any field missing from decoded input takes its default, so an empty
 * object yields one month at multiplier one.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebPeriod(
    val months: Int = 1,
    val mul: Double = 1.0,
    @SerialName("discount_pct") val discountPct: Double = 0.0,
)
