/*
 * When the effect leaves composition, detaches the lifecycle observer from its owner and stops the
 * view model's console socket.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class ConsoleDisposer(
    private val owner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val vm: ConsoleVM,
) : DisposableEffectResult {
    override fun dispose() {
        owner.lifecycle.removeObserver(observer)
        vm.socket.stop()
    }
}
