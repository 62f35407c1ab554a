/*
 * Hosts the whole Compose UI: it reads language, sign-in and PIN-lock state from the app-wide
 * session and lock, and renders one nav graph under a bottom tab bar. A server id from a push
 * intent goes into openServer, from onCreate on a cold start or from onNewIntent later. A
 * LaunchedEffect turns that id into navigation to server/{id} once the user is signed in and the
 * security gate is gone. The language picks every string table, and these are provided around the
 * theme. Over the nav column the content adds an update check, a crash-log dialog, the PIN gate
 * and the intro tour.
 */
package uz.cstop.panel

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.consumeWindowInsets
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.collectAsState
import androidx.fragment.app.FragmentActivity
import androidx.core.content.ContextCompat
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.ui.BottomNav
import uz.cstop.panel.ui.CsTheme
import uz.cstop.panel.ui.IntroScreen
import uz.cstop.panel.ui.LocalLook
import uz.cstop.panel.ui.LocalMon
import uz.cstop.panel.ui.LocalMonS
import uz.cstop.panel.ui.LocalProj
import uz.cstop.panel.ui.LocalScr
import uz.cstop.panel.ui.LocalSec
import uz.cstop.panel.ui.LocalSec2
import uz.cstop.panel.ui.LocalStrings
import uz.cstop.panel.ui.LocalTg
import uz.cstop.panel.ui.LocalWeb
import uz.cstop.panel.ui.LockScreen
import uz.cstop.panel.ui.P
import uz.cstop.panel.ui.PinSetupScreen
import uz.cstop.panel.ui.Strings
import uz.cstop.panel.ui.Tab
import uz.cstop.panel.ui.UpdateGate
import uz.cstop.panel.ui.errorText
import uz.cstop.panel.ui.lookFor
import uz.cstop.panel.ui.monFor
import uz.cstop.panel.ui.monsFor
import uz.cstop.panel.ui.openExternal
import uz.cstop.panel.ui.projFor
import uz.cstop.panel.ui.scrFor
import uz.cstop.panel.ui.sec2For
import uz.cstop.panel.ui.secFor
import uz.cstop.panel.ui.stringsFor
import uz.cstop.panel.ui.tgFor
import uz.cstop.panel.ui.webFor
import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import uz.cstop.panel.ui.AccessScreen
import uz.cstop.panel.ui.AssistantScreen
import uz.cstop.panel.ui.BackupsScreen
import uz.cstop.panel.ui.BalanceScreen
import uz.cstop.panel.ui.BillingScreen
import uz.cstop.panel.ui.BuildScreen
import uz.cstop.panel.ui.ConfigScreen
import uz.cstop.panel.ui.ConsoleScreen
import uz.cstop.panel.ui.CoownersScreen
import uz.cstop.panel.ui.DevicesScreen
import uz.cstop.panel.ui.EventsScreen
import uz.cstop.panel.ui.FilesScreen
import uz.cstop.panel.ui.HltvScreen
import uz.cstop.panel.ui.HomeScreen
import uz.cstop.panel.ui.KbArticleScreen
import uz.cstop.panel.ui.KbCategoryScreen
import uz.cstop.panel.ui.KbScreen
import uz.cstop.panel.ui.LoginScreen
import uz.cstop.panel.ui.MetricsScreen
import uz.cstop.panel.ui.MonAddScreen
import uz.cstop.panel.ui.MonCardScreen
import uz.cstop.panel.ui.MonListScreen
import uz.cstop.panel.ui.NetworkScreen
import uz.cstop.panel.ui.NewsScreen
import uz.cstop.panel.ui.OrderScreen
import uz.cstop.panel.ui.PluginsScreen
import uz.cstop.panel.ui.ProfileScreen
import uz.cstop.panel.ui.ProjectEditScreen
import uz.cstop.panel.ui.ProjectScreen
import uz.cstop.panel.ui.ProjectsScreen
import uz.cstop.panel.ui.PromoScreen
import uz.cstop.panel.ui.PurchasesScreen
import uz.cstop.panel.ui.ReviewsScreen
import uz.cstop.panel.ui.ScheduleScreen
import uz.cstop.panel.ui.ServerScreen
import uz.cstop.panel.ui.ServersScreen
import uz.cstop.panel.ui.ShopScreen
import uz.cstop.panel.ui.StatsScreen
import uz.cstop.panel.ui.TgScreen
import uz.cstop.panel.ui.WebOrderScreen
import uz.cstop.panel.ui.WebScreen
import uz.cstop.panel.ui.WebSiteScreen

class MainActivity : FragmentActivity() {
    // serverId из пуша — из extras на cold start или onNewIntent на warm.
    private val openServer = MutableStateFlow<Long?>(null)

    /**
     * takeServerId runs before setContent, so an id found on a cold start is already in openServer
     * when the first composition collects it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // extras при cold start; при config-change тот же intent повторно не разбираем.
        if (savedInstanceState == null) takeServerId(intent)
        // Both objects come from the application instance, so their flows outlive this activity
        // and survive its recreation.
        val session = App.instance.session
        val lock = App.instance.lock
        // Превью в «последних» — скрываем.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            setRecentsScreenshotEnabled(false)
        setContent {
            // Each collectAsState recomposes the content whenever its flow emits, so every value
            // below is recomputed from the latest session and lock state.
            val lang by session.lang.collectAsState()
            val signedIn by session.signedIn.collectAsState()
            val pending by openServer.collectAsState()
            val hasPin by lock.hasPin.collectAsState()
            val locked by lock.locked.collectAsState()
            // Гейт безопасности: вошёл, и либо PIN не задан, либо приложение заперто.
            val gate = signedIn && (!hasPin || locked)
            val nav = rememberNavController()
            // The result callback is empty, so granting or denying the permission changes nothing
            // here; push registration below runs right after the request either way.
            val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { }
            // Навигация реагирует на сброс сессии.
            LaunchedEffect(signedIn) {
                if (!signedIn) {
                    // The route check avoids pushing a second login entry when the host already
                    // started on login.
                    if (nav.currentDestination?.route != "login") nav.navigate("login") { popUpTo(0) { inclusive = true } }
                } else {
                    // Разовый запрос разрешения на уведомления Android 13+ (только если push
                    // включён и доступен).
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
                        session.pushEnabled && uz.cstop.panel.push.Push.available(this@MainActivity) &&
                        ContextCompat.checkSelfPermission(this@MainActivity, android.Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED
                    ) launcher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
                    // Регистрация пуш-токена; неудача тихая.
                    try { uz.cstop.panel.push.Push.register(this@MainActivity) } catch (_: Exception) {}
                }
            }
            // Клик по пушу сервера → сразу карточка сервера; отложенное ждёт конца гейта. Снимаем
            // ключ только при реальной навигации (signedIn && !gate).
            LaunchedEffect(pending, signedIn, gate) {
                // Copied into a local val because a delegated state property cannot be smart-cast
                // to non-null Long. Example: a push for server 42 arrives while locked, so gate is
                // true and nothing happens. After unlock gate becomes false, the effect restarts,
                // clears openServer and opens server/42. Clearing it first makes the restart
                // caused by pending=null a no-op, so the card is not opened twice.
                val id = pending
                if (signedIn && !gate && id != null && id > 0) {
                    openServer.value = null
                    // launchSingleTop keeps a second tap on a push for the same card from stacking
                    // a duplicate when that card is already on top.
                    nav.navigate("server/$id") { launchSingleTop = true }
                }
            }

            val strings = stringsFor(lang)
            // Лог падения прошлого запуска (если был) — показываем диалогом.
            var crashText by remember { mutableStateOf(CrashLog.take(this)) }
            // Нижняя таб-панель только на корневых экранах; на остальных скрыта.
            val entry by nav.currentBackStackEntryAsState()
            // Only these root routes return a tab. Any other route, or a null entry before the
            // graph is set, gives null and hides the bar. The order route also gives null, so
            // Tab.ORDER is never shown as selected.
            val tab = when (entry?.destination?.route) {
                "home" -> Tab.HOME
                "servers" -> Tab.SERVERS
                "balance" -> Tab.BALANCE
                "devices", "profile" -> Tab.PROFILE
                else -> null
            }

            // Every string table is provided around both the theme and the content.
            CompositionLocalProvider(
                LocalStrings provides strings,
                LocalSec provides secFor(lang),
                LocalSec2 provides sec2For(lang),
                LocalScr provides scrFor(lang),
                LocalMon provides monFor(lang),
                LocalWeb provides webFor(lang),
                LocalMonS provides monsFor(lang),
                LocalProj provides projFor(lang),
                LocalLook provides lookFor(lang),
                LocalTg provides tgFor(lang),
            ) {
                CsTheme {
                    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
                        // The column puts the weighted nav box first and the tab bar second, so
                        // the bar keeps its height and the nav host fills the rest.
                        Column(Modifier.fillMaxSize()) {
                            // NavHost — в weight-боксе над таббаром; при видимом таббаре инсет
                            // навбара считается поглощённым.
                            Box(
                                Modifier
                                    .weight(1f)
                                    .then(if (tab != null && signedIn) Modifier.consumeWindowInsets(WindowInsets.navigationBars) else Modifier),
                            ) {
                                // Only the sign-in state picks startRoute. Later moves come from
                                // explicit navigation: the signedIn effect sends the user to
                                // login, and LoginScreen's callback in AppNav sends them home.
                                AppNav(nav, startRoute = if (signedIn) "home" else "login", strings)
                            }
                            // Both checks are needed: a signed-out user never sees the bar, even
                            // on a route that maps to a tab.
                            if (tab != null && signedIn) {
                                // HOME pops home inclusive and pushes it again, which leaves a
                                // fresh home alone on the stack. SERVERS, PROFILE and BALANCE pop
                                // to home, so switching from home to servers to profile leaves
                                // home then profile, and back returns home. ORDER pops nothing, so
                                // back from the order screen returns to the tab it was opened
                                // from.
                                BottomNav(tab, onSelect = { t -> when (t) {
                                    Tab.HOME -> nav.navigate("home") { popUpTo("home") { inclusive = true } }
                                    Tab.SERVERS -> nav.navigate("servers") { popUpTo("home"); launchSingleTop = true }
                                    Tab.PROFILE -> nav.navigate("profile") { popUpTo("home"); launchSingleTop = true }
                                    Tab.ORDER -> nav.navigate("order") { launchSingleTop = true }
                                    Tab.BALANCE -> nav.navigate("balance") { popUpTo("home"); launchSingleTop = true }
                                } })
                            }
                        }
                        // Проверка обновления — только для вошедшего.
                        if (signedIn) UpdateGate(lang)
                        // Диалог с логом прошлого падения.
                        crashText?.let { body ->
                            val clipboard = LocalClipboardManager.current
                            // The dialog is built only while crashText is non-null. Tapping
                            // outside and cancel both clear it, and copy clears it after putting
                            // the text on the clipboard.
                            AlertDialog(
                                onDismissRequest = { crashText = null },
                                title = { Text(strings.crashTitle) },
                                text = {
                                    Column {
                                        Text(strings.crashHint)
                                        // Первые строки трейса.
                                        val head = body.lineSequence().take(8).joinToString("\n")
                                        // Only the first eight lines are shown, but the copy
                                        // button puts the whole body on the clipboard.
                                        Text(head, color = P.muted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
                                    }
                                },
                                confirmButton = {
                                    TextButton(onClick = {
                                        clipboard.setText(AnnotatedString(body))
                                        crashText = null
                                    }) { Text(strings.crashCopy) }
                                },
                                dismissButton = {
                                    TextButton(onClick = { crashText = null }) { Text(strings.cancel) }
                                },
                                containerColor = P.card,
                            )
                        }
                        // Гейт безопасности: без пина — установка, иначе — запрос пина.
                        // Назад — только в фон.
                        if (gate) {
                            // This handler is composed after the NavHost and only while the gate
                            // is up, so it takes back presses before navigation does. The app goes
                            // to the background instead of revealing the content under the gate.
                            BackHandler { moveTaskToBack(true) }
                            // The onDone callback is empty. The setup screen goes away only when
                            // lock.hasPin or lock.locked changes and the gate turns false.
                            if (!hasPin) PinSetupScreen(onDone = {})
                            else LockScreen()
                        }
                        // Вводный тур — пока не показан; поверх всего, в том числе гейта.
                        var introPending by remember { mutableStateOf(!uz.cstop.panel.ui.Intro.shown) }
                        // Intro.shown is read once when introPending is first remembered; after
                        // that only onDone hides the tour. It is composed last in the Surface, so
                        // it draws over the gate.
                        if (introPending) IntroScreen(onDone = { introPending = false })
                    }
                }
            }
        }
    }

    /**
     * A repeated launch of the existing activity, such as a second push tap, comes here. The new
     * id replaces any pending one in openServer, and the LaunchedEffect in onCreate does the
     * navigation.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        takeServerId(intent)
    }

    // Достаёт serverId (Long) из push-интента в StateFlow; LaunchedEffect уводит на экран сервера.
    private fun takeServerId(i: Intent?) {
        // extras.get takes any value type. Converting it to text and then to Long accepts both a
        // Long extra and a numeric string. For example, 42L and "42" both give 42, while "abc"
        // gives null and the method returns. A missing intent, missing extras or a missing key
        // also return early.
        val raw = i?.extras?.get("server_id") ?: return
        val id = raw.toString().toLongOrNull() ?: return
        // Zero and negative ids are dropped, which matches the id > 0 check in the navigation
        // effect.
        if (id > 0) openServer.value = id
    }

    /**
     * Starts a coroutine in the caller's scope that gets a web link for path from auth and opens
     * it outside the app. Any exception from either step becomes a long Toast with the localized
     * error text. The Job is returned so the caller can cancel it.
     */
    private fun onSite(scope: kotlinx.coroutines.CoroutineScope, strings: Strings, path: String): Job =
        scope.launch {
            try { openExternal(this@MainActivity, App.instance.auth.webLink(path)) }
            catch (e: Exception) { Toast.makeText(this@MainActivity, e.errorText(strings), Toast.LENGTH_LONG).show() }
        }
}

/**
 * Declares every route. Numeric path arguments are typed LongType, so a route only matches when
 * that segment parses as a Long. That is why several handlers can assert the arguments bundle with
 * !!.
 */
@Composable
private fun AppNav(nav: NavHostController, startRoute: String, strings: Strings) {
    NavHost(nav, startRoute) {
        composable("login") {
            // After login the whole stack is cleared before home is pushed, so back from home
            // leaves the app instead of showing login again.
            LoginScreen({ nav.navigate("home") { popUpTo(0) { inclusive = true } } })
        }
        composable("home") {
            // Callbacks are passed by position, in the order HomeScreen declares them. Each uses
            // launchSingleTop so a quick double tap does not push the same screen twice.
            HomeScreen(
                { nav.navigate("servers") { launchSingleTop = true } },
                { nav.navigate("balance") { launchSingleTop = true } },
                { nav.navigate("shop") { launchSingleTop = true } },
                { nav.navigate("web") { launchSingleTop = true } },
                { nav.navigate("mon") { launchSingleTop = true } },
                { nav.navigate("projects") { launchSingleTop = true } },
                { nav.navigate("kb") { launchSingleTop = true } },
                { nav.navigate("telegram") { launchSingleTop = true } },
                { nav.navigate("order") { launchSingleTop = true } },
            )
        }
        composable("balance") {
            BalanceScreen({ nav.popBackStack() }, { nav.navigate("shop") })
        }
        composable("shop") {
            ShopScreen({ nav.popBackStack() }, { nav.navigate("balance") { launchSingleTop = true } }, { nav.navigate("purchases") { launchSingleTop = true } })
        }
        composable("web") {
            WebScreen({ nav.popBackStack() }, { nav.navigate("web-order") }, { id -> nav.navigate("web/$id") })
        }
        composable("web-order") {
            // The order form is popped before the new site is opened, so back from the site card
            // returns to the web list and not to the form. A null id just closes the form.
            WebOrderScreen({ nav.popBackStack() }, { nav.navigate("balance") }, { id -> nav.popBackStack(); if (id != null) nav.navigate("web/$id") })
        }
        composable("web/{wid}", arguments = listOf(navArgument("wid") { type = NavType.LongType })) { e ->
            val wid = e.arguments!!.getLong("wid")
            // The wid extracted from the route is passed into the site card; its last callback
            // opens balance for top-ups.
            WebSiteScreen(wid, { nav.popBackStack() }, { nav.navigate("balance") })
        }
        composable("mon") {
            MonListScreen({ nav.popBackStack() }, { nav.navigate("mon-add") }, { id -> nav.navigate("mon/$id") })
        }
        composable("mon-add") {
            // Same pattern as web-order: the add form is removed first, and the card opens only
            // for a positive id.
            MonAddScreen({ nav.popBackStack() }, { id -> nav.popBackStack(); if (id > 0) nav.navigate("mon/$id") })
        }
        composable("mon/{mid}", arguments = listOf(navArgument("mid") { type = NavType.LongType })) { e ->
            val mid = e.arguments!!.getLong("mid")
            // The last callback jumps from the monitoring card straight into a server card through
            // the same server/{id} route that push taps use.
            MonCardScreen(mid, { nav.popBackStack() }, { nav.navigate("mon/$mid/promo") }, { id -> nav.navigate("server/$id") })
        }
        composable("mon/{mid}/promo", arguments = listOf(navArgument("mid") { type = NavType.LongType })) { e ->
            val mid = e.arguments!!.getLong("mid")
            PromoScreen(mid, { nav.popBackStack() }, { nav.navigate("balance") })
        }
        composable("projects") {
            ProjectsScreen({ nav.popBackStack() }, { nav.navigate("project-new") }, { id -> nav.navigate("project/$id") })
        }
        composable("project-new") {
            // A null id puts ProjectEditScreen in create mode. A positive result replaces the form
            // with the new project's card.
            ProjectEditScreen(null, { nav.popBackStack() }, { id -> nav.popBackStack(); if (id > 0) nav.navigate("project/$id") })
        }
        composable("project/{pid}", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            val pid = e.arguments!!.getLong("pid")
            // All three sub-routes reuse pid from this entry, so they share the project id without
            // another lookup.
            ProjectScreen(pid, { nav.popBackStack() }, { nav.navigate("project/$pid/edit") }, { nav.navigate("project/$pid/news") }, { nav.navigate("project/$pid/reviews") })
        }
        composable("project/{pid}/edit", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            val pid = e.arguments!!.getLong("pid")
            // In edit mode saving only pops back to the project card, which is already on the
            // stack.
            ProjectEditScreen(pid, { nav.popBackStack() }, { nav.popBackStack() })
        }
        composable("project/{pid}/news", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            NewsScreen(e.arguments!!.getLong("pid"), { nav.popBackStack() })
        }
        composable("project/{pid}/reviews", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            ReviewsScreen(e.arguments!!.getLong("pid"), { nav.popBackStack() })
        }
        composable("telegram") { TgScreen({ nav.popBackStack() }, { nav.navigate("balance") }) }
        // Categories and articles use separate prefixes, kb/c and kb/a, so one slug can name a
        // category and an article without clashing. Category screens open articles through the
        // same article route.
        composable("kb") { KbScreen({ nav.popBackStack() }, { slug -> nav.navigate("kb/c/$slug") }, { slug -> nav.navigate("kb/a/$slug") }) }
        composable("kb/c/{slug}") { e ->
            val slug = e.arguments!!.getString("slug")!!
            KbCategoryScreen(slug, { nav.popBackStack() }, { s -> nav.navigate("kb/a/$s") })
        }
        composable("kb/a/{slug}") { e ->
            val slug = e.arguments!!.getString("slug")!!
            KbArticleScreen(slug, onBack = { nav.popBackStack() })
        }
        composable("purchases") { PurchasesScreen({ nav.popBackStack() }, { nav.navigate("shop") { launchSingleTop = true } }) }
        composable("servers") {
            ServersScreen(
                onOpen = { id -> nav.navigate("server/$id") },
                onOrder = { nav.navigate("order") },
            )
        }
        composable("server/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            val id = e.arguments?.getLong("id") ?: 0L
            ServerScreen(
                id, onBack = { if (!nav.popBackStack()) nav.navigate("home") },
                onOpenSection = { sec -> nav.navigate("server/$id/$sec") },
                onOpenFiles = { p -> nav.navigate("server/$id/file?path=${Uri.encode(p)}") },
            )
        }
        composable(
            "server/{id}/{section}",
            arguments = listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("section") { type = NavType.StringType },
            ),
        ) { e ->
            val id = e.arguments?.getLong("id") ?: 0L
            // The trailing Unit makes the lambda a () -> Unit; without it the type would be () ->
            // Boolean from popBackStack, which the screens' onBack parameters are not declared to
            // take.
            val back = { nav.popBackStack(); Unit }
            // Section names come from ServerScreen's onOpenSection. A name not listed here
            // composes nothing for this entry.
            when (e.arguments?.getString("section")) {
                "billing" -> BillingScreen(id, back)
                "plugins" -> PluginsScreen(id, back)
                "metrics" -> MetricsScreen(id, back)
                "stats" -> StatsScreen(id, back)
                "config" -> ConfigScreen(id, onBack = back) { p -> nav.navigate("server/$id/file?path=${Uri.encode(p)}") }
                "files" -> FilesScreen(id, "", onBack = back)
                "access" -> AccessScreen(id, back)
                "backups" -> BackupsScreen(id, back)
                "events" -> EventsScreen(id, onBack = back)
                "hltv" -> HltvScreen(id, back)
                "network" -> NetworkScreen(id, back)
                "schedule" -> ScheduleScreen(id, back)
                "coowners" -> CoownersScreen(id, back)
                "build" -> BuildScreen(id, back)
                "assistant" -> AssistantScreen(id, back)
            }
        }
        // The path query argument defaults to an empty string, so server/{id}/file without a query
        // opens the root as well.
        composable(
            "server/{id}/file?path={path}",
            arguments = listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("path") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { e ->
            val id = e.arguments?.getLong("id") ?: 0L
            val p = e.arguments?.getString("path") ?: ""
            FilesScreen(id, p, onBack = { nav.popBackStack() })
        }
        composable("order") {
            // popUpTo("home") without inclusive drops the order form and anything above home. Back
            // from the new server card therefore lands on home.
            OrderScreen(onCreated = { id -> nav.navigate("server/$id") { popUpTo("home") } }, onBack = { nav.popBackStack() })
        }
        composable("console/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            val id = e.arguments?.getLong("id") ?: 0L
            ConsoleScreen(id, onBack = { nav.popBackStack() })
        }
        composable("profile") {
            // The three callbacks open devices, PIN change and balance, in ProfileScreen's
            // parameter order.
            ProfileScreen({ nav.navigate("devices") }, { nav.navigate("pin-change") }, { nav.navigate("balance") })
        }
        composable("pin-change") {
            // The context is read during composition because the onDone callback runs outside it,
            // where LocalContext cannot be read.
            val ctx = LocalContext.current
            // With change set, the same screen used by the gate changes the existing PIN and
            // offers a cancel path. Both outcomes pop back to profile, and success shows a short
            // Toast.
            PinSetupScreen(
                change = true,
                onDone = { Toast.makeText(ctx, strings.pinChanged, Toast.LENGTH_SHORT).show(); nav.popBackStack() },
                onCancel = { nav.popBackStack() },
            )
        }
        composable("devices") { DevicesScreen({ nav.popBackStack() }) }
    }
}
