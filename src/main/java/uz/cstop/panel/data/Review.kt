/*
 * Serializable review record that maps the snake_case JSON keys reply_at and created_at to
 * camelCase properties.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the input decode without error; replyAt stays
 * null when absent.
 */
@Serializable
data class Review(
    val id: Long = 0,
    val author: String = "",
    val rating: Int = 0,
    val text: String = "",
    val reply: String = "",
    @SerialName("reply_at") val replyAt: Long? = null,
    @SerialName("created_at") val createdAt: Long = 0
)
