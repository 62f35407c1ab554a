/*
 * Result of an order; both fields have defaults, so decoding tolerates either key being absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class OrderResult(
    @SerialName("server_id") val serverId: Long = 0,
    val message: String = "",
)
