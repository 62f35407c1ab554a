/*
 * Fetches the list through App.instance.mon into a StateFlow the list screen observes. Each load
 * call launches a separate coroutine in viewModelScope.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.MonList

class MonListVM : ViewModel() {
    val data = MutableStateFlow<MonList?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    fun load() = viewModelScope.launch {
        try {
            data.value = App.instance.mon.list()
            // Clearing error after a success lets a screen that failed earlier recover.
            error.value = null
        } catch (e: Exception) {
            if (data.value == null) error.value = e   // only surface if nothing to show
        }
    }
}
