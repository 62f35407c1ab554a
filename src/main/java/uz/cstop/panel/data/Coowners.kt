/*
 * Holds coowners alongside the selectable permission catalog, default permissions and a limit;
 * missing fields decode as empty lists and five.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Coowners(
    val coowners: List<Coowner> = emptyList(),
    /** Tanlash mumkin bo'lgan ruxsatlar katalogi. */
    val perms: List<String> = emptyList(),
    val defaults: List<String> = emptyList(),
    val max: Int = 5,
)
