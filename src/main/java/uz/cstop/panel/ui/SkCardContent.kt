/*
 * Builds a placeholder card body and wraps it in SkCard, giving callers a ready no-argument
 * lambda.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * The ColumnScope receiver lets this lambda go straight into SkCard's content parameter, stacking
 * two SkLine bars over a 60dp block.
 */
internal val skCardBodyContent: @Composable ColumnScope.() -> Unit = {
    SkLine(0.5f, 22.dp)
    SkLine(0.7f, 14.dp)
    Sk(Modifier.fillMaxWidth().height(60.dp))
}

/**
 * Only skCardBodyContent is passed, so SkCard's other parameters keep their defaults.
 */
internal val skCardContent: @Composable () -> Unit = {
    SkCard(content = skCardBodyContent)
}
