/*
 * Serializable location record; omitted keys fall back to zero or empty defaults.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Location(
    val id: Long = 0,
    val slug: String = "",
    val name: String = "",
    val country: String = "",
)
