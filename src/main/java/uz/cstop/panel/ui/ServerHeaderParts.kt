/*
 * Provides small Compose pieces for a server header: a square tappable icon that dims when
 * disabled and shows a spinner while busy, a status label with a colored dot that pulses for
 * states outside a fixed final set, and an edit-style text label. Each holds no state of its own;
 * callers pass the status and flags, and the pieces derive colors, alpha and click enablement from
 * them.
 */
package uz.cstop.panel.ui

import android.annotation.SuppressLint
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Taps are ignored while busy even when enabled, so a running action cannot be triggered twice;
 * when disabled the background drops to 35% alpha and the icon tint to 50%.
 */
@SuppressLint("UnrememberedMutableInteractionSource")
@Composable
fun HeaderIcon(vector: ImageVector, contentDescription: String, bg: Color,
                       tint: Color, enabled: Boolean, busy: Boolean, onClick: () -> Unit) {
    Box(
        Modifier.size(48.dp).clip(RoundedCornerShape(14.dp))
            .background(if (enabled) bg else bg.copy(alpha = 0.35f))
            .then(if (bg == P.card2) Modifier.border(1.dp, P.line, RoundedCornerShape(14.dp)) else Modifier)
            .clickable(enabled = enabled && !busy, onClick = onClick),
        contentAlignment = Alignment.Center
    ) {
        // The spinner replaces the icon and uses the full tint, without the disabled dimming.
        if (busy) CircularProgressIndicator(Modifier.size(18.dp), color = tint, strokeWidth = 2.dp)
        else Icon(vector, contentDescription, tint = if (enabled) tint else tint.copy(alpha = 0.5f), modifier = Modifier.size(22.dp))
    }
}

@Composable
fun StateDot(text: String, status: String, hang: Boolean, unpaid: Boolean) {
    val color = stateColorOf(status, hang, unpaid)
    // Pulse only for transitional states that are not one of the known final ones
    val blink = !hang && status !in setOf("running", "stopped", "suspended", "error") && !unpaid
    // The infinite transition is created only in the blinking branch. For example, status
    // "starting" with hang and unpaid false pulses the dot from 0.3 to 1 alpha over 700 ms each
    // way.
    val alpha = if (!blink) 1f else {
        val t = rememberInfiniteTransition(label = "st")
        t.animateFloat(0.3f, 1f, infiniteRepeatable(tween(700), RepeatMode.Reverse), label = "a").value
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // Only the dot takes the pulsing alpha; the text stays fully opaque.
        Box(Modifier.size(8.dp).background(color.copy(alpha = alpha), CircleShape))
        Spacer(Modifier.width(7.dp))
        Text(
            text.uppercase(), color = color, fontSize = 11.sp,
            fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp, maxLines = 1
        )
    }
}

@Composable
private fun ActionLabel(text: String, color: Color, modifier: Modifier = Modifier) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        // The icon has no content description, so accessibility services read only the text; icon
        // and text both use 75% of color's alpha.
        Icon(Icons.Outlined.Edit, null, tint = color.copy(alpha = 0.75f), modifier = Modifier.size(12.dp))
        Spacer(Modifier.width(5.dp))
        Text(text, color = color.copy(alpha = 0.75f), fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}
