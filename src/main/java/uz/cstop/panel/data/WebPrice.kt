/*
 * Holds five price rates for kotlinx serialization, each 0.0 when absent; JSON key disk_gb maps to
 * diskGb.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebPrice(
    val min: Double = 0.0,
    @SerialName("disk_gb") val diskGb: Double = 0.0,
    val domain: Double = 0.0,
    val db: Double = 0.0,
    val mail: Double = 0.0,
)
