/*
 * Serializable record of a yes/no flag, its reason, a day count and two optional timestamps.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent fields decode to their defaults; activeUntil reads from the "active_until" key.
 */
@Serializable
data class WebCredit(
    val can: Boolean = false,
    val why: String = "",
    val days: Int = 0,
    val until: Long? = null,
    @SerialName("active_until") val activeUntil: Long? = null
)
