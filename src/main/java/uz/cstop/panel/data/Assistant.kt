package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull

/**
 * AI-yordamchi holati.
 */
@Serializable
data class Assistant(
    val quota: AiQuota = AiQuota(),
    val wallet: JsonElement = JsonNull,
    @SerialName("min_topup") val minTopup: Double = 0.0,
    val chats: List<AiChat> = emptyList(),
    val chat: Long? = null,
    val history: List<AiMessage> = emptyList(),
)
