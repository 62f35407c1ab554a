/*
 * Loading placeholders for the panel's screens: each public Composable lays out fixed placeholder
 * shapes that roughly follow one screen's final layout. Most screens go through the private Col,
 * which puts a full-size, padded Column with 12.dp spacing inside Skeleton. SkServer,
 * SkConsoleLines and SkSheetList build their own Box and Column inside Skeleton to get different
 * padding or scrolling. SkOverviewBody emits its pieces straight into whatever layout calls it.
 * Widths are computed from repeat indices, so rows differ without any state or data.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared skeleton column: full-size, padded, evenly spaced placeholders
@Composable
private fun Col(content: @Composable () -> Unit) = Skeleton {
    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

@Composable
fun SkHome() = Col {
    SkHeroBox()
    SkSection("Google Play")
    SkLine(0.45f)
    SkCard { repeat(2) { SkLine(if (it == 0) 0.85f else 0.6f) } }
    SkSection("Рекомендуем")
    // The widths shrink by 0.15 per row, giving 0.8, 0.65 and 0.5.
    SkCard { repeat(3) { SkLine(0.8f - it * 0.15f) } }
    SkCard { repeat(3) { SkLine(0.75f - it * 0.1f) } }
}

@Composable
fun SkServers() = Col {
    // "Сервера" title
    SkLine(0.4f, 20.dp)
    // Each of the 20 rows gets its own Skeleton wrapper inside the one that Col already supplies.
    repeat(20) {
        Skeleton { Sk(Modifier.fillMaxWidth(0.5f).height(14.dp)) }
    }
}

@Composable
fun SkServer() = Skeleton {
    Box(Modifier.fillMaxSize().padding(16.dp)) {
        // verticalScroll lets the stacked boxes, which are more than 220.dp tall in total, scroll
        // on short screens instead of being clipped.
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // sub chips
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) { repeat(3) { SkBox(70.dp, 28.dp, 999.dp) } }
            // identity card
            SkBox(fraction = 1f, height = 220.dp, radius = 22.dp)
            // 👤 ~ == row
            SkBox(fraction = 1f, height = 48.dp, radius = 999.dp)
            // 💎 servers
            SkLine(0.3f, 12.dp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) { repeat(3) { SkBox(fraction = 1f, height = 110.dp, radius = 16.dp) } }
        }
    }
}

// Server > Overview body (outside the Skeleton toggle)
@Composable
fun SkOverviewBody() {
    // The four lines widen from 0.3 through 0.45 and 0.6 to 0.75.
    SkCard { repeat(4) { SkLine(0.3f + it * 0.15f) } }
    SkTiles(2)
    SkTiles(2)
    SkGroup(2)
    SkChart(110.dp)
}

@Composable
fun SkFirewall() = Col {
    SkLine(0.35f, 12.dp)        // tabs
    // Each of the 8 cards has two lines, at widths 0.9 and 0.8.
    repeat(8) { SkCard { repeat(2) { SkLine(0.9f - it * 0.1f, 12.dp) } } }
}

@Composable
fun SkCharts() = Col {
    repeat(6) { SkChart(165.dp) }
}

@Composable
fun SkEvents() = Col {
    SkLine(0.35f, 12.dp)
    repeat(12) { SkCard { repeat(2) { SkLine(0.9f - it * 0.15f, 11.dp) } } }
}

@Composable
fun SkFiles() = Col {
    repeat(14) {
        SkCard {
            Row {
                // weight(1f) makes the text column take all the space the trailing SkLine leaves,
                // which pushes that line to the right edge.
                Column(Modifier.weight(1f)) {
                    // it % 4 repeats the widths 0.7, 0.6, 0.5 and 0.4 across the 14 rows.
                    SkLine(0.7f - (it % 4) * 0.1f, 12.dp); SkLine(0.35f, 10.dp)
                }
                SkLine(0.5f)
            }
        }
    }
}

@Composable
fun SkConfig() = Col {
    repeat(14) {
        SkCard {
            // Title widths repeat every three cards: 0.4, 0.35 and 0.3.
            SkLine(0.4f - (it % 3) * 0.05f, 14.dp)
            SkLine(0.85f)
            SkLine(0.55f)
        }
    }
}

@Composable
fun SkConsoleLines() = Skeleton {
    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize().padding(10.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // it % 5 gives the widths 0.3, 0.43, 0.56, 0.69 and 0.82, and then the pattern starts
            // again.
            repeat(14) { SkLine((0.3f + (it % 5) * 0.13f).coerceAtMost(0.95f), 11.dp) }
        }
    }
}

@Composable
fun SkChat() = Col {
    SkLine(0.4f, 20.dp)
    repeat(6) {
        SkCard {
            SkLine(0.5f, 11.dp)
            repeat(2) { SkLine(0.9f - it * 0.2f, 11.dp) }
        }
    }
    // This 48.dp rectangle at the end takes the place of the chat input area below the message
    // cards.
    SkRect(fraction = 1f, height = 48.dp, radius = 16.dp)
}

@Composable
fun SkDevices() = Col {
    SkLine(0.4f, 20.dp)
    SkLine(0.85f, 20.dp)
    repeat(4) {
        SkCard {
            Row {
                Column(Modifier.weight(1f)) {
                    // Both lines narrow by 0.1 per row over three rows: 0.5/0.7, then 0.4/0.6,
                    // then 0.3/0.5.
                    SkLine(0.5f - (it % 3) * 0.1f); SkLine(0.7f - (it % 3) * 0.1f)
                }
                SkBox(70.dp, 28.dp, radius = 10.dp)
            }
        }
    }
}

@Composable
fun SkOrder() = Col {
    SkBox(fraction = 1f, height = 260.dp, radius = 22.dp)
    SkBox(fraction = 1f, height = 80.dp, radius = 22.dp)
    SkRect(fraction = 1f, height = 160.dp, radius = 16.dp)
}

@Composable
fun SkSheetList() = Skeleton {
    Box(Modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) { repeat(4) { SkBox(fraction = 1f, height = 78.dp, radius = 18.dp) } }
    }
}
