/*
 * Serializable tag category whose slug, name and color default to empty strings when absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class TagCategory(
    val slug: String = "",
    val name: String = "",
    val color: String = "",
)
