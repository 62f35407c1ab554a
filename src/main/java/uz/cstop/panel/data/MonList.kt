/*
 * Serializable listing that pairs a total count with game and server lists, all defaulting to
 * empty.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class MonList(
    val total: Int = 0,
    val games: List<MonGame> = emptyList(),
    val servers: List<MonServer> = emptyList(),
)
