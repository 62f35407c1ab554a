/*
 * Serializable id-and-path pair; absent fields decode to zero and an empty path.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class AiUndo(val id: Long = 0, val path: String = "")
