package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/**
 * A server's player statistics: the plan's cap on tracked players and one row per player
 * ({name, kills, deaths, ...}). Absent on plans without statistics.
 */
@Serializable
data class ServerMeta(
    @SerialName("st_p") val stP: Int? = null,
    @SerialName("data_players") val dataPlayers: List<JsonObject>? = null,
)
