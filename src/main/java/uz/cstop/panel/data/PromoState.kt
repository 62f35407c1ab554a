/*
 * Serializable promo state; every field has a default, so missing keys decode as inactive with no
 * end and zero counts.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class PromoState(
    val active: Boolean = false,
    val end: String? = null,
    val position: Int = 0,
    val rounds: Int = 0,
)
