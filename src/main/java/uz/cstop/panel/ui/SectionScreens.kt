/*
 * Builds the per-server section screens for plugins, charts, stats, access, backups and the build.
 * Every screen here except the charts gets a SectionVM keyed by section and server id, hands it to
 * SectionScreen, and draws the loaded value in the content lambda. Actions go through vm.act with
 * an action name, and the screen compares busy against that same name to mark the running button.
 * Pending confirmations live in remembered state outside SectionScreen and are cleared by their
 * dialog's onDismiss. MetricsScreen instead drives its own MetricsVM, which exposes points, error,
 * period and memory-limit flows.
 */
package uz.cstop.panel.ui

import android.widget.Toast
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Backup
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.NightsStay
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Restore
import androidx.compose.material.icons.filled.Storage
import androidx.compose.material.icons.filled.TrendingUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import uz.cstop.panel.R
import uz.cstop.panel.data.Access
import uz.cstop.panel.data.Backups
import uz.cstop.panel.data.BuildInfoFull
import uz.cstop.panel.data.OnlinePoint
import uz.cstop.panel.data.Plugins
import uz.cstop.panel.data.Preset
import uz.cstop.panel.data.Stats

/** Plugins: the snapshot of Metamod plugins, AMX Mod X modules and plugins, each loaded or not; the snapshot can be taken anew. */
@Composable
fun PluginsScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    // The key joins the section name and the server id, so each server and each section keeps a
    // separate view model.
    val vm: SectionVM<Plugins> = viewModel(key = "plugins-$id") { SectionVM(id) { app.sections.plugins(id) } }
    val busy by vm.busy.collectAsState()
    SectionScreen(sec.plugins, vm, onBack, illustration = R.drawable.ill_plugins, hint = sec.pluginsHint) { p ->
        CsCard {
            Label(sec.snapshotAt)
            Text(p.at?.let { fmtDateTime(it) } ?: "—", color = P.ink, style = Ds.title)
            if (p.bad > 0) Text(sec.notLoaded(p.bad), color = P.bad, style = Ds.body)
            // The first flag, busy == null, holds only while no action runs, so every button is
            // disabled during any request. The second flag, busy equal to this action's own name,
            // singles out this button while its action is in flight.
            Btn(sec.refreshSnapshot, BtnKind.Secondary, Icons.Default.Refresh, Modifier.fillMaxWidth(), busy == null,
                busy == "plugins_snapshot") { vm.act("plugins_snapshot") }
        }
        // The three lists are paired with their headings in a fixed order. An empty list drops
        // both its header and its group, not just the rows.
        listOf(sec.metamod to p.meta, sec.modules to p.modules, sec.amxx to p.plugins).forEach { (title, list) ->
            if (list.isNotEmpty()) {
                SectionHeader(title)
                Group {
                    list.forEachIndexed { i, it ->
                        val c = if (it.ok) P.ok else P.bad
                        GroupRow(if (it.ok) Icons.Default.CheckCircle else Icons.Default.Error, it.name,
                            listOf(it.version, it.file).filter { v -> v.isNotBlank() }.joinToString(" · "),
                            tint = c, iconBg = c.copy(alpha = 0.14f), first = i == 0)
                    }
                }
            }
        }
        // The fallback text appears only when all three lists are empty. If any one list has rows,
        // it stays hidden.
        if (p.meta.isEmpty() && p.modules.isEmpty() && p.plugins.isEmpty()) Text(sec.noData, color = P.muted, style = Ds.body)
    }
}

/** The periods the charts offer, in hours. */
private val PERIODS = listOf(1, 6, 24, 168)

/** Charts: processor, memory against the limit, players and network over the chosen period. */
@Composable
fun MetricsScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val scr = LocalScr.current
    val s = LocalStrings.current
    val vm: MetricsVM = viewModel(key = "metrics-$id") { MetricsVM(id) }
    val points by vm.points.collectAsState()
    val error by vm.error.collectAsState()
    val hours by vm.hours.collectAsState()
    val limit by vm.memLimit.collectAsState()
    Column(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        TopBar(sec.charts, onBack)
        Column(Modifier.padding(horizontal = Ds.s4, vertical = Ds.s2)) {
            // Periods under 48 hours are labelled in hours and the rest in days, so 1, 6 and 24
            // read as hours and 168 reads as days(7). indexOf returns -1 for an hours value
            // outside PERIODS, and the coercion then highlights the first segment.
            Segmented(PERIODS.map { if (it < 48) sec.hours(it) else sec.days(it / 24) }, PERIODS.indexOf(hours).coerceAtLeast(0)) {
                vm.load(PERIODS[it])
            }
        }
        val pts = points
        when {
            // The error box appears only while no points have ever loaded. Once points exist, a
            // later error leaves the old charts in place. Retry reloads the current period.
            pts == null && error != null -> ErrorBox(errorText(error!!, s)) { vm.load(hours) }
            pts == null -> SkCharts()
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
                // The window is measured in Unix seconds and ends now. For 24 hours, from lies
                // 86400 seconds before to. Passing it explicitly gives all four charts the same
                // time span, even when a series is empty or starts late.
                val to = System.currentTimeMillis() / 1000
                val from = to - hours * 3600L
                @Composable
                fun chart(title: String, fmt: (Double) -> String, yMax: Double? = null, vararg series: ChartSeries) = CsCard {
                    Label(title)
                    TimeChart(series.toList(), fmt, sec.noData, yMax = yMax, fromOverride = from, toOverride = to)
                }
                // Each point becomes a (ts, value) pair. Points whose selector returns null are
                // dropped from that series, so they are skipped rather than plotted.
                fun line(label: String, color: Color, v: (uz.cstop.panel.data.MetricPoint) -> Double?) =
                    ChartSeries(label, color, pts.mapNotNull { p -> v(p)?.let { p.ts to it } }, fill = true)
                chart(sec.cpuChart, { fmtNum(it) + " %" }, null, line(scr.cpu, P.acc) { it.cpu })
                // Only the memory chart gets a fixed top, the limit. A null limit leaves the scale
                // to TimeChart, just as the other charts pass null.
                chart(sec.memChart, { fmtNum(it) + " " + scr.mb }, limit, line(scr.memory, P.warn) { it.mem })
                chart(sec.playersChart, { fmtNum(it) }, null, line(scr.players, P.ok) { it.players })
                // Both network series carry the same label and differ only in colour: incoming
                // uses the accent colour and outgoing the bad colour.
                chart(sec.netChart, { fmtKbs(it, scr.kbs, scr.mbs) }, null,
                    line(scr.network, P.acc) { it.netIn }, line(scr.network, P.bad) { it.netOut })
            }
        }
    }
}

/** Stats: downtime and falls over the week, peak and average online, online by hour, active promotions. */
@Composable
fun StatsScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val vm: SectionVM<Stats> = viewModel(key = "stats-$id") { SectionVM(id, StatsLoader(id)) }
    SectionScreen(sec.stats, vm, onBack, illustration = R.drawable.ill_stats, hint = sec.statsHint) { st ->
        val d = st.downtime
        CsCard {
            Label(sec.downtimeWeek)
            // Integer division drops the partial hour, so 3599 seconds show as 0 hours. At 24
            // hours or more the figure splits into days and remaining hours: 93600 seconds give h
            // = 26, shown as days(1) then hours(2).
            val h = d.seconds / 3600
            Text(if (h >= 24) "${sec.days((h / 24).toInt())} ${sec.hours((h % 24).toInt())}" else sec.hours(h.toInt()), color = P.ink, style = Ds.h1)
            Text("${sec.falls}: ${d.falls}", color = if (d.falls > 0) P.warn else P.muted, style = Ds.body)
            Text(if (d.downNow) sec.downNow else sec.upNow, color = if (d.downNow) P.bad else P.ok, style = Ds.bodyStrong)
        }
        TileRow {
            // The peak is printed as a plain integer string, while the average goes through
            // fmtNum.
            Tile(Icons.Default.TrendingUp, sec.peakOnline, st.online.peak.toString(), P.acc, Modifier.weight(1f))
            Tile(Icons.Default.Groups, sec.avgOnline, fmtNum(st.online.avg), P.ok, Modifier.weight(1f))
        }
        CsCard {
            Label(sec.onlineByHour)
            OnlineBars(st.online.points)
        }
        if (st.promo.isNotEmpty()) {
            SectionHeader(sec.promo)
            Group {
                st.promo.forEachIndexed { i, p ->
                    GroupRow(null, "#${p.position} ${p.label}", p.days?.let { sec.daysLeftShort(it) } ?: sec.noTerm, first = i == 0)
                }
            }
        }
    }
}

/** The bar under [x] of [n] equal bars across [width] pixels, or null when there are none. */
internal fun barAt(@Suppress("UNUSED_PARAMETER") d: Density, x: Float, width: Int, n: Int): Int? =
    if (n == 0 || width <= 0) null else (x / width * n).toInt().coerceIn(0, n - 1)

/** Humans and bots by hour as stacked bars; the bar under the finger tells its figures. */
@Composable
private fun OnlineBars(points: List<OnlinePoint>) {
    val sec = LocalSec.current
    // Holds the index of the touched bar, or null. The press and drag handlers write it, and both
    // the caption and the canvas read it.
    val touch = remember { mutableStateOf<Int?>(null) }
    // getOrNull yields null rather than throwing when a stored index is past the end of a shorter
    // list.
    val shown = touch.value?.let { points.getOrNull(it) }
    // With no bar touched, the caption shows only the two legend words.
    Text(shown?.let { "${it.label}: ${sec.humans} ${it.humans} · ${sec.bots} ${it.bots}" } ?: "${sec.humans} · ${sec.bots}",
        color = P.muted, style = Ds.caption)
    // The caption is drawn before this check, so the legend still shows above the empty-state
    // text.
    if (points.isEmpty()) { Text(sec.noData, color = P.muted, style = Ds.body); return }
    // top is the tallest stacked total, raised to at least 1. All-zero points then divide by 1 and
    // give zero-height bars instead of dividing by zero.
    val top = points.maxOf { it.humans + it.bots }.coerceAtLeast(1)
    Canvas(
        Modifier.fillMaxWidth().height(96.dp)
            .pointerInput(points, OnlineBarsPressHandler(points, touch))
            .pointerInput(points, OnlineBarsDragHandler(points, touch)),
    ) {
        // Each point gets an equal slot. The bar is inset 1 dp on each side and is never narrower
        // than 1 px, even when the slots are very thin.
        val w = size.width / points.size
        points.forEachIndexed { i, p ->
            val hh = size.height * p.humans / top
            val bh = size.height * p.bots / top
            val x = i * w + 1.dp.toPx()
            val bw = (w - 2.dp.toPx()).coerceAtLeast(1f)
            // While a bar is touched, every other bar drops to half alpha. With no touch, all bars
            // are fully opaque.
            val alpha = if (touch.value == null || touch.value == i) 1f else 0.5f
            drawRoundRect(P.muted.copy(alpha = alpha), Offset(x, size.height - hh - bh), Size(bw, bh), CornerRadius(2.dp.toPx()))
            drawRoundRect(P.acc.copy(alpha = alpha), Offset(x, size.height - hh), Size(bw, hh), CornerRadius(2.dp.toPx()))
        }
    }
}

/** Access: FTP and database credentials, each copied by a tap; passwords are hidden until shown. */
@Composable
fun AccessScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val s = LocalStrings.current
    val vm: SectionVM<Access> = viewModel(key = "access-$id") { SectionVM(id) { app.sections.access(id) } }
    val busy by vm.busy.collectAsState()
    // Holds the name of an action waiting for confirmation. Only the two password resets go
    // through it, while db_create and perms_fix run at once.
    var ask by remember { mutableStateOf<String?>(null) }
    SectionScreen(sec.access, vm, onBack, illustration = R.drawable.ill_access, hint = sec.accessHint) { a ->
        if (a.ftp == null && a.db == null) Text(sec.noAccess, color = P.muted, style = Ds.body)
        a.ftp?.let { f ->
            SectionHeader(sec.ftp)
            Group {
                CredRow(sec.host, f.host, first = true)
                f.port?.let { CredRow(sec.port, it.toString()) }
                CredRow(sec.login, f.login)
                CredRow(sec.password, f.password, secret = true)
            }
            Btn(sec.newFtpPass, BtnKind.Secondary, Icons.Default.Refresh, Modifier.fillMaxWidth(), busy == null, busy == "ftp_reset") { ask = "ftp_reset" }
        }
        a.db?.let { d ->
            SectionHeader(sec.db)
            // An existing database shows its credentials and a password reset. Otherwise only the
            // create button appears.
            if (d.exists) {
                Group {
                    CredRow(sec.dbName, d.name, first = true)
                    CredRow(sec.hostLocal, d.hostLocal)
                    CredRow(sec.hostExternal, d.hostExternal)
                    d.port?.let { CredRow(sec.port, it.toString()) }
                    CredRow(sec.login, d.name)
                    CredRow(sec.password, d.password, secret = true)
                }
                Btn(sec.newDbPass, BtnKind.Secondary, Icons.Default.Refresh, Modifier.fillMaxWidth(), busy == null, busy == "db_reset") { ask = "db_reset" }
            } else Btn(sec.createDb, BtnKind.Primary, Icons.Default.Storage, Modifier.fillMaxWidth(), busy == null, busy == "db_create") { vm.act("db_create") }
        }
        // The permissions fix is offered only when FTP access exists.
        if (a.ftp != null) Btn(sec.fixPerms, BtnKind.Soft, null, Modifier.fillMaxWidth(), busy == null, busy == "perms_fix") { vm.act("perms_fix") }
    }
    // Both resets share one confirmation text. Confirming runs whichever action name is stored in
    // ask.
    ask?.let { act -> ConfirmDialog(sec.newPassConfirm, s.yes, onConfirm = { vm.act(act) }, onDismiss = { ask = null }) }
}

/** One credential: its label and value; a tap copies the value, a secret one shows dots until shown. */
@Composable
private fun CredRow(label: String, value: String, first: Boolean = false, secret: Boolean = false) {
    val sec = LocalSec.current
    val ctx = LocalContext.current
    // The open state is keyed on value, so a new password, for example after a reset, starts
    // hidden again. Non-secret values start open.
    var open by remember(value) { mutableStateOf(!secret) }
    // A blank value shows "—", and a hidden one shows dots. A tap copies the real value in both
    // cases, even while it is hidden.
    GroupRow(null, if (open) value.ifBlank { "—" } else "••••••••", label, first = first, onClick = {
        copyText(ctx, label, value, false)
        Toast.makeText(ctx, sec.copiedText, Toast.LENGTH_SHORT).show()
    }) {
        if (!open) TextButton({ open = true }) { Text(sec.show, color = P.acc) }
        else androidx.compose.material3.Icon(Icons.Default.ContentCopy, sec.copy, tint = P.muted)
    }
}

/** Backups: the last backup and the undo point, making one, restoring, undoing a restore, nightly backups. */
@Composable
fun BackupsScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val s = LocalStrings.current
    val vm: SectionVM<Backups> = viewModel(key = "backups-$id") { SectionVM(id) { app.sections.backups(id) } }
    val busy by vm.busy.collectAsState()
    var ask by remember { mutableStateOf<String?>(null) }
    SectionScreen(sec.backups, vm, onBack, illustration = R.drawable.ill_backups, hint = sec.backupsHint) { b ->
        CsCard {
            Label(sec.lastBackup)
            Text(b.backupAt?.let { fmtDateTime(it) } ?: sec.noBackup, color = P.ink, style = Ds.h2)
            // The size line appears only when a backup exists. toInt truncates the size, so 12.9
            // MB is passed as 12.
            if (b.backupAt != null) Text("${sec.size}: ${fmtMem(b.backupMb.toInt())}", color = P.muted, style = Ds.body)
            Btn(sec.makeBackup, BtnKind.Primary, Icons.Default.Backup, Modifier.fillMaxWidth(), busy == null, busy == "backup_make") { vm.act("backup_make") }
            // Restore is offered only when the loaded data allows it, and it goes through a
            // confirmation first.
            if (b.canRestore) Btn(sec.restore, BtnKind.Secondary, Icons.Default.Restore, Modifier.fillMaxWidth(), busy == null,
                busy == "backup_restore") { ask = "backup_restore" }
        }
        // The undo card appears only while an undo point exists.
        b.undoAt?.let { at ->
            CsCard {
                Label(sec.undoRestore)
                Text(fmtDateTime(at), color = P.ink, style = Ds.title)
                Text("${sec.size}: ${fmtMem(b.undoMb.toInt())}", color = P.muted, style = Ds.body)
                Btn(sec.undoRestore, BtnKind.Secondary, Icons.Default.Restore, Modifier.fillMaxWidth(), busy == null,
                    busy == "backup_undo") { ask = "backup_undo" }
            }
        }
        Group {
            // The toggle sends backup_auto with the body {"on": true|false}. A row tap sends the
            // opposite of the loaded b.auto, while the switch sends its own new value.
            val toggle = { on: Boolean -> vm.act("backup_auto", buildJsonObject { put("on", on) }) }
            GroupRow(Icons.Default.NightsStay, sec.nightly, sec.nightlyHint, first = true, onClick = { toggle(!b.auto) }) {
                Switch(b.auto, { toggle(it) }, enabled = busy == null,
                    colors = SwitchDefaults.colors(checkedThumbColor = Color.White, checkedTrackColor = P.acc))
            }
        }
    }
    // Only restore is styled as dangerous. Undo uses its own text without the danger flag.
    ask?.let { act ->
        ConfirmDialog(if (act == "backup_restore") sec.restoreConfirm else sec.undoConfirm, s.yes, danger = act == "backup_restore",
            onConfirm = { vm.act(act) }, onDismiss = { ask = null })
    }
}

/** Build: the current build, the presets to apply, and the reinstall, which asks for the server's name and whether to keep the user's files. */
@Composable
fun BuildScreen(id: Long, onBack: () -> Unit) {
    val sec = LocalSec.current
    val s = LocalStrings.current
    val vm: SectionVM<Pair<BuildInfoFull, String>> =
        viewModel(key = "build-$id") { SectionVM(id) { app.sections.build(id) to app.servers.card(id).name } }
    val busy by vm.busy.collectAsState()
    var applying by remember { mutableStateOf<Preset?>(null) }
    var reinstall by remember { mutableStateOf<String?>(null) }
    SectionScreen(sec.build, vm, onBack, illustration = R.drawable.ill_build, hint = sec.buildHint) { (b, name) ->
        CsCard {
            Label(sec.current)
            Text(b.text.ifBlank { "—" }, color = P.ink, style = Ds.h2)
            // Only catalog entries that are the current core or an installed addon are listed.
            // Each is shown with its version.
            b.catalog.filter { it.id == b.core || it.id in b.addons }.forEach {
                Text("${it.name} ${it.version}", color = P.muted, style = Ds.body, fontFamily = FontFamily.Monospace)
            }
        }
        if (!b.canChange) Text(sec.cantChange, color = P.muted, style = Ds.body)
        else if (b.presets.isNotEmpty()) {
            SectionHeader(sec.presets)
            b.presets.forEach { p ->
                CsCard {
                    Text(p.name, color = P.ink, style = Ds.title)
                    if (p.hint.isNotBlank()) Text(p.hint, color = P.acc, style = Ds.caption)
                    if (p.desc.isNotBlank()) Text(p.desc, color = P.muted, style = Ds.body)
                    // A preset counts as current when its core matches and its addon set equals
                    // the installed one, ignoring order and duplicates. Any other preset gets an
                    // apply button.
                    if (p.core == b.core && p.addons.toSet() == b.addons.toSet()) Tag(sec.current)
                    else Btn(sec.apply, BtnKind.Secondary, null, Modifier.fillMaxWidth(), busy == null, busy == "build_set") { applying = p }
                }
            }
        }
        // The reinstall card depends only on canReinstall, not on canChange.
        if (b.canReinstall) CsCard {
            Text(sec.reinstallWarn, color = P.warn, style = Ds.body)
            // Storing the server's name opens the reinstall dialog, and the dialog checks what the
            // user types against this name.
            Btn(sec.reinstall, BtnKind.Danger, null, Modifier.fillMaxWidth(), busy == null, busy == "reinstall") { reinstall = name }
        }
    }
    applying?.let { p ->
        ConfirmDialog(sec.applyConfirm(p.name), s.yes, onConfirm = {
            vm.act("build_set", buildJsonObject { put("core", p.core); putJsonArray("addons") { p.addons.forEach { add(it) } } })
        }, onDismiss = { applying = null })
    }
    reinstall?.let { name ->
        var typed by remember { mutableStateOf("") }
        var keep by remember { mutableStateOf(true) }
        // Confirm is enabled only when the trimmed input equals the name exactly, case included.
        // On confirm the dialog closes first, then reinstall is sent with keep_user.
        AlertDialog(
            onDismissRequest = { reinstall = null },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(Ds.s2)) {
                    Text(sec.reinstallWarn, color = P.ink, style = Ds.body)
                    Text(sec.reinstallType(name), color = P.muted, style = Ds.caption)
                    OutlinedTextField(typed, { typed = it }, singleLine = true, modifier = Modifier.fillMaxWidth())
                    CheckRow(sec.keepUser, keep) { keep = it }
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    reinstall = null
                    vm.act("reinstall", buildJsonObject { put("keep_user", keep) })
                }, enabled = typed.trim() == name) { Text(sec.reinstall, color = if (typed.trim() == name) P.bad else P.muted) }
            },
            dismissButton = { TextButton({ reinstall = null }) { Text(s.cancel, color = P.muted) } },
            containerColor = P.card,
        )
    }
}
