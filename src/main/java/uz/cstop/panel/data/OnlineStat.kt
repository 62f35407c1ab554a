/*
 * Serializable online-count summary with a peak, an average and points.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Defaults fill any field missing from decoded input with zero or empty.
 */
@Serializable
data class OnlineStat(
    val peak: Int = 0,
    val avg: Double = 0.0,
    val points: List<OnlinePoint> = emptyList(),
)
