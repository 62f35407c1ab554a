package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.App
import uz.cstop.panel.data.TgChat
import uz.cstop.panel.data.TgSettings

/**
 * Sends a copy of the current settings with only the color replaced, so st itself is not modified
 * here.
 */
private suspend fun saveChatSheet(
    chat: TgChat,
    color: String,
    st: MutableState<TgSettings>,
    lang: MutableState<String>,
): String {
    return App.instance.tg.chat(chat.chatId, st.value.copy(color = color), lang.value).message
}
