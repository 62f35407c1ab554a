package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** A news post; JSON keys are snake_case. */
@Serializable
data class News(
    val id: Long = 0,
    val title: String = "",
    val body: String = "",
    val pinned: Boolean = false,
    @SerialName("image_url") val imageUrl: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
)
