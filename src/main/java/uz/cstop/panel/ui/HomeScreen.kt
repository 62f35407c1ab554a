/*
 * Renders the home dashboard: a balance hero card with quick actions, then a two-column grid of
 * section tiles, each wired to a navigation callback from the caller. User, error and one-shot
 * toast state come from a HomeVM obtained through viewModel(), and the language comes from the app
 * session. load() runs once on first composition, again from the error box's retry, and on
 * pull-to-refresh. Until a user is loaded, the screen shows either the error box or SkHome.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ReceiptLong
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.R

@Composable
fun HomeScreen(
    onServers: () -> Unit,
    onBalance: () -> Unit = {},
    onShop: () -> Unit = {},
    onWeb: () -> Unit = {},
    onMonitor: () -> Unit = {},
    onProjects: () -> Unit = {},
    onKb: () -> Unit = {},
    onTelegram: () -> Unit = {},
    onOrder: () -> Unit = {},
) {
    val S = LocalStrings.current
    val vm: HomeVM = viewModel()
    val ctx = LocalContext.current
    val user by vm.user.collectAsState()
    val err by vm.error.collectAsState()
    val toast by vm.toast.collectAsState()
    val session = App.instance.session
    val lang by session.lang.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Kept local rather than in the view model, so the pull indicator follows only this screen's
    // own refresh call.
    val refreshing = remember { mutableStateOf(false) }

    // начальная загрузка
    LaunchedEffect(Unit) { vm.load() }

    // одноразовые тосты
    LaunchedEffect(toast) {
        // The effect restarts whenever toast changes, and a null value ends it without showing
        // anything.
        val t = toast ?: return@LaunchedEffect
        snackbar.showSnackbar(errorText(t, S))
        // showSnackbar suspends until the snackbar is dismissed, so clearing toast afterwards
        // makes each toast appear once and lets an equal value show again later.
        vm.toast.value = null
    }

    Box(Modifier.fillMaxSize().statusBarsPadding()) {
    Column(Modifier.fillMaxSize()) {
        TopBar(trailing = { Flag(lang) })

        // A local copy lets the branches below smart-cast u to non-null, which the delegated user
        // property cannot.
        val u = user
        when {
            // An error replaces the content only while no user has loaded, so errors after the
            // first load leave the dashboard visible.
            u == null && err != null -> ErrorBox(errorText(err!!, S)) { vm.load() }
            u == null -> SkHome()
            else -> {
                // The refresh coroutine waits on the Job returned by load() with join(), so the
                // indicator stays on until that load ends.
                PullToRefreshBox(
                    isRefreshing = refreshing.value,
                    onRefresh = { scope.launch { refreshing.value = true; vm.load().join(); refreshing.value = false } },
                    modifier = Modifier.fillMaxSize(),
                ) {
                Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(top = Ds.s1, bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s4)) {

                    // ── Hero card ──
                    val L = LocalLook.current
                    Box(Modifier.clickable(onClick = onBalance)) {
                        // The title drops blank parts and duplicates before joining with " · ":
                        // name "Ali" with login "Ali" gives "Ali", and a blank name with login
                        // "ali1" gives "ali1".
                        SectionHero(
                            listOf(u.name, u.login).filter { it.isNotBlank() }.distinct().joinToString(" · "),
                            null,
                            R.drawable.ill_wallet,
                            fmtMoney(u.balance, u.currency, lang),
                            S.balance,
                        ) {
                            Row(verticalAlignment = Alignment.Top) {
                                // The top-up, shop and order actions appear only when Pay.on is
                                // true, while history is always shown; all visible actions split
                                // the row equally through weight(1f).
                                if (Pay.on) QuickAction(Icons.Filled.Add, L.qTopUp, Modifier.weight(1f), onClick = onBalance)
                                QuickAction(Icons.AutoMirrored.Filled.ReceiptLong, L.qHistory, Modifier.weight(1f), onClick = onBalance)
                                if (Pay.on) QuickAction(Icons.Filled.ShoppingBag, L.qShop, Modifier.weight(1f), color = ownerTint, onClick = onShop)
                                // Order also requires "game_hosting" in the user's services.
                                if (Pay.on && u.services.contains("game_hosting"))
                                    QuickAction(Icons.Filled.AddCircle, L.qOrder, Modifier.weight(1f), color = P.ok, onClick = onOrder)
                            }
                        }
                    }

                    Text(L.sections, style = Ds.h2, color = P.ink)
                    val svc = u.services
                    // Tiles are added in display order: the monitor, projects and ill_kb tiles
                    // always appear, and the others depend on services or Pay.on.
                    val tiles = buildList {
                        if (svc.contains("game_hosting")) add(Triple(R.drawable.ill_servers, L.tServers to L.tServersSub, onServers))
                        if (svc.contains("web_hosting")) add(Triple(R.drawable.ill_web, L.tWeb to L.tWebSub, onWeb))
                        add(Triple(R.drawable.ill_monitor, L.tMon to L.tMonSub, onMonitor))
                        add(Triple(R.drawable.ill_projects, L.tProjects to L.tProjectsSub, onProjects))
                        if (svc.contains("telegram_bot")) add(Triple(R.drawable.ill_telegram, L.tTg to L.tTgSub, onTelegram))
                        if (Pay.on) add(Triple(R.drawable.ill_shop, L.tShop to L.tShopSub, onShop))
                        add(Triple(R.drawable.ill_kb, L.tKb to L.tKbSub, onKb))
                    }
                    // chunked(2) makes rows of two, so with 5 tiles the last row holds one.
                    tiles.chunked(2).forEach { row ->
                        Row(horizontalArrangement = Arrangement.spacedBy(Ds.s3)) {
                            row.forEach { (ill, txt, cb) ->
                                FeatureTile(ill, txt.first, txt.second, Modifier.weight(1f), onClick = cb)
                            }
                            // A lone tile is paired with an equal-weight Spacer so it keeps half
                            // the width instead of stretching across the row.
                            if (row.size == 1) Spacer(Modifier.weight(1f))
                        }
                    }
                }
                }
            }
        }
    }
    // Placed in the outer Box, so the snackbar draws over the content at the bottom center.
    SnackbarHost(snackbar, Modifier.align(Alignment.BottomCenter))
    }
}
