/*
 * Describes one purchase record for kotlinx.serialization; every field has a default, so a missing
 * field decodes to it.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class Purchase(
    val id: Long = 0,
    val product: String = "",
    val title: String = "",
    val game: String = "",
    val price: Double = 0.0,
    val currency: String = "UZS",
    val status: String = "",
    val key: String = "",
    @SerialName("bought_at") val boughtAt: Long = 0
) {
    /**
     * Prints only id and product, leaving key and the other fields out.
     */
    override fun toString(): String = "Purchase(id=$id, product=$product)"
}
