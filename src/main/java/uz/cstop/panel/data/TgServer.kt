/*
 * Serializable server status record; defaults let absent fields decode, and maxPlayers reads and
 * writes the max_players key.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TgServer(
    val id: Long = 0,
    val name: String = "",
    val address: String = "",
    val online: Boolean = false,
    val map: String = "",
    val players: Int = 0,
    @SerialName("max_players") val maxPlayers: Int = 0
)
