/*
 * Serializable plan entry holding a title and a detail text.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Empty-string defaults let decoding succeed when either field is absent.
 */
@Serializable
data class AiPlanItem(
    val title: String = "",
    val detail: String = "",
)
