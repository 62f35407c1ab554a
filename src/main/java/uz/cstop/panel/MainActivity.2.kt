package uz.cstop.panel

import android.net.Uri
import android.widget.Toast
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
import uz.cstop.panel.ui.PinSetupScreen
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
import uz.cstop.panel.ui.Strings
import uz.cstop.panel.ui.TgScreen
import uz.cstop.panel.ui.WebOrderScreen
import uz.cstop.panel.ui.WebScreen
import uz.cstop.panel.ui.WebSiteScreen

/**
 * Builds the whole navigation graph. Routes with a numeric id declare it as LongType, so the id in
 * the route string must be a plain number.
 */
@Composable
private fun AppNav(nav: NavHostController, start: String, strings: Strings) {
    NavHost(nav, start) {
        composable("login") {
            // Clearing the back stack up to and including its root means Back from home exits the
            // app instead of returning to login.
            LoginScreen({ nav.navigate("home") { popUpTo(0) { inclusive = true } } })
        }
        composable("home") {
            // launchSingleTop stops repeated taps from stacking duplicate copies of the same
            // destination.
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
            // The order screen is popped first so it is not left under the new site. A null id
            // means no site was created, and the user just returns to the list.
            WebOrderScreen({ nav.popBackStack() }, { nav.navigate("balance") }, { id -> nav.popBackStack(); if (id != null) nav.navigate("web/$id") })
        }
        composable("web/{wid}", arguments = listOf(navArgument("wid") { type = NavType.LongType })) { e ->
            val wid = e.arguments!!.getLong("wid")
            WebSiteScreen(wid, { nav.popBackStack() }, { nav.navigate("balance") })
        }
        composable("mon") {
            MonListScreen({ nav.popBackStack() }, { nav.navigate("mon-add") }, { id -> nav.navigate("mon/$id") })
        }
        composable("mon-add") {
            // The add screen is always popped. The new card opens only for a positive id, so zero
            // or negative means nothing was created.
            MonAddScreen({ nav.popBackStack() }, { id -> nav.popBackStack(); if (id > 0) nav.navigate("mon/$id") })
        }
        composable("mon/{mid}", arguments = listOf(navArgument("mid") { type = NavType.LongType })) { e ->
            val mid = e.arguments!!.getLong("mid")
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
            // Same rule as adding a monitor: the card opens only when the returned id is positive.
            ProjectEditScreen(null, { nav.popBackStack() }, { id -> nav.popBackStack(); if (id > 0) nav.navigate("project/$id") })
        }
        composable("project/{pid}", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            val pid = e.arguments!!.getLong("pid")
            ProjectScreen(pid, { nav.popBackStack() }, { nav.navigate("project/$pid/edit") }, { nav.navigate("project/$pid/news") }, { nav.navigate("project/$pid/reviews") })
        }
        composable("project/{pid}/edit", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            val pid = e.arguments!!.getLong("pid")
            ProjectEditScreen(pid, { nav.popBackStack() }, { nav.popBackStack() })
        }
        composable("project/{pid}/news", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            NewsScreen(e.arguments!!.getLong("pid"), { nav.popBackStack() })
        }
        composable("project/{pid}/reviews", arguments = listOf(navArgument("pid") { type = NavType.LongType })) { e ->
            ReviewsScreen(e.arguments!!.getLong("pid"), { nav.popBackStack() })
        }
        composable("telegram") { TgScreen({ nav.popBackStack() }, { nav.navigate("balance") }) }
        composable("kb") { KbScreen({ nav.popBackStack() }, { slug -> nav.navigate("kb/c/$slug") }, { slug -> nav.navigate("kb/a/$slug") }) }
        // The slug has no declared type, so it is read as a string and required to be present.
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
            // popBackStack returns Boolean, so the trailing Unit lets this lambda serve as a plain
            // Unit callback for every section screen.
            val mgmt = { nav.popBackStack(); Unit }
            // A section name not listed here renders nothing, leaving a blank destination on the
            // stack.
            when (e.arguments?.getString("section")) {
                "billing" -> BillingScreen(id, mgmt)
                "plugins" -> PluginsScreen(id, mgmt)
                "metrics" -> MetricsScreen(id, mgmt)
                "stats" -> StatsScreen(id, mgmt)
                "config" -> ConfigScreen(id, onBack = mgmt) { p -> nav.navigate("server/$id/file?path=${Uri.encode(p)}") }
                "files" -> FilesScreen(id, "", onBack = mgmt)
                "access" -> AccessScreen(id, mgmt)
                "backups" -> BackupsScreen(id, mgmt)
                "events" -> EventsScreen(id, onBack = mgmt)
                "hltv" -> HltvScreen(id, mgmt)
                "network" -> NetworkScreen(id, mgmt)
                "schedule" -> ScheduleScreen(id, mgmt)
                "coowners" -> CoownersScreen(id, mgmt)
                "build" -> BuildScreen(id, mgmt)
                "assistant" -> AssistantScreen(id, mgmt)
            }
        }
        composable(
            "server/{id}/file?path={path}",
            arguments = listOf(
                navArgument("id") { type = NavType.LongType },
                navArgument("path") { type = NavType.StringType; defaultValue = "" },
            ),
        ) { e ->
            val id = e.arguments?.getLong("id") ?: 0L
            // The fallback to an empty path keeps the screen's argument non-null even if the
            // bundle lacks the key.
            val p = e.arguments?.getString("path") ?: ""
            FilesScreen(id, p, onBack = { nav.popBackStack() })
        }
        composable("order") {
            // Popping back to home drops the order form, so Back from the new server returns to
            // home and not to a finished order.
            OrderScreen(onCreated = { id -> nav.navigate("server/$id") { popUpTo("home") } }, onBack = { nav.popBackStack() })
        }
        composable("console/{id}", arguments = listOf(navArgument("id") { type = NavType.LongType })) { e ->
            val id = e.arguments?.getLong("id") ?: 0L
            ConsoleScreen(id, onBack = { nav.popBackStack() })
        }
        composable("profile") {
            ProfileScreen({ nav.navigate("devices") }, { nav.navigate("pin-change") }, { nav.navigate("balance") })
        }
        composable("pin-change") {
            // The context is read during composition because the onDone callback runs outside it
            // and cannot read LocalContext there.
            val ctx = LocalContext.current
            PinSetupScreen(
                isChange = true,
                onDone = { Toast.makeText(ctx, strings.pinChanged, Toast.LENGTH_SHORT).show(); nav.popBackStack() },
                onBack = { nav.popBackStack() },
            )
        }
        composable("devices") { DevicesScreen({ nav.popBackStack() }) }
    }
}
