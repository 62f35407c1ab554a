/*
 * On click, writes its hint rule into the shared openRule state.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.data.HintRule

internal class OpenRuleClick(
    private val rule: HintRule,
    private val openRule: MutableState<HintRule?>,
) : () -> Unit {
    override fun invoke() {
        openRule.value = rule
    }
}
