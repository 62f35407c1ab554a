/*
 * Serializable point pairing a label with humans and bots counts; absent fields decode to their
 * defaults.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class OnlinePoint(
    val label: String = "",
    val humans: Int = 0,
    val bots: Int = 0,
)
