/*
 * Holds billing state decoded with kotlinx.serialization, where each snake_case JSON key maps to a
 * camelCase property and every field has a default.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When a key is absent, kind becomes "paid", amounts and discountPct become zero, and the nullable
 * dates and day counts stay null.
 */
@Serializable
data class BillingInfo(
    val kind: String = "paid",
    @SerialName("paid_until") val paidUntil: Long? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("grace_until") val graceUntil: Long? = null,
    @SerialName("erase_at") val eraseAt: Long? = null,
    @SerialName("archive_days") val archiveDays: Int? = null,
    @SerialName("price_month") val priceMonth: Double = 0.0,
    @SerialName("full_month") val fullMonth: Double = 0.0,
    @SerialName("discount_pct") val discountPct: Int = 0,
    @SerialName("discount_until") val discountUntil: Long? = null,
    @SerialName("discount_drops_on_change") val discountDropsOnChange: Boolean = false,
    val balance: Double = 0.0,
    val credit: Credit = Credit(),
)
