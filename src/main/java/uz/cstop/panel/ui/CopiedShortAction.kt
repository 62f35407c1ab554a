/*
 * A plain () -> Unit callback that shows the copied snackbar by launching a coroutine in the given
 * scope.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CopiedShortAction(
    private val scope: CoroutineScope,
    private val snack: SnackbarHostState,
    private val r: Scr
) : () -> Unit {
    override fun invoke() {
        launchCopied()
    }

    private fun launchCopied() {
        scope.launch { showCopiedMessage(snack, r) }
    }
}
