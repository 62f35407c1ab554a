/*
 * Decodes one JSON page of money moves, with paging counts and a check for further pages.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class MovePage(
    val total: Int = 0,
    val page: Int = 1,
    @SerialName("per_page") val perPage: Int = 20,
    val items: List<MoneyMove> = emptyList(),
) {
    /**
     * Page 2 of 20 with total 45 gives 40 < 45, so this is true.
     */
    val hasMore: Boolean get() = page * perPage < total
}
