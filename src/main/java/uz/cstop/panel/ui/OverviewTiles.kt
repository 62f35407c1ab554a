package uz.cstop.panel.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import uz.cstop.panel.data.Live
import uz.cstop.panel.data.Server

/** copies the server address and sets the "copied" flag */
private fun copyAddress(clipboard: ClipboardManager, server: Server, copied: MutableState<Boolean>) {
    clipboard.setText(AnnotatedString(server.address))
    copied.value = true
}

/** IP-tile content: "IP", or a short "copied" badge once the address was copied */
@Composable private fun copiedIpTile(scr: Scr, copied: MutableState<Boolean>) {
    if (copied.value) Tag(scr.copiedShort, P.ok) else Tag("IP")
}

/** CPU + memory row of the Overview; the tiles show loading while no live sample is there */
@Composable private fun RowScope.cpuMemTiles(scr: Scr, live: Live?, crowded: Boolean, sparks: State<ServerVM.Spark>) {
    // Rounds to a whole percent, so 93.4 shows "93%" and, being above 90, turns the tile to the
    // warning colour. With no sample, the colour stays normal.
    LiveTile(scr.cpu, value = live?.let { "%.0f%%".format(it.cpuPct) } ?: "—", sub = scr.oneCore,
        fraction = null, series = sparks.value.cpu,
        color = if ((live?.cpuPct ?: 0.0) > 90.0) P.warn else P.acc,
        modifier = Modifier.weight(1f), loading = live == null)
    // Fraction stays null when the limit is zero or negative, so no division by zero; 512 of 1024
    // MB gives 0.5. A non-positive limit also leaves max null.
    LiveTile(scr.memory, value = live?.let { "${it.memMb} / ${it.memLimit} ${scr.mb}" } ?: "—", sub = null,
        fraction = if (live == null || live.memLimit <= 0) null else live.memMb.toFloat() / live.memLimit,
        series = sparks.value.mem,
        color = if (crowded) P.warn else P.acc,
        modifier = Modifier.weight(1f), max = live?.memLimit?.toDouble()?.takeIf { it > 0 }, loading = live == null)
}

/** disk + FPS row of the Overview (FPS falls back to the server's value when the live sample has none) */
@Composable private fun RowScope.diskFpsTiles(scr: Scr, live: Live?, server: Server, sparks: State<ServerVM.Spark>) {
    // An over-quota sample both adds the free-space hint and switches the tile to the bad colour.
    LiveTile(scr.disk, value = live?.let { "${it.usedMb} / ${it.diskLimit} ${scr.mb}" } ?: "—",
        sub = if (live?.overQuota == true) scr.freeSpace else null,
        fraction = if (live == null || live.diskLimit <= 0) null else live.usedMb.toFloat() / live.diskLimit,
        series = sparks.value.disk,
        color = if (live?.overQuota == true) P.bad else P.acc,
        modifier = Modifier.weight(1f), max = live?.diskLimit?.toDouble()?.takeIf { it > 0 }, loading = live == null)
    // The live FPS wins over the server's value, with a dash only when both are null. The tile
    // still shows loading while there is no live sample, even if the server value is displayed.
    LiveTile("FPS", value = (live?.fpsReal ?: server.fpsReal)?.toString() ?: "—", sub = null, fraction = null,
        series = sparks.value.fps, color = P.acc, modifier = Modifier.weight(1f), loading = live == null)
}
