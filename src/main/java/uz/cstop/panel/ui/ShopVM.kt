/*
 * Holds the shop screen's state in flows: load fills the product list and balance, buy purchases a
 * product and publishes the result in ready, and openOnSite resolves a web link. Load failures go
 * to error, while purchase and link failures go to fail.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.BalanceInfo
import uz.cstop.panel.data.Product
import uz.cstop.panel.data.Purchase
import java.util.UUID

class ShopVM : ViewModel() {
    val items = MutableStateFlow<List<Product>?>(null)
    val balance = MutableStateFlow<BalanceInfo?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val toast = MutableStateFlow<String?>(null)
    val fail = MutableStateFlow<Throwable?>(null)
    val buying = MutableStateFlow<String?>(null)
    val ready = MutableStateFlow<Purchase?>(null)

    /**
     * A failed reload keeps the old items and sets error only when nothing has been loaded yet.
     */
    fun load() = viewModelScope.launch {
        try {
            items.value = App.instance.money.shop(); error.value = null
            // A balance failure just leaves balance null and never affects items.
            balance.value = try { App.instance.money.balance() } catch (_: Exception) { null }
        }
        catch (e: Exception) { if (items.value == null) error.value = e }
    }

    fun buy(p: Product) = viewModelScope.launch {
        // buying holds the slug in progress and is cleared in finally, even on failure.
        buying.value = p.slug
        try {
            // Each call sends a new random UUID string.
            val pur = App.instance.money.buy(p.slug, UUID.randomUUID().toString())
            // Если ключ в ответе пуст, берём покупку с тем же id из списка покупок
            ready.value = if (pur.key.isNotBlank()) pur
                else App.instance.money.purchases().firstOrNull { it.id == pur.id } ?: pur
            // This starts a separate coroutine to refresh items and balance; it is not awaited.
            load()
        } catch (e: Exception) { fail.value = e } finally { buying.value = null }
    }

    // Получает веб-ссылку для `to` и передаёт её в `open`
    fun openOnSite(to: String, open: (String) -> Unit) = viewModelScope.launch {
        // Errors from webLink or from open itself end up in fail.
        try { open(App.instance.auth.webLink(to)) } catch (e: Exception) { fail.value = e }
    }
}
