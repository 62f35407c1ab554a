/*
 * Serializable text with a success flag; absent fields decode to empty text and true.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class AiStep(val text: String = "", val ok: Boolean = true)
