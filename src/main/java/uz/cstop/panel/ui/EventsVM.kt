/*
 * Keeps the event list of one section as state: load fetches the first page for a search text and
 * category and replaces the list, while more fetches the page after the last shown event and
 * appends it.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.Event

/**
 * Bölmə hadisələrinin state-i, paged dəstələri əlavə edir. search+category filtri.
 */
class EventsVM(val id: Long) : ViewModel() {
    /**
     * Stays null until the first load succeeds; an empty list means the section has no matching
     * events.
     */
    val items = MutableStateFlow<List<Event>?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    val loadingMore = MutableStateFlow(false)
    val end = MutableStateFlow(false)

    private var q = ""
    val cat = MutableStateFlow("")

    init { load("") }

    fun load(query: String, category: String = cat.value): Job = viewModelScope.launch {
        q = query; cat.value = category
        try {
            val page = App.instance.sections.events(id, null, q, category)
            items.value = page
            // A short page marks the end: 39 events sets end, while exactly 40 leaves it false, so
            // one more request may come back empty.
            end.value = page.size < PAGE; error.value = null
        } catch (e: Exception) { error.value = e }
    }

    fun more() {
        val cur = items.value ?: return
        if (loadingMore.value || end.value || cur.isEmpty()) return
        loadingMore.value = true
        viewModelScope.launch {
            try {
                val page = App.instance.sections.events(id, cur.last().id, q, cat.value)
                // A page that lands after a new search or category has loaded is dropped.
                if (items.value !== cur) return@launch
                items.value = cur + page
                end.value = page.size < PAGE
            } catch (e: Exception) { error.value = e } finally { loadingMore.value = false }
        }
    }

    private companion object { const val PAGE = 40 }
}
