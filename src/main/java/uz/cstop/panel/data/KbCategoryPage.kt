/*
 * Pairs one category with a list of article rows; defaults let either key be missing when decoded.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class KbCategoryPage(
    val category: KbCategory = KbCategory(),
    val articles: List<KbArticleRow> = emptyList(),
)
