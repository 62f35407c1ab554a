/*
 * Serializable home payload of categories, popular items and index; missing lists default to
 * empty.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class KbHome(
    val categories: List<KbCategory> = emptyList(),
    val popular: List<KbPopular> = emptyList(),
    val index: List<KbIndex> = emptyList()
)
