/*
 * Serializable chat record whose id maps to the JSON key chat_id and which nests a TgSettings.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys take defaults: id 0, empty strings, lang ru and a fresh TgSettings().
 */
@Serializable
data class TgChat(
    @SerialName("chat_id") val chatId: Long = 0,
    val type: String = "",
    val title: String = "",
    val username: String = "",
    val lang: String = "ru",
    val settings: TgSettings = TgSettings(),
)
