/*
 * Shows one server's shield tab from an FwVM that is built per server id. A null status gives a
 * skeleton or an error box, and a loaded status gives one scrolling column of sections. Kick,
 * block and unblock actions are not run directly; each is stored in `ask` as its question paired
 * with the action, and one ConfirmDialog runs the stored action. A kick the view model cannot do
 * the usual way comes back in its `viaConsole` flow, which opens a second confirmation for kicking
 * through the console. Toasts and errors are collected once, shown in the snackbar and cleared.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.data.FwVerdict

/** A plain IPv4 address, four numbers 0-255 and no port, e.g. 203.0.113.7. */
val IPV4_RE = Regex("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)")

/**
 * The card's shield tab: what the node's protection caught on the server's [port], the players on
 * it with their ping and loss, the connection log, the traffic, and the addresses blocked by hand.
 * [canSend] allows kicking through the console when the node's sidecar is down.
 */
@Composable
fun FirewallScreen(id: Long, port: Int, canSend: Boolean) {
    val s = LocalStrings.current
    val scr = LocalScr.current
    val vm: FwVM = viewModel(key = "fw-$id") { FwVM(id) }
    val st by vm.status.collectAsState()
    val err by vm.error.collectAsState()
    val busy by vm.busy.collectAsState()
    val fallback by vm.fallback.collectAsState()
    val netIn by vm.netIn.collectAsState()
    val netOut by vm.netOut.collectAsState()
    val agentOld by vm.agentOld.collectAsState()
    val viaConsole by vm.viaConsole.collectAsState()
    val updatedAt by vm.updatedAt.collectAsState()
    // The clock value handed to firewallLaunchAll; the "updated" line reads it to tell how old the
    // data is.
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val snack = remember { SnackbarHostState() }
    // A question with the action to run on "yes"; non-null opens the shared confirm dialog.
    var ask by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }
    var typed by remember { mutableStateOf("") }
    var typedBad by remember { mutableStateOf(false) }

    // Keyed on id, so these loads start again only for another server.
    LaunchedEffect(id) { vm.loadHistory(); firewallLaunchAll(vm, now) }
    LaunchedEffect(Unit) { vm.toast.collect { m -> if (m != null) { vm.toast.value = null; snack.showSnackbar(m) } } }
    // Errors once the status is on screen go to the snackbar; before that, the error box shows them.
    LaunchedEffect(Unit) {
        // Errors with no status yet are left for the error box.
        vm.error.collect { e -> if (e != null && vm.status.value != null) { vm.error.value = null; snack.showSnackbar(errorText(e, s)) } }
    }

    Box(Modifier.fillMaxSize()) {
        val f = st
        when {
            f == null && err != null -> ErrorBox(errorText(err!!, s)) { vm.retry() }
            f == null -> SkFirewall()
            else -> Column(
                Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                verticalArrangement = Arrangement.spacedBy(Ds.s3),
            ) {
                Text(scr.fwxLead, color = P.muted, style = Ds.caption)
                Text(scr.fwHint(port), color = P.muted, style = Ds.caption)
                if (fallback) Banner(scr.fwFallback, P.warn)
                // agentOld is nullable: only a definite true shows the banner, and null shows
                // nothing.
                if (agentOld == true) Banner(scr.fwxAgentOld + ". " + scr.fwxAgentOldWhat, P.warn)
                // The age is in whole seconds and clamped at 0, so an update time ahead of the
                // clock reads as "now". For example, 12400 ms gives 12 seconds ago, while under 5
                // seconds reads as "now".
                val ago = ((now.longValue - updatedAt) / 1000).coerceAtLeast(0)
                Text(scr.fwxUpdated(if (ago < 5) scr.fwxNow else scr.secAgo(ago)), color = P.muted, style = Ds.caption)
                // --- protection ---------------------------------------------------------------
                Group {
                    GroupRow(Icons.Default.Shield, scr.fwxShield + ": " + if (f.protect) scr.fwxShieldOn else scr.fwxShieldOff, scr.fwxShieldWhat,
                        tint = if (f.protect) P.ok else P.bad, first = true)
                    GroupRow(null, scr.fwCrowdsec + ": " + if (f.crowdsec) scr.fwOn else scr.fwOff, scr.fwxCrowdWhat)
                    GroupRow(null, scr.fwxHits + ": " + scr.packets(f.flood24), scr.fwxHitsWhat)
                    GroupRow(null, scr.fwxHeld + ": " + f.recent.size, scr.fwxHeldWhat)
                }
                // --- lag verdict ----------------------------------------------------------------
                when (val v = FwVerdict.of(f)) {
                    is FwVerdict.OneLoss -> Banner(scr.fwxVOne(v.nick), P.warn)
                    is FwVerdict.OnePing -> Banner(scr.fwxVPing(v.nick), P.warn)
                    is FwVerdict.Protection -> Banner(scr.fwxVProt(v.nick), P.bad)
                    FwVerdict.Many -> Banner(scr.fwxVMany, P.bad)
                    // A null verdict shows no banner.
                    null -> Unit
                }
                // --- who is on the server -------------------------------------------------------
                SectionHeader(scr.fwxOnline)
                if (f.who.isEmpty()) Text(scr.fwxNobody, color = P.muted, style = Ds.body)
                else Group {
                    // Null parts are dropped. The bot tag and the match tag are added only when
                    // true, the match tag when the player's address is among the suspicious ones.
                    f.who.forEachIndexed { i, w ->
                        val sub = listOfNotNull(
                            w.ip, w.time, w.ping?.let { "${scr.fwxPing} $it" }, w.loss?.let { "${scr.fwxLoss} $it" },
                            scr.fwxBot.takeIf { w.bot }, scr.fwxMatch.takeIf { w.ip != null && w.ip in f.suspicious },
                        ).joinToString(" · ")
                        GroupRow(Icons.Default.Person, w.nick, sub, first = i == 0) {
                            // Only non-bot players with a number get a kick button. The kick
                            // carries canSend and the texts for done and for a node that is down.
                            if (!w.bot && w.num != null) TextButton(onClick = {
                                ask = scr.fwxKickQ(w.nick) to { vm.kick(w, scr.fwxKickDone, scr.nodeDownLater, canSend) }
                            }, enabled = !busy) { Text(scr.fwxKick, color = P.bad) }
                        }
                    }
                }
                // One note under the list, shown if any online player's address is suspicious.
                if (f.who.any { it.ip != null && it.ip in f.suspicious }) Text(scr.fwxSpoof, color = P.muted, style = Ds.caption)
                // --- where the flood came from -------------------------------------------------
                SectionHeader(scr.fwTop)
                // Top sources come first with their packet counts, then held addresses not already
                // in the top, marked as suspects. For example, top [(A, 500)] and held [A, B] give
                // A with its count and B as a suspect.
                val suspects = f.top.map { it.first to scr.packets(it.second) } +
                    f.recent.filter { r -> f.top.none { it.first == r } }.map { it to scr.fwxSuspect }
                if (suspects.isEmpty()) Text(scr.fwNone, color = P.muted, style = Ds.body)
                else Group {
                    suspects.forEachIndexed { i, (ip, what) ->
                        GroupRow(null, ip, what, first = i == 0) {
                            // Addresses already blocked get no block button.
                            if (ip !in f.block) IconButton(onClick = { ask = scr.blockQ(ip) to { vm.block(ip) } }, enabled = !busy) { blockIconContent() }
                        }
                    }
                }
                // --- blocked by hand ----------------------------------------------------------
                SectionHeader(scr.fwBlocks)
                if (f.block.isEmpty()) Text(scr.fwNoBlocks, color = P.muted, style = Ds.body)
                else Group {
                    f.block.forEachIndexed { i, ip ->
                        GroupRow(null, ip, first = i == 0) {
                            TextButton(onClick = { ask = scr.unblockQ(ip) to { vm.unblock(ip) } }, enabled = !busy) { Text(scr.unblock, color = P.acc) }
                        }
                    }
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The input is trimmed on every change, and editing clears the "not IPv4"
                    // mark.
                    OutlinedTextField(typed, { typed = it.trim(); typedBad = false }, Modifier.weight(1f), label = { Text(scr.fwAdd) },
                        isError = typedBad, supportingText = if (typedBad) { { Text(scr.notIpv4) } } else null, singleLine = true, shape = Ds.rControl)
                }
                Btn(scr.fwBlockBtn, modifier = Modifier.fillMaxWidth(), enabled = typed.isNotBlank() && !busy) {
                    // Checked only when pressed, against the whole text. The address is copied to
                    // `ip` so that editing the field before confirming does not change what gets
                    // blocked, and the field clears only after confirming.
                    if (!IPV4_RE.matches(typed)) typedBad = true else { val ip = typed; ask = scr.blockQ(ip) to { vm.block(ip); typed = "" } }
                }
                // --- connection log -----------------------------------------------------------
                SectionHeader(scr.fwxEvents)
                // With logging off there is no log to show, only the banner and a button to turn
                // it on; the view model gets the "queued" text to report.
                if (!f.logs) {
                    Banner(scr.fwxLogOff + ". " + scr.fwxLogOffWhat, P.warn)
                    Btn(scr.fwxLogOnBtn, BtnKind.Soft, modifier = Modifier.fillMaxWidth(), busy = busy) { vm.logOn(scr.fwxLogQueued) }
                } else if (f.conn.isEmpty()) Text(scr.fwxLiveNone, color = P.muted, style = Ds.body)
                else Group {
                    // Each entry reads as the nick with in or out, then its time, address and
                    // steam id, skipping any that are null.
                    f.conn.forEachIndexed { i, c ->
                        GroupRow(null, c.nick + " " + if (c.left) scr.fwxOut else scr.fwxIn, listOfNotNull(c.time, c.ip, c.steam).joinToString(" · "), first = i == 0)
                    }
                }
                // --- traffic ------------------------------------------------------------------
                SectionHeader(scr.fwxTraffic)
                when {
                    // An old agent wins over waiting, so it never shows as waiting for data.
                    agentOld == true -> Text(scr.fwxTrOld, color = P.muted, style = Ds.body)
                    // Only the incoming samples are checked; no incoming samples yet means
                    // waiting.
                    netIn.isEmpty() -> Text(scr.fwxTrWait, color = P.muted, style = Ds.body)
                    else -> CsCard {
                        // The last value is the newest sample and the peak is the largest; either
                        // is 0.0 when the list is empty.
                        val last = { l: List<Pair<Long, Double>> -> fmtKbs(l.lastOrNull()?.second ?: 0.0, scr.kbs, scr.mbs) }
                        val peak = { l: List<Pair<Long, Double>> -> fmtKbs(l.maxOfOrNull { it.second } ?: 0.0, scr.kbs, scr.mbs) }
                        Text("${scr.fwxInS}: ${last(netIn)} · ${scr.fwxPeak} ${peak(netIn)}", color = P.ink, style = Ds.body)
                        MetricSpark(netIn, P.acc)
                        Text("${scr.fwxOutS}: ${last(netOut)} · ${scr.fwxPeak} ${peak(netOut)}", color = P.ink, style = Ds.body)
                        MetricSpark(netOut, P.ok)
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // The pair splits into the question and the action, and "yes" runs the action.
    ask?.let { (q, yes) -> ConfirmDialog(q, s.yes, onConfirm = yes) { ask = null } }
    // The view model sets this when a kick should go through the console instead; dismissing
    // clears it.
    viaConsole?.let { w ->
        ConfirmDialog(scr.kickViaConsoleQ(w.nick), scr.kickViaConsole, onConfirm = { vm.kickViaConsole(w, scr.fwxKickDone) }) { vm.viaConsole.value = null }
    }
}
