/*
 * Serializable category record; every field has a default, so keys absent from input decode to
 * zero or empty values.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class KbCategory(
    val id: Long = 0L,
    val slug: String = "",
    val title: String = "",
    val icon: String = "",
    val cnt: Int = 0,
)
