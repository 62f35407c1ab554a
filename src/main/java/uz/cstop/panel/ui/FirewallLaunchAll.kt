package uz.cstop.panel.ui

import androidx.compose.runtime.MutableLongState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Firewall section içində bütün polling/refresh/clock loop-larını başladır.
 * Hər interval ayrı coroutine-də, eyni scope altında sonsuz işləyir.
 */
internal fun CoroutineScope.firewallLaunchAll(
    vm: FwVM,
    now: MutableLongState,
) {
    // Separate children, so a suspended refresh doesn't hold up polling or the clock; cancelling
    // the scope stops all.
    launch { firewallRefreshLoop(vm) }
    launch { firewallPollLoop(vm) }
    launch { firewallClockLoop(now) }
}
