/*
 * Serializable article summary carrying tags and a view count, with no body or category.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as empty strings or zero.
 */
@Serializable
data class KbArticleRow(
    val id: Long = 0,
    val slug: String = "",
    val title: String = "",
    val tags: String = "",
    val views: Int = 0,
)
