/*
 * Describes an order for kotlinx serialization: game, location, slots, ram, disk, term in months,
 * and name.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ids map to snake_case keys; core, addons and clean take defaults when absent.
 */
@Serializable
data class OrderRequest(
    @SerialName("game_id") val gameId: Long,
    @SerialName("location_id") val locationId: Long,
    val slots: Int,
    val ram: Int,
    val disk: Int,
    val months: Int,
    val name: String,
    val core: Long = 0,
    val addons: List<Long> = emptyList(),
    val clean: Boolean = false,
)
