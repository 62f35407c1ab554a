/*
 * Serializable result whose id, created flag and message default when absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class ProjResult(val id: Long? = null, val created: Boolean = false, val message: String = "")
