/*
 * Backs one project screen by id and runs its service calls in viewModelScope. load fills card and
 * sets error only while no card is loaded. delete puts the server's message in message, and
 * failures from delete and openOnSite land in fail.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.Project

class ProjectVM(val id: Long) : ViewModel() {

    val card = MutableStateFlow<Project?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val message = MutableStateFlow<String?>(null)
    val fail = MutableStateFlow<Throwable?>(null)

    fun load() = viewModelScope.launch {
        try {
            card.value = App.instance.projects.card(id)
            error.value = null
        } catch (e: Exception) {
            // Keep showing an already loaded card instead of the error
            if (card.value == null) error.value = e
        }
    }

    fun delete(done: () -> Unit) = viewModelScope.launch {
        try {
            message.value = App.instance.projects.delete(id).message
            // done is called only when delete returned without throwing; on failure it is skipped
            // and fail is set instead.
            done()
        } catch (e: Exception) {
            fail.value = e
        }
    }

    fun openOnSite(to: String, open: (String) -> Unit) = viewModelScope.launch {
        try {
            open(App.instance.auth.webLink(to))
        } catch (e: Exception) {
            fail.value = e
        }
    }

}
