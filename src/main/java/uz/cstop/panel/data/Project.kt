/*
 * Holds one project record that kotlinx.serialization converts to and from JSON, with the
 * snake_case keys mapped to camelCase properties through SerialName.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so JSON that lacks any of these keys still decodes: status becomes
 * 1, numbers 0, strings empty, and lists and maps empty.
 */
@Serializable
data class Project(
    val id: Long = 0,
    val slug: String = "",
    val title: String = "",
    val url: String = "",
    val country: String = "",
    val status: Int = 1,
    @SerialName("logo_url") val logoUrl: String = "",
    @SerialName("banner_url") val bannerUrl: String = "",
    @SerialName("updated_at") val updatedAt: Long = 0,
    @SerialName("description_ru") val descriptionRu: String = "",
    @SerialName("description_uz") val descriptionUz: String = "",
    @SerialName("game_ids") val gameIds: List<Long> = emptyList(),
    @SerialName("server_ids") val serverIds: List<Long> = emptyList(),
    val attributes: List<ProjectAttr> = emptyList(),
    val links: Map<String, String> = emptyMap(),
    @SerialName("link_urls") val linkUrls: Map<String, String> = emptyMap(),
)
