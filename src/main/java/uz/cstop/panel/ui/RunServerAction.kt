/*
 * Runs one server action, reports it in a snackbar, then refreshes the list.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.SnackbarHostState
import uz.cstop.panel.data.Server

suspend fun runServerAction(
    server: Server,
    act: String,
    snack: SnackbarHostState,
    strings: Strings,
    vm: ServersVM
) {
    // Exceptions become an error outcome, so failures are still reported and followed by a
    // refresh.
    val outcome = try {
        runAction(server.id, act)
    } catch (e: Exception) {
        ActionOutcome(null, false, e)
    }
    // Error text comes first, then the outcome's message, then taskDone.
    val message = outcome.error?.let { errorText(it, strings) }
        ?: outcome.message ?: strings.taskDone
    // This suspends until the snackbar is dismissed, so the refresh below runs only afterwards.
    snack.showSnackbar(message)
    vm.refresh()
}
