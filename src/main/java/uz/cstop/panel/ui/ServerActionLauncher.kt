/*
 * A (String) -> Unit callback that launches runServerAction for the bound server in the given
 * scope for each action name, so several calls can run at once.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import uz.cstop.panel.data.Server

class ServerActionLauncher(
    private val scope: CoroutineScope,
    private val server: Server,
    private val snack: SnackbarHostState,
    private val strings: Strings,
    private val vm: ServersVM
) : (String) -> Unit {
    override fun invoke(act: String) {
        scope.launch { runServerAction(server, act, snack, strings, vm) }
    }
}
