/*
 * Renders a server's overview screen as one scrolling column of status banners, address, map
 * control, live metric tiles, the current match, a 24-hour players chart, top kills and deaths,
 * and recent events. It collects four state flows from the view model and recomposes whenever any
 * of them emits, preferring live values and falling back to the server snapshot or a dash when
 * they are absent. Two local flags drive the transient "copied" feedback and the map sheet, which
 * is drawn after the column. The helpers at the end turn JSON statistics rows and ISO timestamps
 * into display values.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bolt
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocalFireDepartment
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Speed
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull
import uz.cstop.panel.data.Server
import java.time.Instant

/**
 * Navigation is left to the caller: onAction receives keys such as "billing" and "plans",
 * onEventsAll opens the full event list, and onMapSelected is handed to the map sheet unchanged.
 */
@Composable
fun Overview(
    vm: ServerVM,
    server: Server,
    onAction: (String) -> Unit,
    onEventsAll: () -> Unit,
    onMapSelected: (String) -> Unit
) {
    val S = LocalStrings.current
    val sec = LocalSec.current
    val scr = LocalScr.current
    val li by vm.live.collectAsState()
    val pl24 by vm.players24.collectAsState()
    val lastEvents by vm.lastEvents.collectAsState()
    val spark by vm.spark.collectAsState()
    val cm = LocalClipboardManager.current
    // The effect below is keyed on this flag, so a second tap while it is still true does not
    // change the key and does not restart the 1.5 s timer.
    var copied by remember { mutableStateOf(false) }
    var showMapSheet by remember { mutableStateOf(false) }
    // reset the "copied" flag after 1.5s
    LaunchedEffect(copied) { if (copied) { delay(1500); copied = false } }
    // Copied into a plain local val because a delegated property cannot be smart-cast, and the
    // null checks on pl below rely on smart casts.
    val pl = li
    // Also true for a non-owner who holds the "renew" permission; it decides whether the unpaid
    // banner offers a renew action.
    val canEdit = server.role == "owner" || server.can("renew")

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4, vertical = Ds.s1),
        verticalArrangement = Arrangement.spacedBy(Ds.s3),
        horizontalAlignment = Alignment.Start
    ) {
        // When live data exists its hang flag wins over the server snapshot, even if it is false.
        if (pl?.hang ?: server.hang)
            Banner(S.hangText, P.warn, icon = Icons.Default.Warning)
        if (server.needsRenew)
            // Label and handler are both null for users who cannot edit, so the banner shows no
            // action.
            Banner(scr.unpaidPlate, P.bad, icon = Icons.Default.Payments,
                actionLabel = if (canEdit) sec.renewShort else null,
                onAction = if (canEdit) { { onAction("billing") } } else null)
        if (server.locked)
            Banner(S.lockedByAdmin, P.bad)
        // address row: tapping copies the address
        Group {
            GroupRow(
                icon = Icons.Default.ContentCopy,
                title = server.address,
                subtitle = listOf(server.game.slug.uppercase(), server.game.plan)
                    .filter { it.isNotBlank() }.joinToString(" · "),
                first = true,
                onClick = { cm.setText(AnnotatedString(server.address)); copied = true },
                trailing = {
                    // inline "copied" feedback
                    if (copied) Text("✓ ${scr.copiedAddress}", style = Ds.bodyStrong, color = P.ok,
                        modifier = Modifier.padding(start = 8.dp))
                }
            )
        }
        // The fifth argument is true only when no tasks are pending, with missing live data
        // counting as none; the click loads maps before opening the sheet.
        if (vm.canDo("map"))
            PillButton(scr.changeMap, Icons.Default.Map,
                P.card2, P.ink, (pl?.pendingTasks ?: 0) == 0,
                Modifier.fillMaxWidth()) { vm.loadMaps(); showMapSheet = true }

        // Alarm above 90% of the limit, and never when the limit is 0: with a 2048 MB limit the
        // threshold is 1843.2, so 1900 MB turns the value red.
        val memAlarm = pl != null && pl.memLimit > 0 && pl.memMb > pl.memLimit * 0.9
        TileRow {
            Tile(Icons.Default.Memory, scr.memory, if (pl == null) "—" else "${fmtMem(pl.memMb)} / ${fmtMem(pl.memLimit)}",
                P.info, valueColor = if (memAlarm) P.bad else P.ink, modifier = Modifier.weight(1f)) { MetricSpark(spark.mem, P.info) }
            // Shows "tps / tpsCe", with tpsCe falling back to tps and then to a dash: tps 64 and
            // tpsCe null gives "64 / 64".
            Tile(Icons.Default.Speed, scr.tps, if (pl == null) "—" else "${pl.tps ?: "—"} / ${pl.tpsCe ?: pl.tps ?: "—"}",
                P.warnSoft, valueColor = P.warnNeon, modifier = Modifier.weight(1f)) { MetricSpark(spark.fps, P.warnSoft) }
        }
        TileRow {
            Tile(Icons.Default.Schedule, scr.protectedUntil, protectedUntilText(pl?.protectedUntil),
                P.ok, modifier = Modifier.weight(1f)) {
                // Remaining seconds from now until the protection end; a missing or unparseable
                // date yields 0.
                val remainSec = pl?.protectedUntil?.let { runCatching { Instant.parse(it).epochSecond - System.currentTimeMillis() / 1000 }.getOrNull() } ?: 0L
                // Negative remainders clamp to 0, and integer division floors, so 200000 s becomes
                // 2 days.
                val days = (remainSec.coerceAtLeast(0) / 86400).toInt()
                // No footer when 0 days remain; otherwise 1, 2 to 4, and 5 or more pick different
                // Russian plural forms.
                val label = when { days <= 0 -> null; days == 1 -> scr.daysLeft1; days in 2..4 -> "${scr.daysLeft24} $days дня"; else -> "${scr.daysLeft59} $days дней" }
                if (label != null) TileFoot(label)
            }
            Tile(Icons.Default.Info, scr.address, server.address, P.info,
                smallValue = true,
                modifier = Modifier.weight(1f))
        }

        // Entries that parsePlayer returns null for are dropped from both the count check and the
        // list.
        val onlineNames = server.playersOnline.mapNotNull { parsePlayer(it) }
        SectionHeader(scr.match)
        Group {
            // Capacity falls back from maxPlayers to slots to 0, and bots are appended only when
            // positive: 12 players, no max, 20 slots and 3 bots gives "12/20" plus the bots text.
            GroupRow(icon = Icons.Default.Map, title = server.map?.takeIf { it.isNotBlank() } ?: "—",
                subtitle = "${S.players}: ${server.players ?: "—"}/${server.maxPlayers ?: server.slots ?: 0}" +
                    ((server.bots ?: 0).takeIf { it > 0 }?.let { " · ${scr.botsN(it)}" } ?: ""),
                first = true)
            if (onlineNames.isEmpty()) GroupRow(icon = null, title = scr.nobodyNow, titleColor = P.muted)
            else GroupRow(icon = null, title = scr.playersLag, titleColor = P.muted)
            // Score and minutes are joined only when present, and an empty result becomes null so
            // the row has no blank subtitle.
            onlineNames.forEach { op ->
                GroupRow(icon = null, title = op.name,
                    subtitle = listOfNotNull(op.score?.let { "${scr.score} $it" }, op.minutes?.let { "$it′" })
                        .joinToString(" · ").ifBlank { null }) { if (op.bot) Tag(scr.bot, P.muted, false) }
            }
        }

        // players-online chart over the last 24 hours
        val points = (pl24 ?: emptyList()).mapNotNull { mp -> mp.players?.let { mp.ts to it.toDouble() } }
        // Each chart point pairs a sample's timestamp with its player count; samples without a
        // count are skipped, and a null series counts as empty.
        CsCard {
            PlayersChartCard(points, onAction, scr, pl24)
        }

        Group {
            // With no meta the cap defaults to 500; the tops show only when the cap is at least 50
            // and at least one list has entries, otherwise a single row links to "plans".
            val pCap = server.meta?.stP ?: 500
            val kills = server.meta?.dataPlayers?.let { topN(it, "kills") }.orEmpty()
            val deaths = server.meta?.dataPlayers?.let { topN(it, "deaths") }.orEmpty()
            if (pCap >= 50 && (kills.isNotEmpty() || deaths.isNotEmpty())) {
                GroupRow(icon = Icons.Default.LocalFireDepartment, title = S.lblTopKills, subtitle = null)
                // Ranks are 1-based and follow topN's descending order.
                kills.forEachIndexed { i, p -> GroupRow(icon = null, title = "#${i + 1}  ${p.n}", subtitle = fmtNum(p.v)) }
                Spacer(Modifier.height(8.dp))
                GroupRow(icon = Icons.Default.Bolt, title = scr.lblTopDeaths, subtitle = null)
                deaths.forEachIndexed { i, p -> GroupRow(icon = null, title = "#${i + 1}  ${p.n}", subtitle = fmtNum(p.v)) }
            } else GroupRow(icon = Icons.Default.LocalFireDepartment, title = S.lblTopKills,
                subtitle = scr.upgradeForStats, onClick = { onAction("plans") })
        }

        val recent = lastEvents
        if (recent.isNotEmpty()) {
            // the five latest events; each row opens the full event list
            SectionHeader(scr.lastEvents, scr.allEvents, onEventsAll)
            Group {
                // Error events are tinted bad instead of accent, with the same colour at 14% alpha
                // behind the icon; a blank type label falls back to the raw type.
                recent.take(5).forEachIndexed { i, e ->
                    GroupRow(
                        categoryIcon(e.cat),
                        e.typeLabel.ifBlank { e.type },
                        listOf(fmtDateTime(e.at), e.msg).filter { it.isNotBlank() }.joinToString(" · "),
                        tint = if (isErrorEvent(e)) P.bad else P.acc,
                        iconBg = (if (isErrorEvent(e)) P.bad else P.acc).copy(alpha = 0.14f),
                        first = i == 0,
                        onClick = onEventsAll)
                }
            }
        }
        Spacer(Modifier.height(8.dp))
    }

    // Drawn outside the scrolling column; the sheet closes by clearing the flag.
    if (showMapSheet) {
        val current = server.map ?: ""
        MapSheet(vm, current, onDismiss = { showMapSheet = false },
            onSelect = onMapSelected)
    }
}

/** One row of a top: a player's name and the figure. */
data class TopEntry(val n: String, val v: Long)

/** The five players with the highest [key] (kills, deaths) among the statistics rows; rows without it are left out. */
fun topN(rows: List<JsonObject>, key: String): List<TopEntry> = rows.mapNotNull { row ->
    val name = (row["name"] as? JsonPrimitive)?.contentOrNull ?: return@mapNotNull null
    /**
     * Only positive whole numbers count, so zero, negative, non-numeric or missing values drop the
     * row; the sort is stable, so ties keep their input order.
     */
    val v = (row[key] as? JsonPrimitive)?.longOrNull?.takeIf { it > 0 } ?: return@mapNotNull null
    TopEntry(name, v)
}.sortedByDescending { it.v }.take(5)

/** The protection's end date, or a dash when there is none or it does not parse. */
fun protectedUntilText(iso: String?): String =
    iso?.let { runCatching { fmtDate(Instant.parse(it).epochSecond) }.getOrNull() } ?: "—"
