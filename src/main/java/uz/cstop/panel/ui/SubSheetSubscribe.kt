package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.App
import uz.cstop.panel.data.TgSub

/**
 * A blank address is sent as null rather than as an empty or whitespace string.
 */
private suspend fun subSheetSubscribe(
    sub: TgSub,
    chatId: MutableState<Long>,
    serverId: MutableState<Long>,
    address: MutableState<String>,
): String {
    return App.instance.tg.subscribe(chatId.value, serverId.value, address.value.ifBlank { null }, sub).message
}
