package uz.cstop.panel.ui

import uz.cstop.panel.App
import uz.cstop.panel.data.TgSub

/**
 * Deletes by id alone and returns the result's message text.
 */
private suspend fun deleteSub(sub: TgSub): String {
    return App.instance.tg.deleteSub(sub.id).message
}
