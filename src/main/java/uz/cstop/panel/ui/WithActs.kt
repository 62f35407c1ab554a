package uz.cstop.panel.ui

import uz.cstop.panel.data.ActionInfo
import uz.cstop.panel.data.Server

/** Обёртка: данные + доступные действия и карточка сервера. */
data class WithActs<T>(val data: T, val acts: Map<String, ActionInfo>, val card: Server? = null) {
    /**
     * False when the action is absent or its allowed flag is false or null.
     */
    fun can(act: String): Boolean = acts[act]?.allowed == true
}
