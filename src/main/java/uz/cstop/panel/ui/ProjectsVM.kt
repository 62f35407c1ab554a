package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ProjectList

class ProjectsVM : ViewModel() {
    private val _data = MutableStateFlow<ProjectList?>(null)
    private val _error = MutableStateFlow<Throwable?>(null)
    val data = _data
    val error = _error

    fun load(): Job = viewModelScope.launch {
        try {
            _data.value = App.instance.projects.list()
            // A successful reload clears any earlier error, so fresh data is never shown beside a
            // stale failure.
            _error.value = null
        } catch (e: Exception) {
            // keep showing already loaded data instead of an error
            if (_data.value == null) _error.value = e
        }
    }
}
