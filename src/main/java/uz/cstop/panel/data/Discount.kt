/*
 * Holds a discount's maximum percentage and an optional until value, which is null when the key is
 * absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Discount(
    @SerialName("max_pct") val maxPct: Int = 0,
    val until: Long? = null,
)
