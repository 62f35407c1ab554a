/*
 * One player entry; every field except nick and bot may be null.
 */
package uz.cstop.panel.data

data class FwWho(
    val num: Int?,
    val nick: String,
    val ip: String?,
    val time: String?,
    val ping: Int?,
    val loss: Int?,
    val bot: Boolean
)
