/*
 * Loads the knowledge-base home data into home on creation. Calling load() again retries, clearing
 * error on success and setting it on failure.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.KbHome

class KbVM : ViewModel() {
    val home = MutableStateFlow<KbHome?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    init { load() }

    fun load() = viewModelScope.launch {
        try {
            home.value = App.instance.kb.home()
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
    }
}
