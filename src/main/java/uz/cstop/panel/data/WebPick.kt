/*
 * Holds four serializable integer counts, each defaulting to one when missing from decoded input.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class WebPick(
    val disk: Int = 1,
    val dom: Int = 1,
    val db: Int = 1,
    val mail: Int = 1,
)
