/*
 * Serializable promo record whose fields all have defaults, so missing keys still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Promo(
    val label: String = "",
    val color: String = "",
    val days: Int? = null,
    val position: Int = 0,
)
