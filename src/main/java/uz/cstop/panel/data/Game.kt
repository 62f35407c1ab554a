/*
 * Serializable slug-and-plan pair; fields absent from the input decode to their defaults.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Game(
    val slug: String = "",
    val plan: String = ""
)
