/*
 * Holds the purchase list and its load error as observable state; load fetches it through the
 * app's money source in the view model's scope.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.Purchase

class PurchasesVM : ViewModel() {
    private val _items = MutableStateFlow<List<Purchase>?>(null)
    private val _error = MutableStateFlow<Throwable?>(null)
    val items = _items
    val error = _error

    fun load(): Job = viewModelScope.launch {
        try {
            _items.value = App.instance.money.purchases()
            // Once a reload succeeds, any error from an earlier failed load is cleared.
            _error.value = null
        } catch (e: Exception) {
            // keep showing already loaded items instead of an error
            if (_items.value == null) _error.value = e
        }
    }
}
