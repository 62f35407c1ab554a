/*
 * Serializable game record whose defaults let missing JSON fields decode as zero or empty.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class MonGame(
    val id: Long = 0,
    val slug: String = "",
    val name: String = "",
    val count: Int = 0,
)
