/*
 * Holds a serializable order form in which every field has a default, so decoding input that
 * leaves out keys still gives a complete object.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only mailboxQuotaMb is renamed, to the serialized key mailbox_quota_mb; the other properties are
 * serialized under their own names.
 */
@Serializable
data class WebOrderForm(
    val ready: Boolean = false,
    val currency: String = "UZS",
    val ns: List<String> = emptyList(),
    val limits: WebLimits = WebLimits(),
    val pick: WebPick = WebPick(),
    val price: WebPrice = WebPrice(),
    @SerialName("mailbox_quota_mb") val mailboxQuotaMb: Int = 0,
    val periods: List<WebPeriod> = emptyList(),
)
