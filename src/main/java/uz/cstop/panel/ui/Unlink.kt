package uz.cstop.panel.ui

import uz.cstop.panel.App

/**
 * Takes no arguments and returns the result's message text.
 */
private suspend fun unlink(): String {
    return App.instance.tg.unlink().message
}
