/*
 * Serializable record of one money movement: amount, before and after values, method, label,
 * status and time.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx decoding accepts input that omits any key.
 */
@Serializable
data class MoneyMove(
    val id: Long = 0,
    val amount: Double = 0.0,
    val before: Double = 0.0,
    val after: Double = 0.0,
    val method: String = "",
    val label: String = "",
    val status: String = "",
    val at: Long = 0
)
