/*
 * Refreshes the view model, then waits 30 seconds, repeating until the coroutine is cancelled.
 */
package uz.cstop.panel.ui

import kotlinx.coroutines.delay

suspend fun refreshForever(vm: ServersVM) {
    while (true) {
        vm.refresh()
        delay(30_000)
    }
}
