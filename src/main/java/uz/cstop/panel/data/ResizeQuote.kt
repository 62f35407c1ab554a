/*
 * Serializable resize quote; every field has a default, so absent JSON keys still decode.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class ResizeQuote(
    val next: WebPick = WebPick(),
    val monthly: Double = 0.0,
    val was: Double = 0.0,
    val days: Int = 0,
    val charge: Double = 0.0,
    val down: Boolean = false,
)
