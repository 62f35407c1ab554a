/*
 * Serializable probe result that decodes to offline, with no server or game details, when those
 * fields are absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class Probe(
    val online: Boolean = false,
    val server: ProbeServer? = null,
    val game: ProbeGame? = null,
)
