/*
 * Describes one server's monitoring card for kotlinx.serialization, and every property has a
 * default, so a JSON object missing any key still decodes.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MonCard(
    val id: Long = 0,
    val name: String = "",
    val address: String = "",
    val game: MonGame = MonGame(),
    val online: Boolean = false,
    val map: String = "",
    val players: Int = 0,
    @SerialName("max_players") val maxPlayers: Int = 0,
    val country: String = "",
    val tasix: Boolean = false,
    val banned: Boolean = false,
    @SerialName("ban_reason") val banReason: String = "",
    val vip: Boolean = false,
    @SerialName("vip_color") val vipColor: String = "",
    @SerialName("primary_tag") val primaryTag: String = "",
    @SerialName("extra_tags") val extraTags: List<String> = emptyList(),
    val links: Map<String, String> = emptyMap(),
    val live: MonLive? = null
)
