package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Список проектов с лимитом и признаком, можно ли добавить ещё один. */
@Serializable
data class ProjectList(
    val limit: Int = 0,
    @SerialName("can_add") val canAdd: Boolean = false,
    val items: List<Project> = emptyList(),
)
