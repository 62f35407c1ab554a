package uz.cstop.panel.ui

/** One build preset the user can pick: a core plus its addons. */
data class BuildChoice(
    val title: String,
    val hint: String,
    val desc: String,
    val core: Long,
    val addons: List<Long>,
    val clean: Boolean,
    val recommended: Boolean,
)
