package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.data.ConsoleSocket
import uz.cstop.panel.data.Hints

/** One live console, owned by the VM. */
class ConsoleVM(val id: Long) : ViewModel() {
    val socket = ConsoleSocket(id, app.servers, app.client, viewModelScope)
    /** Hint rules for the console lines; empty until loaded. */
    val hints = MutableStateFlow(Hints())
    /** Whether the "console_send" permission is held. */
    val canSend = MutableStateFlow(false)
    val name = MutableStateFlow("")

    /**
     * The two lookups are separate, so a failed card leaves name and canSend at their defaults
     * while hints still load.
     */
    init {
        viewModelScope.launch {
            // A failed lookup leaves the defaults in place.
            try {
                val s = app.servers.card(id)
                name.value = s.name
                canSend.value = s.can("console_send")
            } catch (e: Exception) {
            }
            // When this fails, hints stays as an empty Hints().
            try {
                hints.value = app.servers.hints(id)
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Stopping here ends the socket when the VM is cleared, as well as when the screen effect is
     * disposed.
     */
    override fun onCleared() = socket.stop()
}
