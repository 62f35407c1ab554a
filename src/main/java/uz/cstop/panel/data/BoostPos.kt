/*
 * Position record decoded by kotlinx.serialization, where any absent key falls back to zero, false
 * or null.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The two nullable fields read snake_case JSON keys through SerialName.
 */
@Serializable
data class BoostPos(
    val pos: Int = 0,
    val total: Int = 0,
    val capacity: Int = 0,
    val visible: Boolean = false,
    @SerialName("next_rotation_at") val nextRotationAt: Long? = null,
    @SerialName("rounds_left") val roundsLeft: Int? = null
)
