/*
 * Opens the web balance top-up page for a sum and marks away, so reloadBillingIfAway refreshes
 * billing on return.
 */
package uz.cstop.panel.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import uz.cstop.panel.App
import uz.cstop.panel.data.BillingInfo
import uz.cstop.panel.data.OwnIp

/** Пополнение через сайт. */
internal suspend fun startBillingTopUp(
    context: Context,
    need: Long,
    vm: SectionVM<Pair<BillingInfo, OwnIp?>>,
    away: MutableState<Boolean>,
) {
    try {
        // Set before opening, so the return check sees it.
        away.value = true
        val url = App.instance.auth.webLink("/cabinet/balance/topup?sum=$need")
        openInApp(context, url)
    } catch (e: Exception) {
        // On failure the flag is cleared and the error is stored in vm.error.
        away.value = false
        vm.error.value = e
    }
}
