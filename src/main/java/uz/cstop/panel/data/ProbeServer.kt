/*
 * Serializable server snapshot; all fields default, and the player counts read from the snake_case
 * keys num_players and max_players.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ProbeServer(
    val hostname: String = "",
    val map: String = "",
    @SerialName("num_players") val numPlayers: Int = 0,
    @SerialName("max_players") val maxPlayers: Int = 0,
)
