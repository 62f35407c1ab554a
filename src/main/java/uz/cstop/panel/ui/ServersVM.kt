package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.Server

class ServersVM : ViewModel() {
    /**
     * A null list means no load has succeeded yet.
     */
    val list = MutableStateFlow<List<Server>?>(null); val error = MutableStateFlow<Throwable?>(null); val refreshing = MutableStateFlow(false); val updatedAt = MutableStateFlow("")
    /**
     * A failure keeps the previous list and timestamp; error is cleared only after a successful
     * load.
     */
    suspend fun refresh() { try { list.value = app.servers.list(); error.value = null; updatedAt.value = fmtTimeNow() } catch (e: Exception) { error.value = e } }
    fun pull(): Job = viewModelScope.launch { refreshing.value = true; refresh(); refreshing.value = false }

    /** Refreshes every 30 s until cancelled (the screen runs it while started). */
    suspend fun refreshLoop() = refreshForever(this)

    /** A quick start, stop or restart from the list, through [runAction]; a failed task is a failure. */
    suspend fun action(id: Long, act: String): Result<ActionOutcome> = runCatching {
        runAction(id, act).also { if (!it.ok) throw ApiException("task_failed", it.message.orEmpty(), 200) }
    }
}
