package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Полный набор опций формы добавления / редактирования проекта. */
@Serializable
data class ProjectForm(
    val games: List<MonGame> = emptyList(),
    val servers: List<FormServer> = emptyList(),
    @SerialName("link_types") val linkTypes: List<LinkType> = emptyList(),
)
