/*
 * Serializable country code and name; either field missing from the input decodes as an empty
 * string.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Country(
    val code: String = "",
    val name: String = ""
)
