/*
 * Holds one tier's slot occupancy decoded by kotlinx.serialization, with each slot a Slot entry.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Snake_case JSON keys map onto the camelCase fields, and absent keys take the defaults.
 */
@Serializable
data class Slots(
    val tier: String = "",
    @SerialName("all_taken") val allTaken: Boolean = false,
    @SerialName("earliest_free_at") val earliestFreeAt: String? = null,
    val slots: List<Slot> = emptyList(),
)
