package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import uz.cstop.panel.App
import uz.cstop.panel.data.ActionInfo
import uz.cstop.panel.data.Server

/**
 * Any failure fetching actions leaves an empty menu rather than propagating; only allowed start,
 * stop or restart entries are kept.
 */
private suspend fun loadServerMenu(server: Server, menu: MutableState<List<ActionInfo>>) {
    val actions = try {
        App.instance.servers.actions(server.id).filter {
            it.allowed && it.act in setOf("start", "stop", "restart")
        }
    } catch (_: Exception) {
        emptyList()
    }
    menu.value = actions
}

/** The list's quick menu for this server (its long press): the allowed start, stop and restart. */
suspend fun Server.actions(): List<ActionInfo> = mutableStateOf(emptyList<ActionInfo>()).also { loadServerMenu(this, it) }.value
