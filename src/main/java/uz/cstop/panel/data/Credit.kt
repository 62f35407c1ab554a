/*
 * Serializable credit record; missing fields decode as false flags, an empty why, and null days
 * and until.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Credit(
    val offer: Boolean = false,
    val can: Boolean = false,
    val why: String = "",
    val days: Int? = null,
    val until: Long? = null,
    val active: Boolean = false
)
