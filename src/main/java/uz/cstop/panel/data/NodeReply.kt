/*
 * Serializable reply with ok, out, enc and error; any field missing from the input decodes to its
 * default.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class NodeReply(
    val ok: Boolean = false,
    val out: String = "",
    val enc: String = "utf-8",
    val error: String = "",
)
