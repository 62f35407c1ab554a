/*
 * Holds a project's edited text fields, chosen game and server ids, attributes, links and optional
 * logo and banner uploads together in one value.
 */
package uz.cstop.panel.data

/**
 * Unlike ProjectAttr it is not serializable; logo and banner default to null and both remove flags
 * to false.
 */
data class ProjectDraft(
    val title: String,
    val url: String,
    val country: String,
    val descriptionRu: String,
    val descriptionUz: String,
    val gameIds: List<Long>,
    val serverIds: List<Long>,
    val attributes: List<ProjectAttr>,
    val links: Map<String, String>,
    val logo: ImageUpload? = null,
    val banner: ImageUpload? = null,
    val removeLogo: Boolean = false,
    val removeBanner: Boolean = false,
)
