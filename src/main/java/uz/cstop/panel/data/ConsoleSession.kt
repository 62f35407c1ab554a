/*
 * Holds a console session decoded from JSON; missing keys default to an empty url, false or zero.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class ConsoleSession(val url: String = "", val write: Boolean = false, val expires: Long = 0)
