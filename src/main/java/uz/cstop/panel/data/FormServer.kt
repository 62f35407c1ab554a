package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** One of the user's servers that a project can list (ProjectDraft.serverIds). */
@Serializable
data class FormServer(
    val id: Long = 0,
    val name: String = "",
)
