/*
 * Shows r's copiedShort text as a snackbar, suspending until it is dismissed.
 */
package uz.cstop.panel.ui

import androidx.compose.material3.SnackbarHostState

suspend fun showCopiedMessage(snack: SnackbarHostState, r: Scr) {
    snack.showSnackbar(r.copiedShort)
}
