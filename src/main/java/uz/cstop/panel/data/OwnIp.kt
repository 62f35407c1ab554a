/*
 * Serializable IP entry; absent JSON keys take defaults, paidUntil stays null when missing, and
 * snake_case keys map to camelCase properties.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OwnIp(
    val id: Long = 0,
    val ip: String = "",
    @SerialName("paid_until") val paidUntil: Long? = null,
    @SerialName("price_month") val priceMonth: Double = 0.0,
    val servers: Int = 0,
)
