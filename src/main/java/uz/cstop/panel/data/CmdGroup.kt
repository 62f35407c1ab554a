package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/** A group of quick console commands, drawn in its own colour (hex, may be empty). */
@Serializable
data class CmdGroup(
    val color: String = "",
    val commands: List<QuickCmd> = emptyList(),
)
