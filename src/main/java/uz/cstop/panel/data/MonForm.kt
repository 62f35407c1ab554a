package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Supporting taxonomy for the form: games, tag categories, link types.
 */
@Serializable
data class MonForm(
    val games: List<MonGame> = emptyList(),
    @SerialName("tag_categories") val tagCategories: List<TagCategory> = emptyList(),
    @SerialName("link_types") val linkTypes: List<LinkType> = emptyList(),
)
