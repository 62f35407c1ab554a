/*
 * Holds review state for one project id as observable flows: load fetches reviews into data, and
 * reply posts a reply, then reloads. Load errors go to error, reply errors go to fail, and busy is
 * true only while a reply request runs.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.Reviews

class ReviewsVM(val pid: Long) : ViewModel() {
    val data    = MutableStateFlow<Reviews?>(null)
    val error   = MutableStateFlow<Throwable?>(null)
    val message = MutableStateFlow<String?>(null)
    val fail    = MutableStateFlow<Throwable?>(null)
    val busy    = MutableStateFlow(false)

    fun load(): Job = viewModelScope.launch {
        try {
            data.value = App.instance.projects.reviews(pid)
            error.value = null
        } catch (e: Exception) {
            // Only surface the error when there is nothing cached to show
            if (data.value == null) error.value = e
        }
    }

    fun reply(rid: Long, text: String, ok: () -> Unit): Job = viewModelScope.launch {
        busy.value = true
        try {
            val r = App.instance.projects.reply(pid, rid, text)
            message.value = r.message
            ok()
            // load launches its own coroutine in viewModelScope, so this reply job ends and clears
            // busy without waiting for the reload.
            load()
        } catch (e: Exception) { fail.value = e
        } finally { busy.value = false }
    }
}
