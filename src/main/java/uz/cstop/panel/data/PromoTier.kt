/*
 * Holds a decoded promo-tier answer: whether it is allowed, reason texts, terminated entries,
 * extension and slot flags, and its price list.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let a payload that omits keys still decode, reading as not allowed with no reasons and
 * empty lists.
 */
@Serializable
data class PromoTier(
    val allowed: Boolean = false,
    val reason: String? = null,
    @SerialName("reason_term") val reasonTerm: String? = null,
    val terminates: List<String> = emptyList(),
    @SerialName("is_extension") val isExtension: Boolean = false,
    @SerialName("needs_slot") val needsSlot: Boolean = false,
    val prices: List<PromoPrice> = emptyList(),
)
