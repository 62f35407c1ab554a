/*
 * Renders one server's screen. A ServerVM is created per id, and its card, live, error, busy and
 * result flows pick between an error layout, a loading skeleton and the loaded layout. The loaded
 * layout builds its tab list from the server's permissions and lets live values override the
 * card's status, hang and state text. Power and map actions don't run directly: they fill
 * pendingAction, and the AlertDialog at the end runs the stored lambda only on confirm. Action
 * results come back through vm.result and are shown as snackbars.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Bitta server ekrani: sarlavha, tanlangan bo‘lim va pastki navigatsiya.
 */
@Composable
fun ServerScreen(
    id: Long,
    onBack: () -> Unit,
    onOpenSection: (String) -> Unit,
    onOpenFiles: (String) -> Unit,
) {
    val s = LocalStrings.current
    val scr = LocalScr.current
    // The key "server-$id" gives each server id its own ViewModel in the store, and the factory
    // runs only when no ViewModel with that key exists yet, so state from another server is never
    // reused.
    val vm: ServerVM = viewModel(key = "server-$id") { ServerVM(id) }
    val serverState by vm.card.collectAsState()
    val liveState by vm.live.collectAsState()
    val errState by vm.error.collectAsState()
    val busyState by vm.busyAct.collectAsState()
    val outcomeState by vm.result.collectAsState()
    // actions oqimiga obuna; qiymati bu yerda ishlatilmaydi.
    vm.actions.collectAsState().value
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    val snackbar = remember { SnackbarHostState() }
    // Tanlangan tab process-death'dan keyin ham saqlanadi.
    var tabName by rememberSaveable { mutableStateOf("OVERVIEW") }
    // Tasdiqlash dialogi: savol matni va tasdiqlanganda bajariladigan amal.
    var pendingAction by remember { mutableStateOf<Pair<String, () -> Unit>?>(null) }

    // This runs once per id and again only if id changes, not on every recomposition.
    LaunchedEffect(id) { vm.load() }
    // Ekran kamida STARTED holatida ekan, ma'lumot yangilanib turadi.
    LaunchedEffect(id) {
        // repeatOnLifecycle cancels serverRefresh when the screen drops below STARTED and restarts
        // it on return, while the effect itself lives until id changes or the screen leaves
        // composition.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { serverRefresh(vm) }
    }
    // Action натижаси — snackbar.
    LaunchedEffect(outcomeState) {
        // A null result shows nothing. The text is chosen in order: error text, then message, then
        // a generic one from ok. For example, ok=false with no error and no message gives
        // s.taskFailed. An equal result emitted again does not restart the effect.
        val o = outcomeState ?: return@LaunchedEffect
        val text = o.error?.let { errorText(it, s) }
            ?: o.message
            ?: if (o.ok) s.taskDone else s.taskFailed
        snackbar.showSnackbar(text)
    }

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            val srv = serverState
            when {
                // An error replaces the screen only while no card has loaded, so a later error
                // leaves an already loaded card on screen.
                srv == null && errState != null -> {
                    BackRow(onBack)
                    val e = errState!!
                    ErrorBox(errorText(e, s)) { vm.load() }
                }
                // BackRow is drawn over the skeleton, so going back stays possible while loading.
                srv == null -> Box { SkServer(); BackRow(onBack) }
                else -> {
                    // OVERVIEW, JOURNAL and MORE are always present, CONSOLE needs console_read
                    // and SHIELD needs power, so there are three to five tabs.
                    val tabs = buildList {
                        add(STab.OVERVIEW)
                        if (srv.can("console_read")) add(STab.CONSOLE)
                        if (srv.can("power")) add(STab.SHIELD)
                        add(STab.JOURNAL)
                        add(STab.MORE)
                    }
                    // If the saved name points at a tab that is no longer allowed, for example
                    // "CONSOLE" after losing console_read, OVERVIEW is shown; tabName itself stays
                    // unchanged.
                    val curTab = tabs.firstOrNull { it.name == tabName } ?: STab.OVERVIEW
                    // Live values win over the card, but the player count comes only from the
                    // card, and a null count is treated as 0 in the confirm texts.
                    val momentStatus = liveState?.status ?: srv.status
                    val momentPlayers = srv.players ?: 0
                    // This is false when live is null or pendingTasks is 0.
                    val pending = (liveState?.pendingTasks ?: 0) > 0
                    val momentHang = liveState?.hang ?: srv.hang
                    val momentStateText = liveState?.stateText ?: srv.stateText

                    // Header reports an action name. Stop and restart questions include the player
                    // count, and any other name uses the start question. Each branch only captures
                    // vm.run(a), so nothing runs before confirmation.
                    Header(vm, srv, momentStatus, momentHang, momentStateText, busyState, pending, onBack) { a ->
                        pendingAction = when (a) {
                            "stop" -> scr.stopQ(momentPlayers) to { vm.run(a) }
                            "restart" -> scr.restartQ(momentPlayers) to { vm.run(a) }
                            else -> s.confirmStart to { vm.run(a) }
                        }
                    }
                    // The bar shows while the server reports pending tasks or a local action is
                    // still busy.
                    if (pending || busyState != null) {
                        LinearProgressIndicator(
                            modifier = Modifier.fillMaxWidth().height(2.dp),
                            color = P.acc, trackColor = P.line,
                        )
                    }
                    // weight(1f) gives the tab content all the height left between the header and
                    // the bottom bar.
                    Box(Modifier.weight(1f)) {
                        when (curTab) {
                            // The middle lambda jumps to the JOURNAL tab. The trailing one queues
                            // a map change that sends {"map": map} once confirmed.
                            STab.OVERVIEW -> Overview(vm, srv, onOpenSection, { tabName = "JOURNAL" }) { map ->
                                pendingAction = scr.mapQ(map, momentPlayers) to {
                                    vm.run("map", buildJsonObject { put("map", map) })
                                }
                            }
                            STab.CONSOLE -> ConsoleScreen(id, true) {}
                            // The port is the text after the last ':' in the address, so
                            // "host:27015" gives 27015, and a non-numeric tail falls back to 0.
                            STab.SHIELD -> FirewallScreen(id, srv.address.substringAfterLast(':').toIntOrNull() ?: 0, srv.can("console_send"))
                            STab.JOURNAL -> EventsScreen(id, true) {}
                            STab.MORE -> More(srv, vm, onOpenSection)
                        }
                    }
                    ServerNav(tabs, curTab) { tabName = it.name }
                }
            }
        }
        // The 80dp bottom padding lifts snackbars above the bottom navigation bar.
        SnackbarHost(snackbar, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 80.dp))
    }
    // The confirm button clears the dialog state before running the action, while dismissing or
    // cancelling only clears it.
    pendingAction?.let { (text, action) ->
        AlertDialog(
            onDismissRequest = { pendingAction = null },
            confirmButton = {
                TextButton(onClick = { pendingAction = null; action() }) {
                    Text(s.yes, color = P.acc)
                }
            },
            dismissButton = {
                TextButton(onClick = { pendingAction = null }) { Text(s.cancel) }
            },
            text = { Text(text, color = P.ink) },
            containerColor = P.card,
        )
    }
}

/**
 * Server holati rangi: suspended yoki to‘lanmagan → bad; hang → warn;
 * running → ok; stopped → muted; error → bad; aks holda acc.
 */
fun stateColorOf(status: String, hang: Boolean, unpaid: Boolean): Color =
    when {
        // Order matters. Suspended or unpaid beats hang, and hang beats running, so "running" with
        // hang=true gives warn, and an unlisted status such as "starting" gives acc.
        status == "suspended" || unpaid -> P.bad
        hang -> P.warn
        status == "running" -> P.ok
        status == "stopped" -> P.muted
        status == "error" -> P.bad
        else -> P.acc
    }

/**
 * Bo‘limlar pastki navigatsiyasi (Material3 NavigationBar).
 */
@Composable
private fun ServerNav(tabs: List<STab>, cur: STab, onTab: (STab) -> Unit) {
    val s = LocalStrings.current
    // Each allowed tab gets one item, and selection is compared by enum name.
    NavigationBar(containerColor = P.bg) {
        tabs.forEach { t ->
            val sel = t.name == cur.name
            NavigationBarItem(
                selected = sel,
                onClick = { onTab(t) },
                icon = { Text(tabIcon(t), fontWeight = FontWeight.Bold, fontSize = 14.sp) },
                label = {
                    Text(
                        tabLabel(t, s),
                        fontSize = 10.5.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = P.acc,
                    selectedTextColor = P.acc,
                    indicatorColor = P.acc.copy(alpha = 0.18f),
                    unselectedIconColor = P.muted,
                    unselectedTextColor = P.muted,
                ),
            )
        }
    }
}

/** Tab belgisi. */
private fun tabIcon(t: STab): String = when (t) {
    // Glyphs are drawn as bold Text instead of icon resources.
    STab.OVERVIEW -> "◉"
    STab.CONSOLE -> "▸"
    STab.SHIELD -> "⛨"
    STab.JOURNAL -> "≣"
    STab.MORE -> "⋮"
}

/** Tab yorlig‘i. MORE — "activity" bo‘limi. */
private fun tabLabel(t: STab, s: Strings): String = when (t) {
    STab.OVERVIEW -> s.tabOverview
    STab.CONSOLE -> s.tabConsole
    STab.SHIELD -> s.tabFirewall
    STab.JOURNAL -> s.tabEvents
    // MORE is labelled with the "activity" section string, not a tab string.
    STab.MORE -> s.section("activity")
}

@Composable
private fun BackRow(onBack: () -> Unit) {
    // This is the only back control drawn in the loading and error states.
    IconButton(onClick = onBack) { BackIcon() }
}
