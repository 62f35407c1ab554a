package uz.cstop.panel.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** One series of a chart. [points] are (x, y) pairs. */
data class ChartSeries(
    val label: String,
    val color: Color,
    val points: List<Pair<Long, Double>>,
    val fill: Boolean = false,
    val fillAlpha: Float = 0.28f,
    val width: Dp = 2.5.dp,
)
