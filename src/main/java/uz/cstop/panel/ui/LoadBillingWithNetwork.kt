/*
 * Pairs an id's billing with the dedicated IP from its network data.
 */
package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.BillingInfo
import uz.cstop.panel.data.OwnIp

/** Баланс + dedicated IP из network. */
internal suspend fun loadBillingWithNetwork(id: Long): Pair<BillingInfo, OwnIp?> {
    val b = App.instance.owner.billing(id)
    // Network failures yield a null IP, while billing errors still propagate.
    val ip = try {
        App.instance.owner.network(id).dedicated
    } catch (e: Exception) {
        null
    }
    return b to ip
}
