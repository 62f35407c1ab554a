/*
 * Holds the balance screen's state in state flows filled from App.instance.money. load fetches the
 * first page of both invoices and money moves, while moreInvoices and moreMoves append later
 * pages, each with its own page counter. Errors from load reach error only while no data is shown;
 * other failures go to toast. Web actions turn a site path into a link through
 * App.instance.auth.webLink and pass it to a caller-supplied opener.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.BalanceInfo
import uz.cstop.panel.data.Invoice
import uz.cstop.panel.data.MoneyMove

class BalanceVM : ViewModel() {
    val data = MutableStateFlow<BalanceInfo?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val toast = MutableStateFlow<Throwable?>(null)
    val opening = MutableStateFlow(false)

    // Счета и движения листаются независимо, каждая лента по своим страницам.
    val invoices = MutableStateFlow<List<Invoice>>(emptyList())
    val moves = MutableStateFlow<List<MoneyMove>>(emptyList())
    val invoicesMore = MutableStateFlow(false)
    val movesMore = MutableStateFlow(false)
    /**
     * Set to "inv" or "log" to show which list is fetching; null when idle.
     */
    val loadingMore = MutableStateFlow<String?>(null)
    private var invPage = 1
    private var logPage = 1

    /**
     * Only topUp sets this, and nothing in this class resets it.
     */
    var away = false

    fun load() = viewModelScope.launch {
        try {
            val d = App.instance.money.balance()
            data.value = d; error.value = null
            // Resets both counters so the next "more" call asks for page 2 of the freshly loaded
            // lists.
            invPage = 1; logPage = 1
            invoices.value = d.invoices.items; moves.value = d.log.items
            invoicesMore.value = d.invoices.hasMore; movesMore.value = d.log.hasMore
        } catch (e: Exception) { if (data.value == null) error.value = e }
    }

    fun moreInvoices() = viewModelScope.launch {
        loadingMore.value = "inv"
        try {
            // Only the invoice page moves forward. Right after load this requests (2, 1). invPage
            // rises only on success, so a failed call retries the same page.
            val d = App.instance.money.balance(invPage + 1, 1)
            invPage++; invoices.value = invoices.value + d.invoices.items
            invoicesMore.value = d.invoices.hasMore
        } catch (e: Exception) { toast.value = e } finally { loadingMore.value = null }
    }

    fun moreMoves() = viewModelScope.launch {
        loadingMore.value = "log"
        try {
            // Same as moreInvoices, but only the log part of the reply is used.
            val d = App.instance.money.balance(1, logPage + 1)
            logPage++; moves.value = moves.value + d.log.items
            movesMore.value = d.log.hasMore
        } catch (e: Exception) { toast.value = e } finally { loadingMore.value = null }
    }

    // Открытый счёт: сразу показываем то, что есть в списке, потом
    // догружаем детализацию.
    val invoice = MutableStateFlow<Invoice?>(null)

    fun openInvoice(i: Invoice) = viewModelScope.launch {
        // The list's copy is shown at once and stays visible if fetching the details fails.
        invoice.value = i
        try { invoice.value = App.instance.money.invoice(i.id) }
        catch (e: Exception) { toast.value = e }
    }

    fun topUp(sum: Long, open: (String) -> Unit) = viewModelScope.launch {
        opening.value = true; away = true
        try { open(App.instance.auth.webLink("/cabinet/balance/topup?sum=$sum")) }
        catch (e: Exception) { toast.value = e } finally { opening.value = false }
    }

    fun openOnSite(to: String, open: (String) -> Unit) = viewModelScope.launch {
        try { open(App.instance.auth.webLink(to)) } catch (e: Exception) { toast.value = e }
    }
}
