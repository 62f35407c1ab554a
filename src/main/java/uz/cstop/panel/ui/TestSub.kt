package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.TgSub

/**
 * Only the sub's id is sent, not its other fields.
 */
private suspend fun testSub(sub: TgSub): String {
    return App.instance.tg.test(sub.id).message
}
