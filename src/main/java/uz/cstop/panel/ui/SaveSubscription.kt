package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.TgSub

/**
 * Returns only the message text of the result, not the result object.
 */
private suspend fun saveSubscription(sub: TgSub): String {
    return App.instance.tg.saveSub(sub).message
}
