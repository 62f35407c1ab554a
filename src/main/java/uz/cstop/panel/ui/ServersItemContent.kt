/*
 * Adds one row per server to a lazy list and gives each row remembered action objects built from
 * the callback, scope, snackbar and view model passed in.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import uz.cstop.panel.data.Server

fun LazyListScope.serversItemContent(
    servers: List<Server>,
    onOpen: (Long) -> Unit,
    scope: CoroutineScope,
    r: Scr,
    s: Strings,
    vm: ServersVM,
    snack: SnackbarHostState
) {
    // Each remember keeps its action object across recompositions until one of its listed keys
    // changes, so ServerRow gets the same instances while those inputs stay equal.
    items(servers) { server ->
        // snack is deliberately not a key of the remembered actions
        val openAction = remember(onOpen, server) { OpenServerAction(onOpen, server) }; val snackAction = remember(scope, r) { CopiedShortAction(scope, snack, r) }; val vmAction = remember(scope, server, s, vm) { ServerActionLauncher(scope, server, snack, s, vm) }; ServerRow(server, openAction, snackAction, vmAction)
    }
}
