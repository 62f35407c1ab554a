/*
 * Serializable game record whose fields all have defaults, so absent keys decode as zero or empty.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class ProbeGame(
    val id: Long = 0,
    val slug: String = "",
    val name: String = "",
    val confidence: String = "",
)
