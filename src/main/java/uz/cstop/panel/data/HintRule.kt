/*
 * Describes one serializable hint rule; missing fields decode to their defaults, level to calm.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class HintRule(
    val re: String = "",
    val level: String = "calm",
    val title: String = "",
    val what: String = "",
    val fix: String = ""
)
