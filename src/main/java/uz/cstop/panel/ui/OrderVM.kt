/*
 * Backs an order form by loading the catalog, choosing default selections, fetching a delayed
 * price quote and placing the order. The UI writes the selections as Compose state, and results
 * and errors come back through StateFlows. Both requote and pay return early until a game is
 * picked. The build field is an index into choices for the current game.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.OrderCatalog
import uz.cstop.panel.data.OrderGame
import uz.cstop.panel.data.OrderRequest
import uz.cstop.panel.data.Quote

class OrderVM : ViewModel() {
    val catalog = MutableStateFlow<OrderCatalog?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val quote = MutableStateFlow<Quote?>(null)
    val quoteError = MutableStateFlow<Throwable?>(null)
    val paying = MutableStateFlow(false)
    val payError = MutableStateFlow<Throwable?>(null)
    val created = MutableStateFlow<Long?>(null)

    var game by mutableStateOf<OrderGame?>(null)
    var build by mutableStateOf(0)
    var slots by mutableStateOf(20)
    var ram by mutableStateOf(512)
    var disk by mutableStateOf(512)
    var months by mutableStateOf(1)
    var location by mutableStateOf(0L)
    var name by mutableStateOf("")

    private var quoteJob: Job? = null

    init { load() }

    fun load() = viewModelScope.launch {
        try {
            val c = App.instance.orders.catalog()
            catalog.value = c
            error.value = null
            // pickGame starts a delayed quote, so the location and months set just after it are
            // already in place when that request reads them.
            c.games.firstOrNull()?.let { pickGame(it) }
            location = c.locations.firstOrNull()?.id ?: 0L
            months = c.periods.firstOrNull() ?: 1
        } catch (e: Exception) { error.value = e }
    }

    fun pickGame(g: OrderGame) {
        game = g
        // With slot options [8, 16, 32] this gives 16, and with [24, 48] it gives 24 because the
        // first option raises the capped 20; fewer than two options gives 20.
        slots = g.limits.slots.getOrNull(1)?.coerceAtMost(20)?.coerceAtLeast(g.limits.slots.firstOrNull() ?: 12) ?: 20
        ram = g.limits.ram.firstOrNull() ?: 512
        disk = g.limits.diskDefault ?: g.limits.disk.firstOrNull() ?: 512
        build = 0
        requote()
    }

    /**
     * Entry 0 is always the default build made from the default components, and presets follow in
     * order, so build = 0 picks the default.
     */
    fun choices(g: OrderGame): List<BuildChoice> {
        val core = g.components.filter { it.default }
        return listOf(BuildChoice(
            core.firstOrNull { it.kind == "core" }?.let { "${it.name} ${it.version}".trim() } ?: g.plan,
            "", core.joinToString(" · ") { "${it.slug} ${it.version}".trim() },
            0L, emptyList(), false, true),
        ) + g.presets.map { BuildChoice(it.name, it.hint, it.desc, it.core, it.addons, it.core == 0L, false) }
    }

    fun requote() {
        val g = game ?: return
        // Cancelling the pending job and waiting 350 ms means quick successive edits send only the
        // last request.
        quoteJob?.cancel()
        quoteJob = viewModelScope.launch {
            delay(350)
            // Cancellation is rethrown so a replaced job stops without being recorded as a quote
            // error.
            try {
                val r = App.instance.orders.quote(g.id, slots, ram, disk, months)
                quote.value = r; quoteError.value = null
                // take over the values returned with the quote
                slots = r.slots; ram = r.ramMb; disk = r.diskMb; months = r.months
            } catch (e: CancellationException) { throw e } catch (e: Exception) { quoteError.value = e }
        }
    }

    fun pay() {
        val g = game ?: return
        // This flag blocks a second order while one is in flight, and finally clears it whether
        // the request succeeds or fails.
        if (paying.value) return
        paying.value = true; payError.value = null
        val c = choices(g)[build]
        // fresh key for this order attempt
        val idemKey = UUID.randomUUID().toString()
        viewModelScope.launch {
            try {
                created.value = App.instance.orders.order(
                    OrderRequest(g.id, location, slots, ram, disk, months, name.trim(), c.core, c.addons, c.clean),
                    idemKey,
                ).serverId
            } catch (e: Exception) { payError.value = e }
            finally { paying.value = false }
        }
    }
}
