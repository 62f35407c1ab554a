/*
 * Renders one console line as monospace text. Log lines are matched against the hint rules, and
 * the first matching rule sets the colour level. A matched rule with a title also makes the row
 * clickable, which publishes that rule to the shared openRule state.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.cstop.panel.data.ConsoleSocket
import uz.cstop.panel.data.HintRule

internal class ConsoleLineItem(
    private val items: List<ConsoleSocket.Line>,
    private val rules: List<Pair<Regex, HintRule>>,
    private val openRule: MutableState<HintRule?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val line = items[index]
        // Only LOG lines are checked against rules, and rule order matters: the first regex found
        // anywhere in the text wins.
        val rule = if (line.kind == ConsoleSocket.Kind.LOG) {
            rules.firstOrNull { it.first.containsMatchIn(line.text) }?.second
        } else null

        // Own, reply and system lines take fixed colours; other kinds use the rule's level first,
        // then text patterns.
        val color = when (line.kind) {
            ConsoleSocket.Kind.MINE -> brand
            ConsoleSocket.Kind.REPLY -> ConsolePaint.Reply
            ConsoleSocket.Kind.SYSTEM -> ConsolePaint.Dim
            else -> ConsolePaint.color(line.text, rule?.level)
        }
        // The row is clickable only when the rule's title is not blank.
        Text(
            ConsolePaint.styled(line.text, color),
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 1.dp)
                .then(if (rule != null && rule.title.isNotBlank())
                    Modifier.clickable(onClick = OpenRuleClick(rule, openRule)) else Modifier),
            fontSize = 12.sp,
            fontFamily = FontFamily.Monospace,
            lineHeight = 15.sp,
        )
    }
}
