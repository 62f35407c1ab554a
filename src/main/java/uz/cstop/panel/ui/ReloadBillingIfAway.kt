package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.data.BillingInfo
import uz.cstop.panel.data.OwnIp

/** Баланс/IP обновляются только после возврата в приложение с оплаты. */
internal suspend fun reloadBillingIfAway(
    vm: SectionVM<Pair<BillingInfo, OwnIp?>>,
    away: MutableState<Boolean>,
) {
    // Without a pending payment trip the balance is not reloaded, so an ordinary return costs no
    // request.
    if (!away.value) return
    away.value = false
    vm.reload()
}
