/*
 * Loads one promo by id, then fetches slot lists for each tier that both needs a slot and is
 * allowed, and buys a chosen price. Each action launches in the view model's scope and reports
 * through state flows: load error, per-tier slots, a buying flag, the result message and purchase
 * failures. A successful purchase calls load again, which also refreshes those slot lists.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.MonPromo
import uz.cstop.panel.data.PromoPrice
import uz.cstop.panel.data.Slots
import java.util.UUID

class PromoVM(val id: Long) : ViewModel() {
    private val _promo = MutableStateFlow<MonPromo?>(null)
    private val _error = MutableStateFlow<Throwable?>(null)
    /**
     * Keyed by tier; loading one tier replaces only that tier's entry and keeps the others.
     */
    private val _slots = MutableStateFlow<Map<String, Slots>>(emptyMap())
    private val _buying = MutableStateFlow(false)
    private val _message = MutableStateFlow<String?>(null)
    private val _fail = MutableStateFlow<Throwable?>(null)

    val promo = _promo
    val error = _error
    val slots = _slots
    val buying = _buying
    val message = _message
    val fail = _fail

    fun load(): Job = viewModelScope.launch {
        try {
            val p = App.instance.mon.promo(id)
            _promo.value = p
            _error.value = null
            p.tiers.filterValues { it.needsSlot && it.allowed }.keys.forEach { t -> loadSlots(t) }
        } catch (e: Exception) {
            if (_promo.value == null) _error.value = e
        }
    }

    fun loadSlots(tier: String): Job = viewModelScope.launch {
        try {
            val result = App.instance.mon.slots(id, tier)
            _slots.value = _slots.value + (tier to result)
        } catch (e: Exception) {
            // slot lists are optional; failures are ignored
        }
    }

    fun buy(tier: String, price: PromoPrice, position: Int?): Job = viewModelScope.launch {
        _buying.value = true
        try {
            // A fresh random UUID string is passed on every call.
            _message.value = App.instance.mon.buy(id, price.priceId, position, UUID.randomUUID().toString()).message
            load()
        } catch (e: ApiException) {
            // someone else took the chosen position; refresh the slot list
            if (e.code == "position_taken") loadSlots(tier)
            _fail.value = e
        } catch (e: Exception) {
            _fail.value = e
        } finally {
            // Runs on success and on every failure, so the buying flag is cleared once the call
            // ends.
            _buying.value = false
        }
    }
}
