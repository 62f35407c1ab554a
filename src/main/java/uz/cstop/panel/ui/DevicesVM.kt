/*
 * Holds the device list, the last error and a busy flag as state flows for the UI, and runs the
 * device actions in viewModelScope. The mutating actions go through guarded, which sets busy while
 * they run and stores any exception in error. load refreshes the list without touching busy.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.data.Device

/** Список устройств, отзыв сессий, выход. */
class DevicesVM : ViewModel() {
    /**
     * Null until the first successful load, so the UI can tell "not loaded yet" apart from an
     * empty list.
     */
    val list = MutableStateFlow<List<Device>?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val message = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)

    /**
     * A successful fetch clears error, and a failure keeps the previous list.
     */
    fun load(): Job = viewModelScope.launch {
        try {
            list.value = app.auth.devices()
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
    }

    /**
     * done receives the count from revokeOthers before the list is refetched; if a step throws,
     * the steps after it are skipped.
     */
    fun revokeOthers(done: (Int) -> Unit) = guarded {
        val n = app.auth.revokeOthers()
        done(n)
        list.value = app.auth.devices()
    }

    fun remove(d: Device) = guarded {
        // Removing the current device logs out instead of deleting it, and the list is not
        // refetched.
        if (d.current) { app.auth.logout(); return@guarded }
        app.auth.deleteDevice(d.id)
        list.value = app.auth.devices()
    }

    fun logout() = guarded { app.auth.logout() }

    /**
     * busy is reset in finally, so it returns to false even when block throws.
     */
    private fun guarded(block: suspend () -> Unit): Job = viewModelScope.launch {
        busy.value = true
        try {
            block()
        } catch (e: Exception) {
            error.value = e
        } finally {
            busy.value = false
        }
    }
}
