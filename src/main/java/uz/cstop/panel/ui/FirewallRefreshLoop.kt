package uz.cstop.panel.ui

import kotlinx.coroutines.delay

/**
 * Firewall section yaşadığı müddətdə vm 30 saniyədən bir yenilənir (sonsuz cycle).
 */
internal suspend fun firewallRefreshLoop(vm: FwVM) {
    while (true) {
        vm.refresh()
        // delay is a cancellation point, so cancelling the scope ends this loop.
        delay(30_000)
    }
}
