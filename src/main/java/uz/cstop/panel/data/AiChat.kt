package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** An AI conversation. */
@Serializable
data class AiChat(
    val id: Long = 0,
    val title: String = "",
    val tasks: Int = 0,
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("updated_at") val updatedAt: Long = 0,
)
