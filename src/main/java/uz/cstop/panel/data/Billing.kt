package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// To'lov holati
@Serializable
data class Billing(
    @SerialName("paid_until") val paidUntil: Long? = null,
    @SerialName("days_left") val daysLeft: Int? = null,
    @SerialName("grace_until") val graceUntil: Long? = null,
    @SerialName("billing_off") val billingOff: Boolean = false,
    val unpaid: Boolean = false,
)
