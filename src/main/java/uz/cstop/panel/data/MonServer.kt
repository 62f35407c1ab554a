package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Monitoring-server model; every field falls back to an empty default when absent.
 */
@Serializable
data class MonServer(
    val id: Long = 0L,
    val name: String = "",
    val address: String = "",
    val map: String = "",
    val players: Int = 0,
    @SerialName("max_players") val maxPlayers: Int = 0,
    val online: Boolean = false,
    val banned: Boolean = false,
    @SerialName("ban_reason") val banReason: String = "",
    val game: MonGame = MonGame(),
    val country: Country? = null,
    val tasix: Boolean = false,
    @SerialName("highest_tier") val highestTier: String = "",
    val services: List<MonService> = emptyList(),
    val hosting: MonHosting? = null,
)
