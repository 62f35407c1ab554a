/*
 * Serializable record holding a readiness flag, a currency code and two lists.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding tolerates absent keys.
 */
@Serializable
data class WebList(
    val ready: Boolean = false,
    val currency: String = "UZS",
    val ns: List<String> = emptyList(),
    val subs: List<WebSite> = emptyList(),
)
