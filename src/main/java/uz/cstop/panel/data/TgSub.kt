/*
 * Holds one chat subscription record for kotlinx.serialization, mapping snake_case keys to
 * properties and nesting a TgServer value.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so absent keys decode to zero, empty or false; the three alert
 * flags use the FlexBool serializer instead of the standard Boolean one.
 */
@Serializable
data class TgSub(
    val id: Long = 0,
    @SerialName("chat_id") val chatId: Long = 0,
    @SerialName("chat_title") val chatTitle: String = "",
    @SerialName("chat_type") val chatType: String = "",
    val server: TgServer = TgServer(),
    val foreign: Boolean = false,
    @SerialName("alerts_offline") @Serializable(FlexBool::class) val alertsOffline: Boolean = false,
    @SerialName("alerts_online") @Serializable(FlexBool::class) val alertsOnline: Boolean = false,
    @SerialName("alerts_live") @Serializable(FlexBool::class) val alertsLive: Boolean = false,
    @SerialName("digest_time") val digestTime: String = "",
    @SerialName("autopost_min") val autopostMin: Int = 0,
)
