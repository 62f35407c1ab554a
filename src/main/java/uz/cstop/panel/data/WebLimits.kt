/*
 * Limits for disk, dom, db and mail, each a list of Ints that defaults to [1, 1] when its key is
 * absent.
 */
package uz.cstop.panel.data

import kotlinx.serialization.Serializable

@Serializable
data class WebLimits(
  val disk: List<Int> = listOf(1, 1),
  val dom: List<Int> = listOf(1, 1),
  val db: List<Int> = listOf(1, 1),
  val mail: List<Int> = listOf(1, 1),
)
