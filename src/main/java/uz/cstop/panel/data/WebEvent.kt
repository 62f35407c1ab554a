/*
 * An event record for kotlinx.serialization; each field has a default, so keys missing from the
 * input decode to zero, empty or false.
 */
package uz.cstop.panel.data

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class WebEvent(
  val id: Long = 0,
  val type: String = "",
  val msg: String = "",
  @SerialName("by_admin") val byAdmin: Boolean = false,
  val at: Long = 0,
)
