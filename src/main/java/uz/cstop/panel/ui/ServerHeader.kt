/*
 * Draws the header row of a server screen: a back button, a status dot with a player count while
 * running, the server name, and power buttons on the right. Which power buttons appear depends on
 * the server's "power" permission, its lock state, its status and vm.canDo. Any click reports
 * "restart", "stop" or "start" through onPower, and the caller must supply busyAction and
 * powerPending to show progress.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.cstop.panel.data.Server

/**
 * Matches "rust" case-insensitively in any of slug, image, software or name, so a server named "My
 * RUST box" returns true even if its game slug differs.
 */
private fun rustUpdateHasWipe(server: Server): Boolean =
    server.game.slug.contains("rust", ignoreCase = true) ||
        server.image.contains("rust", ignoreCase = true) ||
        server.software.contains("rust", ignoreCase = true) ||
        server.name.contains("rust", ignoreCase = true)

@Composable
fun Header(
    vm: ServerVM,
    server: Server,
    status: String,
    hang: Boolean,
    statusLabel: String,
    busyAction: String?,
    powerPending: Boolean,
    onBack: () -> Unit,
    onPower: (String) -> Unit,
) {
    val strings = LocalStrings.current
    // Power buttons need both the permission and an unlocked server; if either fails, no power
    // button is drawn at all.
    val canPower = server.can("power") && !server.locked
    // Shared by every button: any busy action or pending power request passes false to all of them
    // at once.
    val idle = busyAction == null && !powerPending
    Row(
        Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onBack) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, strings.back, tint = P.ink)
        }
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StateDot(statusLabel, status, hang, server.billing.unpaid)
                if (status == "running") {
                    // Unknown player counts show an em dash rather than 0; the maximum falls back
                    // from maxPlayers to slots to 0, so players 3, maxPlayers null and slots 10
                    // give "3/10".
                    val players = server.players?.toString() ?: "\u2014"
                    val maxPlayers = server.maxPlayers ?: server.slots ?: 0
                    Text("  \u00b7  $players/$maxPlayers", color = P.muted, fontSize = 11.sp)
                }
            }
            Text(
                server.name,
                color = P.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // While a power action is pending, show a progress label instead of the power buttons.
        if (powerPending && busyAction == null) {
            // Only reached when a request is pending but no specific action is marked busy; once
            // busyAction is set, the buttons return and the matching one gets true in its last
            // flag.
            Text(LocalScr.current.running, color = P.acc, fontSize = 12.sp)
        } else {
            // Restart is offered only while running and is also held back when the server needs
            // renewal.
            if (canPower && status == "running" && vm.canDo("restart")) {
                HeaderIcon(
                    Icons.Default.RestartAlt,
                    strings.restart,
                    P.card2,
                    P.ink,
                    idle && !server.needsRenew,
                    busyAction == "restart",
                    { onPower("restart") },
                )
                Spacer(Modifier.width(6.dp))
            }
            // While running, stop uses the alarming colours; it ignores needsRenew, so a server
            // can always be stopped.
            if (canPower && status == "running" && vm.canDo("stop")) {
                HeaderIcon(
                    Icons.Default.Stop,
                    strings.stop,
                    P.bad,
                    Color.White,
                    idle,
                    busyAction == "stop",
                    { onPower("stop") },
                )
            } else if (canPower && vm.canDo("start")) {
                // Reached when not running, or when running but stop is not allowed; in that
                // second case this inner check fails, so only start appears.
                if (vm.canDo("stop")) {
                    HeaderIcon(
                        Icons.Default.Stop,
                        strings.stop,
                        P.card2,
                        P.ink,
                        idle,
                        busyAction == "stop",
                        { onPower("stop") },
                    )
                    Spacer(Modifier.width(6.dp))
                }
                // Like restart, start is held back when the server needs renewal.
                HeaderIcon(
                    Icons.Default.PlayArrow,
                    strings.start,
                    P.acc,
                    Color.White,
                    idle && !server.needsRenew,
                    busyAction == "start",
                    { onPower("start") },
                )
            }
        }
    }
}
