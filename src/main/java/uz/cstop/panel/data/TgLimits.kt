package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// JSON kalitlari snake_case (max_groups, max_servers), shuning uchun @SerialName kerak.
@Serializable
data class TgLimits(
    val unlimited: Boolean = false,
    val groups: Int = 0,
    val servers: Int = 0,
    @SerialName("max_groups") val maxGroups: Int = 0,
    @SerialName("max_servers") val maxServers: Int = 0,
)
