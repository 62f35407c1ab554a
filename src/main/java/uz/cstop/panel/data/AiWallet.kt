/*
 * Serializable wallet amounts and task count; total is stored as given, not summed from free and
 * paid.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class AiWallet(val free: Double = 0.0, val paid: Double = 0.0, val total: Double = 0.0,
                    val min: Double = 0.0, val tasks: Int = 0)
