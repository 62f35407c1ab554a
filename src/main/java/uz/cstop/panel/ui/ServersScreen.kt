/*
 * Shows the user's servers from ServersVM as a pull-to-refresh list of cards, running
 * vm.refreshLoop while the screen is at least STARTED. The screen picks a skeleton, a full-screen
 * error or the list from whether the VM's list and error are null. Rows are ordered by groupOf and
 * then by name. That order is kept in remembered state, so a refresh that changes no server's
 * group leaves every row where it is. Long-pressing a card loads that server's actions into a
 * menu, and picking one opens a confirm dialog. Confirming calls back into ServersScreen, which
 * sends the command through the VM, shows a snackbar and pulls fresh data.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.RestartAlt
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import uz.cstop.panel.data.ActionInfo
import uz.cstop.panel.data.Server
import uz.cstop.panel.R

// Sort rank: 0 = needs attention, 1 = running, 2 = everything else.
private fun groupOf(s: Server): Int = when {
    // Attention checks come before the running check, so a server that is both running and hung or
    // unpaid ranks 0, not 1.
    s.hang || s.billing.unpaid || s.status == "suspended" || s.status == "error" -> 0
    s.status == "running" -> 1
    else -> 2
}

/**
 * Entry screen for the server list; onOpen receives the id of the tapped server and onOrder is
 * invoked by the order buttons.
 */
@Composable
fun ServersScreen(onOpen: (Long) -> Unit, onOrder: () -> Unit = {}) {
    val strings = LocalStrings.current
    val scr = LocalScr.current
    // viewModel() returns the instance held by the current ViewModelStoreOwner, so list, error and
    // refresh state outlive recompositions of this screen.
    val vm: ServersVM = viewModel()
    // Each flow is read through collectAsState, so any emission recomposes the screen with the new
    // value.
    val list = vm.list.collectAsState().value
    val err = vm.error.collectAsState().value
    val refreshing = vm.refreshing.collectAsState().value
    val updatedAt = vm.updatedAt.collectAsState().value
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // One host serves the action results, errors and the address-copied message of every row.
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // cache: id→group
    val order = remember { mutableStateOf<List<Pair<Long, Int>>>(emptyList()) }
    // Runs only while the screen is at least STARTED; restarted on return.
    LaunchedEffect(Unit) {
        // Keyed on Unit, the effect is launched once per entry into composition; repeatOnLifecycle
        // itself suspends until the lifecycle is destroyed.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            vm.refreshLoop()
        }
    }
    Box(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
        Column(modifier = Modifier.fillMaxSize()) {
            TopBar {
                // An empty updatedAt hides the tag completely.
                if (updatedAt.isNotEmpty()) Tag(
                    strings.updated(updatedAt),
                    P.muted,
                    false
                )
            }
            when {
                // The full-screen error appears only before any list has loaded; once a list
                // exists, errors show inline above the rows instead.
                list == null && err != null -> ErrorBox(errorText(err, strings)) {
                    vm.pull()
                }

                // No list and no error yet means the first load is still pending, so a skeleton is
                // shown.
                list == null -> SkServers()
                else -> {
                    val servers = list
                    // Re-sort only when the set of servers or any server's group changes; otherwise keep the frozen order.
                    val groups = servers.associate { it.id to groupOf(it) }
                    // A replaced id also forces a re-sort even when the count is unchanged,
                    // because groups[oldId] is null. Example: the cached order is [(1,1),(2,2)]
                    // and server 1 turns unpaid, so its group becomes 0, the entry (1,1) no longer
                    // matches and the list is re-sorted.
                    if (order.value.size != servers.size || order.value.any { groups[it.first] != it.second }) {
                        // Writing state during composition schedules one more pass; in that pass
                        // the cache matches, so it does not loop. The sort is by group, then by
                        // lowercase name, and sortedWith is stable for full ties.
                        order.value =
                            servers.sortedWith(compareBy({ groupOf(it) }, { it.name.lowercase() }))
                                .map { it.id to groupOf(it) }
                    }
                    // The cached ids are mapped back to the current Server objects, so rows show
                    // fresh data in the frozen order; mapNotNull drops ids that are no longer in
                    // the list.
                    val sorted =
                        order.value.mapNotNull { (id, _) -> servers.find { it.id == id } }
                    // The spinner follows the VM's refreshing flag, not a local one, so both pull
                    // gestures and vm.pull calls from actions show it.
                    PullToRefreshBox(
                        isRefreshing = refreshing,
                        onRefresh = { vm.pull() },
                        modifier = Modifier.fillMaxSize()
                    ) {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp),
                            verticalArrangement = Arrangement.spacedBy(10.dp)
                        ) {
                            if (servers.isNotEmpty()) item {
                                // Hung servers are not counted as online. Example: three servers,
                                // two running of which one is hung, shows "1 / 3" in P.acc; P.ok
                                // is used only when every server counts.
                                val online = servers.count { it.status == "running" && !it.hang }
                                SectionHero(
                                    strings.myServers,
                                    LocalLook.current.tServersSub,
                                    R.drawable.ill_servers,
                                    "$online / ${servers.size}",
                                    LocalMonS.current.online,
                                    if (online == servers.size) P.ok else P.acc
                                ) {
                                    // The order button appears only while Pay.on is true.
                                    if (Pay.on) Btn(
                                        scr.orderServer, BtnKind.Secondary,
                                        Icons.Default.Add, modifier = Modifier.fillMaxWidth(),
                                        onClick = onOrder
                                    )
                                }
                            }
                            // An inline error keeps the last loaded list visible beneath it.
                            if (err != null) item {
                                Text(errorText(err, strings), color = P.bad)
                            }
                            if (servers.isEmpty()) item {
                                // When Pay.on is false the action label is null.
                                EmptyState(
                                    R.drawable.ill_servers, strings.myServers, scr.emptyServers,
                                    if (Pay.on) scr.orderServer else null, Icons.Default.Add,
                                    onOrder
                                )
                            }
                            // Keying by id keeps each row's remembered menu and dialog state with
                            // the same server when the order changes.
                            items(sorted, key = { it.id }) { s ->
                                ServerRow(s, onClick = { onOpen(s.id) }, onAddressCopied = CopiedShortAction(scope, snackbar, scr)) { act ->
                                    scope.launch {
                                        // The launch uses the screen's scope, so the result still
                                        // arrives if the row scrolls away. showSnackbar suspends
                                        // until the snackbar is dismissed, so vm.pull runs only
                                        // after it has gone.
                                        vm.action(s.id, act).onSuccess {
                                            snackbar.showSnackbar(scr.cmdSent(act))
                                            vm.pull()
                                        }.onFailure { e ->
                                            snackbar.showSnackbar(errorText(e, strings))
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Declared after the Column inside the Box, so it draws over the list at the bottom.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter))
    }
}

/**
 * unpaid is fixed to false, so billing state never affects this colour; only status and hang do.
 */
fun stateColor(status: String, hang: Boolean): Color =
    stateColorOf(status, hang, unpaid = false)

// Server card: map poster with overlays, then the details below it.
@Composable
fun ServerRow(
    sv: Server,
    onClick: () -> Unit,
    onAddressCopied: () -> Unit = {},
    onAction: (String) -> Unit = {}
) {
    val strings = LocalStrings.current
    val scr = LocalScr.current
    val clipboard = LocalClipboardManager.current
    // A null value keeps the quick-action menu closed; any list, even an empty one, opens it.
    var menuActions by remember { mutableStateOf<List<ActionInfo>?>(null) }
    // Holds the act awaiting confirmation; non-null shows the dialog below the card.
    var confirmAct by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    val sh = RoundedCornerShape(18.dp)
    Box {
        Column(
            modifier = Modifier.fillMaxWidth().clip(Ds.rCard).background(P.card)
                .border(1.dp, P.line, Ds.rCard)
                .combinedClickable(
                    onClick = onClick,
                    onLongClick = { scope.launch { menuActions = sv.actions() } }
                )
        ) {
            // Poster with overlays.
            Box(Modifier.fillMaxWidth().height(104.dp)) {
                MapPreview(sv.game.slug, sv.map.orEmpty(), Modifier.matchParentSize())
                // Bottom fade into the card colour.
                Box(
                    Modifier.matchParentSize().background(
                        Brush.verticalGradient(
                            listOf(
                                Color.Transparent,
                                P.card.copy(alpha = 0.92f)
                            )
                        )
                    )
                )
                Row(
                    Modifier.align(Alignment.BottomStart).fillMaxWidth()
                        .padding(horizontal = Ds.s4, vertical = Ds.s2),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // When the map name is null or blank, a spacer takes its weight so the player
                    // count still sits at the right edge.
                    if (!sv.map.isNullOrBlank()) Text(
                        sv.map,
                        style = Ds.bodyStrong,
                        color = P.ink,
                        maxLines = 1,
                        modifier = Modifier.weight(1f)
                    )
                    else Spacer(Modifier.weight(1f))
                    // The capacity comes from maxPlayers, then slots, then 0, and a null player
                    // count prints a dash. Example: players null, maxPlayers null, slots 12 gives
                    // "—/12".
                    val maxp = sv.maxPlayers ?: sv.slots ?: 0
                    Text(
                        "${sv.players?.toString() ?: "—"}/$maxp",
                        style = Ds.bodyStrong,
                        color = P.ink,
                        modifier = Modifier.clip(Ds.rTag).background(
                            P.bg.copy(alpha = 0.7f)
                        ).padding(horizontal = Ds.s2, vertical = 2.dp)
                    )
                }
            }
            Column(
                Modifier.fillMaxWidth().padding(Ds.s4),
                verticalArrangement = Arrangement.spacedBy(Ds.s2)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        sv.name,
                        style = Ds.title.copy(fontWeight = FontWeight.SemiBold),
                        color = P.ink,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    Spacer(Modifier.width(Ds.s2))
                    StateDot(sv.stateText, sv.status, sv.hang, sv.billing.unpaid)
                }
                // Address; tapping copies it to the clipboard.
                Row(
                    Modifier.clip(Ds.rTag)
                        .clickable {
                            // The copy runs first and then onAddressCopied, so the callback fires
                            // only after the clipboard write call.
                            clipboard.setText(AnnotatedString(sv.address)); onAddressCopied()
                        }.padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        sv.address,
                        style = Ds.body,
                        color = P.muted,
                        fontFamily = FontFamily.Monospace
                    )
                    Spacer(Modifier.width(6.dp))
                    Icon(
                        Icons.Default.ContentCopy,
                        strings.addressCopy,
                        modifier = Modifier.size(14.dp),
                        tint = P.muted
                    )
                }
                val maxp = sv.maxPlayers ?: sv.slots ?: 0
                Row(
                    Modifier.padding(top = Ds.s1),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        "${strings.players}: ${sv.players?.toString() ?: "—"}/$maxp",
                        style = Ds.body,
                        color = P.ink
                    )
                    // The non-null assertion relies on the check in this same condition, which
                    // reads the same property.
                    if ((sv.bots ?: 0) > 0) Text(
                        "  ${scr.botsN(sv.bots!!)}",
                        style = Ds.body,
                        color = P.muted
                    )
                    Spacer(Modifier.weight(1f))
                }
                // A capacity of 0 yields 0f instead of dividing by zero. Example: 8 players of 16
                // gives 0.5.
                Meter(if (maxp > 0) (sv.players ?: 0).toFloat() / maxp else 0f)
                val b = sv.billing
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp)
                ) {
                    // When renewal is due, the whole billing caption is replaced by the unpaid
                    // tag.
                    if (sv.needsRenew) Tag(scr.unpaidPlate, P.bad)
                    else Text(
                        billingLine(sv, scr, strings),
                        style = Ds.caption,
                        color = if (!b.billingOff && (b.daysLeft ?: 99) <= 3) P.warn else P.muted,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f)
                    )
                    // Only with the tag, which has no weight, is a spacer needed to keep the role
                    // and lock tags right-aligned as the weighted caption does.
                    if (sv.needsRenew) Spacer(Modifier.weight(1f))
                    if (sv.role == "coowner") Tag(strings.coowner, P.muted, false)
                    if (sv.locked) Tag(scr.blocked, P.bad)
                }
            }
        }
        // The menu is anchored to the card's Box and stays open as long as menuActions holds a
        // list.
        DropdownMenu(
            expanded = menuActions != null,
            onDismissRequest = { menuActions = null },
            containerColor = P.card2
        ) {
            Text(
                scr.quick, fontSize = 12.sp, color = P.muted,
                modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp)
            )
            // Any act other than "start" or "stop" gets the restart icon and label, but the act
            // string itself is passed on unchanged.
            menuActions?.forEach { a ->
                val (icon, label) = when (a.act) {
                    "start" -> Icons.Default.PlayArrow to strings.start
                    "stop" -> Icons.Default.Stop to strings.stop
                    else -> Icons.Default.RestartAlt to strings.restart
                }
                DropdownMenuItem(
                    text = { Text(label) },
                    leadingIcon = { Icon(icon, null) },
                    onClick = { menuActions = null; confirmAct = a.act })
            }
        }
    }
    confirmAct?.let { act ->
        val q = when (act) {
            "stop" -> scr.stopQ(sv.players ?: 0); "restart" -> scr.restartQ(
                sv.players ?: 0
            ); else -> strings.confirmStart
        }
        // Confirming or dismissing clears the confirmation; confirming runs onAction too.
        ConfirmDialog(q, strings.yes, danger = act != "start", onConfirm = {
            confirmAct = null; onAction(act)
        }, onDismiss = { confirmAct = null })
    }
}

// Colour: renewal due → bad; active billing with daysLeft <= 3 → warn; otherwise muted.
@Composable
fun BillingLine(sv: Server) {
    val scr = LocalScr.current
    val strings = LocalStrings.current
    val b = sv.billing
    // Uses the same text as the card's caption, but here a due renewal keeps the text and turns it
    // P.bad instead of swapping in the unpaid tag.
    val text = billingLine(sv, scr, strings)
    val color = when {
        sv.needsRenew -> P.bad
        // As on the card, a null daysLeft falls back to 99, so it never reaches the warning
        // colour.
        !b.billingOff && (b.daysLeft ?: 99) <= 3 -> P.warn
        else -> P.muted
    }
    Text(text, color = color, fontSize = 12.sp)
}
