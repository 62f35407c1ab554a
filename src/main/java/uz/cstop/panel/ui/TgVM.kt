package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.MonServer
import uz.cstop.panel.data.TgInfo

/**
 * State of the Tg integration: its info, the monitored servers, and the ops
 * run against it.
 */
class TgVM : ViewModel() {
    val info = MutableStateFlow<TgInfo?>(null)
    val mine = MutableStateFlow<List<MonServer>>(emptyList())
    val error = MutableStateFlow<Throwable?>(null)

    /** Tag of the op in flight, null when idle. */
    val busy = MutableStateFlow<String?>(null)

    /** Latest non-blank message returned by an op. */
    val message = MutableStateFlow<String?>(null)
    val fail = MutableStateFlow<Throwable?>(null)

    fun load() = viewModelScope.launch {
        try {
            info.value = App.instance.tg.info()
            error.value = null
            // Skip the re-fetch once loaded.
            if (mine.value.isNotEmpty()) return@launch
            mine.value = try {
                App.instance.mon.list().servers
            } catch (_: Exception) {
                // A failed listing leaves the list empty rather than raising an error.
                emptyList()
            }
        } catch (e: Exception) {
            // Only a failure before any info was loaded is surfaced; once info exists, a later
            // refresh failure keeps the stale info and the previous error state.
            if (info.value == null) error.value = e
        }
    }

    /** Run an op under [busy], surface its non-blank message, then reload. */
    fun run(tag: String, ok: () -> Unit = {}, block: suspend () -> String) =
        viewModelScope.launch {
            busy.value = tag
            try {
                block().takeIf { it.isNotBlank() }?.let { message.value = it }
                ok()
                // Reload runs only after the op and ok succeed; load keeps mine if it is already
                // non-empty, so only info is refreshed.
                load()
            } catch (e: Exception) {
                // Op failures go to fail, not error, so a failed op never replaces the loaded view
                // with the load error.
                fail.value = e
            } finally {
                // Cleared in finally so busy returns to null even when the op throws.
                busy.value = null
            }
        }
}
