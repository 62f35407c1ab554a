/*
 * Fetches the category page for slug into page at creation. Calling load() again retries: error is
 * cleared on success, and on failure it is set while the last page stays.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.KbCategoryPage

class KbCategoryVM(val slug: String) : ViewModel() {
    val page = MutableStateFlow<KbCategoryPage?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    init { load() }

    fun load() = viewModelScope.launch {
        try {
            page.value = App.instance.kb.category(slug)
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
    }
}
