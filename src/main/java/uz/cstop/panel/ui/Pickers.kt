/*
 * Two Compose pickers. Choice draws a selectable row: a ring with a dot when selected, an optional
 * flag, the title with an optional tag, and an optional detail line. Stepper puts a Slider in a
 * card, turns its float position into an int snapped to the step, and reports only values that
 * changed. Neither keeps state of its own, so the caller holds the selection or number and passes
 * it back in after each callback.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

// The pickers that the order screens share: a radio row and a slider over a range.

@Composable
fun Choice(
    title: String,
    detail: String?,
    badge: String?,
    selected: Boolean,
    mono: Boolean,
    flag: String? = null,
    onClick: () -> Unit
) {
    // Selection shows only through the fill colour and the border (1.5 dp accent against 1 dp
    // line), so the caller must flip selected itself after onClick.
    Row(
        Modifier.fillMaxWidth()
            .clip(Ds.rControl)
            .background(if (selected) P.accSoft else P.card)
            .border(if (selected) 1.5.dp else 1.dp,
                if (selected) P.acc else P.line, Ds.rControl)
            .clickable(onClick = onClick)
            .padding(horizontal = Ds.s4, vertical = Ds.s3),
        verticalAlignment = Alignment.Top
    ) {
        Box(
            Modifier.padding(top = 1.dp).size(20.dp).border(2.dp,
                if (selected) P.acc else P.muted, CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // A 10 dp dot inside the 20 dp ring gives the filled radio mark; an unselected row
            // keeps only the muted ring.
            if (selected) Box(Modifier.size(10.dp).background(P.acc, CircleShape))
        }
        Spacer(Modifier.width(Ds.s3))
        // Only "uz" and "ru" draw a flag. Any other value, null included, leaves out both the flag
        // and its spacer.
        if (flag == "uz" || flag == "ru") {
            Flag(flag)
            Spacer(Modifier.width(Ds.s2))
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) gives the title the remaining width, which keeps the badge at the
                // right edge.
                Text(title, Modifier.weight(1f), color = P.ink, style = Ds.bodyStrong)
                if (badge != null) Tag(badge)
            }
            // A null or blank detail adds no second line; mono only switches that line to a
            // monospace font.
            if (!detail.isNullOrBlank())
                Text(detail, color = P.muted,
                    fontFamily = if (mono) FontFamily.Monospace else FontFamily.Default,
                    style = Ds.caption)
        }
    }
}

/**
 * The text in value is shown as given and is not derived from current, so the caller must keep the
 * two in step.
 */
@Composable
fun Stepper(label: String, value: String, current: Int, min: Int, max: Int, step: Int, onChange: (Int) -> Unit) {
    CsCard {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { Label(label) }
            Text(value, color = P.ink, style = Ds.title.copy(fontWeight = FontWeight.Bold))
        }
        // Worked case for min 8, max 32, step 4. Raw 13.7 gives (5.7 / 4) = 1.425, which rounds to
        // 1, so the result is 1 * 4 + 8 = 12. steps is (24 / 4) - 1 = 5 inner ticks. When max
        // equals min, the range is widened to min..min+1 so the slider still has a non-empty
        // track.
        Slider(
            current.toFloat(),
            { v ->
                // snap to the nearest step inside [min, max]
                val snapped = (((v - min) / step).roundToInt() * step + min).coerceIn(min, max)
                // Drag frames that land on the same step skip the callback, so onChange fires once
                // per new step.
                if (snapped != current) onChange(snapped)
            },
            valueRange = min.toFloat()..max.toFloat().coerceAtLeast(1f + min),
            steps = ((max - min) / step.coerceAtLeast(1) - 1).coerceAtLeast(0),
            colors = SliderDefaults.colors(thumbColor = P.acc, activeTrackColor = P.acc,
                inactiveTrackColor = P.line)
        )
        Row {
            // The min and max numbers sit under the two ends of the track.
            Text("$min", Modifier.weight(1f), color = P.muted, fontSize = 11.sp)
            Text("$max", color = P.muted, fontSize = 11.sp)
        }
    }
}
