/*
 * Serializable list of reviews plus a string-keyed integer map, both empty when absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Reviews(val reviews: List<Review> = emptyList(), val distribution: Map<String, Int> = emptyMap())
