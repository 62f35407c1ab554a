package uz.cstop.panel.ui

import android.content.Context
import androidx.compose.material3.SnackbarHostState
import uz.cstop.panel.App

/** Opens the balance top-up page for the missing amount; failures are shown in the snackbar. */
suspend fun openTopUpLink(ctx: Context, need: Long, snack: SnackbarHostState, s: Strings) {
    try {
        // The top-up page gets the missing amount as the sum query parameter.
        val url = App.instance.auth.webLink("/cabinet/balance/topup?sum=$need")
        openInApp(ctx, url)
    } catch (e: Exception) { snack.showSnackbar(errorText(e, s)) }
}
