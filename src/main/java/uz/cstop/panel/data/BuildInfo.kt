/*
 * Build metadata decoded by kotlinx.serialization, where any missing key defaults to an empty
 * string.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class BuildInfo(
    val slug: String = "",
    val version: String = "",
    val title: String = ""
)
