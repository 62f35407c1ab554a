/*
 * Holds order catalog data for kotlinx.serialization: availability, games, locations, periods,
 * discount and balance.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

/**
 * Missing fields decode to defaults: unavailable, empty lists, periods of just 1, zero balance.
 */
@Serializable
data class OrderCatalog(
    val available: Boolean = false,
    val why: String = "",
    val games: List<OrderGame> = emptyList(),
    val locations: List<Location> = emptyList(),
    val periods: List<Int> = listOf(1),
    val discount: Discount = Discount(),
    val balance: Double = 0.0,
)
