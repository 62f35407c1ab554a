/*
 * Describes one service entry decoded from JSON; missing keys default to empty strings or null.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SerialName maps the ends_at and days_left keys onto camelCase properties.
 */
@Serializable
data class MonService(
    val tier: String = "",
    val label: String = "",
    val color: String = "",
    @SerialName("ends_at") val endsAt: String? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    val position: Int? = null,
    val multiplier: Double? = null,
)
