package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Banner and LiveTile composables, which draw an icon banner and a stat tile or its loading skeleton.
@Composable
fun Banner(text: String, color: Color, icon: ImageVector = Icons.Default.Info, actionLabel: String? = null, onAction: (() -> Unit)? = null) {
    // The background is the same color at 14% alpha, so the icon and text stay at full strength
    // against it.
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().background(color.copy(alpha = 0.14f), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside the icon carries the message.
        Icon(icon, null, tint = color, modifier = Modifier.size(18.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text(text, Modifier.weight(1f), color = color, fontSize = 14.sp)
        if (actionLabel != null && onAction != null)
            TextButton(onClick = onAction) { Text(actionLabel, color = color, fontWeight = FontWeight.SemiBold) }
    }
}

@Composable
fun LiveTile(
    title: String, value: String, sub: String?, fraction: Float?, series: List<Pair<Long, Double>>,
    color: Color, modifier: Modifier, max: Double? = null, loading: Boolean = false,
) {
    if (loading) {
        Skeleton {
            // The placeholder takes the caller's modifier, so it fills the same slot as the loaded
            // tile.
            Column(modifier.fillMaxHeight().clip(Ds.rCard).background(P.card).border(1.dp, P.line, Ds.rCard).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Label(title)
                SkLine(widthFraction = 0.7f, height = 18.dp)          // big number
                Sk(Modifier.fillMaxWidth().height(32.dp))             // sparkline
            }
        }
        // Returning here keeps the meter and sparkline from drawing over the skeleton; value,
        // fraction and series are ignored while loading.
        return
    }
    // The accent color is shown as ink for the value text
    val valColor = if (color == P.acc) P.ink else color
    StatTile(title, value, modifier, sub ?: "", valColor) {
        // A null fraction drops the meter entirely rather than drawing an empty one.
        if (fraction != null) Meter(fraction, color)
        // max is passed as the sparkline maximum; when null, no fixed ceiling is given.
        Sparkline(series, color, yMax = max)
    }
}
