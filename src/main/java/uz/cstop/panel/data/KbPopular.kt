/*
 * Serializable record whose defaults let absent fields decode as empty strings or zero.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class KbPopular(
    val slug: String = "",
    val category: String = "",
    val views: Int = 0,
    val title: String = "",
)
