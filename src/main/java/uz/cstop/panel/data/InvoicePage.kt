/*
 * One decoded page of invoices plus its paging counts.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class InvoicePage(
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    val items: List<Invoice> = emptyList(),
) {
    /**
     * For example, page 2 with perPage 20 and total 45 gives 40 < 45, so more items remain.
     */
    val hasMore: Boolean get() = page * perPage < total
}
