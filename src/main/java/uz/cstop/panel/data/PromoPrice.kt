/*
 * Serializable price entry for a day count with base price, discount and currency, read from the
 * snake_case keys price_id and base_price.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PromoPrice(
    @SerialName("price_id") val priceId: Long = 0,
    val days: Int = 0,
    val price: Double = 0.0,
    @SerialName("base_price") val basePrice: Double = 0.0,
    val discount: Double = 0.0,
    val currency: String = "UZS",
)
