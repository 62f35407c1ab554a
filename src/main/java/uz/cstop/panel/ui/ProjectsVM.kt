/*
 * Keeps the project list and its load error as observable state; load fetches the list inside the
 * view model's coroutine scope.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ProjectList

class ProjectsVM : ViewModel() {
    val data = MutableStateFlow<ProjectList?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    fun load(): Job = viewModelScope.launch {
        try {
            data.value = App.instance.projects.list()
            // A later successful reload clears an error left by an earlier failed one.
            error.value = null
        } catch (e: Exception) {
            // keep showing already loaded data instead of an error
            if (data.value == null) error.value = e
        }
    }
}
