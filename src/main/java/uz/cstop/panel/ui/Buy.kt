package uz.cstop.panel.ui

import java.util.UUID
import uz.cstop.panel.App

/**
 * A fresh random UUID is made on every call, so each call sends a different value.
 */
private suspend fun buy(k: String): String {
    return App.instance.tg.buy(k, UUID.randomUUID().toString()).message
}
