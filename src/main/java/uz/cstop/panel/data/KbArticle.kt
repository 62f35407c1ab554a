/*
 * Serializable article record with its HTML body; the category field is read and written under the
 * key category_id.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults make every key optional when decoding.
 */
@Serializable
data class KbArticle(
    val id: Long = 0,
    val slug: String = "",
    val title: String = "",
    @SerialName("category_id") val categoryId: Long = 0,
    val html: String = "",
)
