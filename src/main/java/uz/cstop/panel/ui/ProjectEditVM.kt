/*
 * Keeps the state of a create-or-edit project screen in state flows. Init loads the form and, when
 * an id is given, the current project. Save submits a draft and reports field errors, a failure or
 * completion.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.Project
import uz.cstop.panel.data.ProjectDraft
import uz.cstop.panel.data.ProjectForm

class ProjectEditVM(val id: Long?) : ViewModel() {
    val form = MutableStateFlow<ProjectForm?>(null)
    val card = MutableStateFlow<Project?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val busy = MutableStateFlow(false)
    val fields = MutableStateFlow<Map<String, String>>(emptyMap())
    val fail = MutableStateFlow<Throwable?>(null)
    val done = MutableStateFlow<Pair<Long, String>?>(null)

    init {
        load()
    }

    /**
     * Error is cleared only after both requests succeed. A failure in either keeps the earlier
     * form and card values.
     */
    fun load() = viewModelScope.launch {
        try {
            form.value = App.instance.projects.form()
            if (id != null) card.value = App.instance.projects.card(id)
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
    }

    fun save(d: ProjectDraft) = viewModelScope.launch {
        busy.value = true
        // Clears field errors from the previous attempt, so only this response's errors are shown.
        fields.value = emptyMap()
        try {
            // A null id creates the project. The reported id falls back to the edit id, then to
            // 0L.
            val r = if (id == null) App.instance.projects.create(d)
            else App.instance.projects.save(id, d)
            // done=Pair(id, message)
            done.value = Pair(r.id ?: id ?: 0L, r.message)
        } catch (e: ApiException) {
            // Per-field validation errors go to fields instead of fail.
            if (e.fields.isNotEmpty()) fields.value = e.fields else fail.value = e
        } catch (e: Exception) {
            fail.value = e
        } finally {
            busy.value = false
        }
    }
}
