/*
 * Models one invoice for kotlinx.serialization; every field has a default, and both timestamps map
 * to snake_case keys.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Invoice(
    val id: Long = 0,
    val amount: Double = 0.0,
    val currency: String = "UZS",
    val system: String = "",
    val paid: Boolean = false,
    val state: String = "",
    val description: String = "",
    @SerialName("created_at") val createdAt: Long = 0,
    @SerialName("paid_at") val paidAt: Long? = null,
    val items: List<InvoiceItem> = emptyList()
) {
    /**
     * An empty state falls back to the paid flag, giving "paid" or "pending"; a non-empty state is
     * returned unchanged.
     */
    val st: String get() = state.ifEmpty { if (paid) "paid" else "pending" }
}
