/*
 * Holds one product record for kotlinx.serialization; each property has a default, so absent keys
 * decode to it, and inStock reads the "in_stock" key.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Product(
    val id: Long = 0,
    val slug: String = "",
    val title: String = "",
    val subtitle: String = "",
    val description: String = "",
    val price: Double = 0.0,
    val currency: String = "UZS",
    val game: String = "",
    @SerialName("in_stock")
    val inStock: Boolean = false
)
