/*
 * Decoded promo snapshot in which every field has a default, so input that lacks any key still
 * deserializes to empty maps, a default boost and a zero balance.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class MonPromo(
    val state: Map<String, PromoState> = emptyMap(),
    val tiers: Map<String, PromoTier>  = emptyMap(),
    val boost: BoostInfo = BoostInfo(),
    val balance: Double  = 0.0,
)
