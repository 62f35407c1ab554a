/*
 * Serializable downtime summary whose fields all have defaults, so JSON lacking a key still
 * decodes; downNow reads the down_now key.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Downtime(
    val days: Int = 7,
    val falls: Int = 0,
    val seconds: Long = 0,
    @SerialName("down_now") val downNow: Boolean = false,
)
