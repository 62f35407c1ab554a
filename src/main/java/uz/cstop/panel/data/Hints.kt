package uz.cstop.panel.data

/** Plain-language help: hint rules and command groups. */
data class Hints(
    val rules: List<HintRule> = emptyList(),
    val commands: List<CmdGroup> = emptyList()
)
