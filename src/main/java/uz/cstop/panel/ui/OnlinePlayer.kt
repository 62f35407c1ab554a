/*
 * One player entry with optional text score and minutes and a bot flag.
 */
package uz.cstop.panel.ui

data class OnlinePlayer(
    val name: String,
    val score: String?,
    val minutes: String?,
    val bot: Boolean,
)
