/*
 * Models a serializable quote: a WebPick, a month count defaulting to 1, and amounts defaulting to
 * 0.0, with snake_case keys mapped to camelCase properties.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebQuote(
    val pick: WebPick = WebPick(),
    val months: Int = 1,
    val month: Double = 0.0,
    @SerialName("month_full") val monthFull: Double = 0.0,
    @SerialName("discount_pct") val discountPct: Double = 0.0,
    val total: Double = 0.0,
)
