/*
 * Builds a website order: init loads the form, which seeds pick and months and requests a first
 * quote; every change to pick or months restarts a delayed quote; pay submits the current pick and
 * months. Quote responses overwrite pick and months, so the UI reads them back from these flows.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.WebOrderForm
import uz.cstop.panel.data.WebPick
import uz.cstop.panel.data.WebQuote

// Заказ сайта: форма, живая котировка и оплата (с ключом повтора на каждый запрос).
class WebOrderVM : ViewModel() {
    val form = MutableStateFlow<WebOrderForm?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val quote = MutableStateFlow<WebQuote?>(null)
    val paying = MutableStateFlow(false)
    val payError = MutableStateFlow<Throwable?>(null)
    val done = MutableStateFlow<String?>(null)   // домен оплаченного (успех)
    val createdId = MutableStateFlow<Long?>(null)
    val pick = MutableStateFlow(WebPick())
    val months = MutableStateFlow(1)
    /**
     * Pending quote request; each new change cancels it.
     */
    private var job: Job? = null

    init { load() }

    fun load() = viewModelScope.launch {
        try {
            val f = App.instance.web.orderForm()
            form.value = f; error.value = null
            pick.value = f.pick
            // First offered period, or 1 month when the form lists none.
            months.value = f.periods.firstOrNull()?.months ?: 1
            requote()
        } catch (e: Exception) { error.value = e }
    }

    // Дебаунс 350мс перед пересчётом цены.
    fun set(p: WebPick) { pick.value = p; requote() }
    fun setMonths(m: Int) { months.value = m; requote() }

    private fun requote() {
        job?.cancel()
        job = viewModelScope.launch {
            delay(350)
            // Cancellation is rethrown so a superseded quote ends silently; other quote failures
            // go to payError.
            try {
                val q = App.instance.web.quote(pick.value, months.value)
                quote.value = q
                pick.value = q.pick          // сервер может скорректировать выбор
                months.value = q.months
            } catch (e: CancellationException) { throw e } catch (e: Exception) { payError.value = e }
        }
    }

    fun pay(domain: String) {
        // A second call while a payment runs is ignored.
        if (paying.value) return
        paying.value = true; payError.value = null
        viewModelScope.launch {
            try {
                // Each pay call generates a new UUID, so a user retry carries a different key.
                val r = App.instance.web.order(domain, pick.value, months.value, UUID.randomUUID().toString())
                createdId.value = r.id
                done.value = domain
            } catch (e: Exception) { payError.value = e }
            finally { paying.value = false }
        }
    }
}
