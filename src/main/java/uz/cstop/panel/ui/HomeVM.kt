package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.data.User

/** Главная: профиль текущего пользователя. */
class HomeVM : ViewModel() {
    val user = MutableStateFlow<User?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    /** Ошибка, которую надо показать поверх уже открытого экрана (в отличие от [error]). */
    val toast = MutableStateFlow<Throwable?>(null)

    /**
     * Each call starts a new coroutine; an earlier one still running is not cancelled, so the last
     * one to finish sets the state.
     */
    fun load() = viewModelScope.launch {
        try {
            user.value = app.auth.me()
            // Clearing the error only after a successful fetch lets a retry hide the error screen.
            error.value = null
        } catch (e: Exception) {
            // Если профиль уже есть — оставляем его, ошибку не показываем.
            if (user.value == null) error.value = e
        }
    }

    /**
     * Запрашивает у бэка ссылку на раздел [to] сайта и отдаёт её в [open].
     */
    fun openOnSite(to: String, open: (String) -> Unit) = viewModelScope.launch {
        try {
            // A failure of open itself also lands in the catch and shows up as a toast.
            open(app.auth.webLink(to))
        } catch (e: Exception) {
            // Без ссылки раздел не открыть — сообщаем тостом.
            toast.value = e
        }
    }
}
