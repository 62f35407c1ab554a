/*
 * Holds one decoded invoice line; snake_case JSON keys map to its properties.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let missing keys decode without error.
 */
@Serializable
data class InvoiceItem(
    val id: Long = 0,
    val service: String = "",
    @SerialName("server_id") val serverId: Long? = null,
    val days: Int = 0,
    val amount: Double = 0.0,
    @SerialName("applied_at") val appliedAt: Long? = null,
)
