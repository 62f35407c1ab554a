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
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Banner and LiveTile composables, which draw an icon banner and a stat tile or its loading skeleton.
@Composable
private fun Banner(vector: ImageVector, text: String, color: Color) {
    // The background is the same color at 14% alpha, so the icon and text stay at full strength
    // against it.
    androidx.compose.foundation.layout.Row(
        Modifier.fillMaxWidth().background(color.copy(alpha = 0.14f), RoundedCornerShape(14.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the text beside the icon carries the message.
        Icon(vector, null, tint = color, modifier = Modifier.size(18.dp))
        androidx.compose.foundation.layout.Spacer(Modifier.width(8.dp))
        Text(text, color = color, fontSize = 14.sp)
    }
}

@Composable
private fun LiveTile(
    title: String, value: String, unit: String, fraction: Float?, samples: List<Pair<Long, Double>>,
    color: Color, modifier: Modifier, fixedScale: Double? = null, loading: Boolean = false,
) {
    if (loading) {
        Skeleton {
            // The placeholder takes the caller's modifier, so it fills the same slot as the loaded
            // tile.
            Column(modifier.fillMaxHeight().clip(Ds.RCard).background(P.card).border(1.dp, P.line, Ds.RCard).padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
                Label(title)
                SkLine(widthFraction = 0.7f, height = 18.dp)          // big number
                Sk(Modifier.fillMaxWidth().height(32.dp))             // sparkline
            }
        }
        // Returning here keeps the meter and sparkline from drawing over the skeleton; value,
        // fraction and samples are ignored while loading.
        return
    }
    // The accent color is shown as ink for the value text
    val valColor = if (color == P.acc) P.ink else color
    StatTile(title, value, modifier, unit, valColor) {
        // A null fraction drops the meter entirely rather than drawing an empty one.
        if (fraction != null) Meter(fraction, color)
        // fixedScale is passed as the sparkline maximum; when null, no fixed ceiling is given.
        Sparkline(samples, color, max = fixedScale)
    }
}
