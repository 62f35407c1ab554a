/*
 * Loads the web list into a state flow, keeping the last good list when a reload fails.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.WebList

class WebListVM : ViewModel() {
    val data = MutableStateFlow<WebList?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    fun load() = viewModelScope.launch {
        // Errors surface only until the first successful load.
        try { data.value = App.instance.web.list(); error.value = null }
        catch (e: Exception) { if (data.value == null) error.value = e }
    }
}
