/*
 * Holds serializable top-up settings, where any missing field defaults to disabled with zero
 * limits.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Topup(
    val enabled: Boolean = false,
    val min: Long = 0,
    val max: Long = 0,
)
