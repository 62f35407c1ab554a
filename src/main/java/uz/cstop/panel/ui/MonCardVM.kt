/*
 * Backs a screen for one item chosen by id, exposing StateFlows the UI observes. load fetches the
 * card and, while none is held yet, the form. Each change goes through run: it sets busy to a tag,
 * clears field errors, shows any non-blank server message, calls the callback and then reloads.
 * ApiException field errors go to fields, and other failures go to fail.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.MonCard
import uz.cstop.panel.data.MonForm

class MonCardVM(val id: Long) : ViewModel() {
    val card = MutableStateFlow<MonCard?>(null)
    val form = MutableStateFlow<MonForm?>(null)
    val error = MutableStateFlow<Throwable?>(null)  // initial load error
    val busy = MutableStateFlow<String?>(null)      // tag of the running operation
    val message = MutableStateFlow<String?>(null)
    val fail = MutableStateFlow<Throwable?>(null)
    val fields = MutableStateFlow<Map<String, String>>(emptyMap())

    fun load() = viewModelScope.launch {
        try {
            card.value = App.instance.mon.card(id)
            error.value = null
            // A form failure is swallowed to null so the card still shows, and the fetch is
            // retried on the next load.
            if (form.value == null) form.value = try { App.instance.mon.form() } catch (e: Exception) { null }
        } catch (e: Exception) {
            if (card.value == null) error.value = e       // only surface if nothing to show
        }
    }

    /**
     * ok runs only after block succeeds. load starts its own coroutine, so busy clears without
     * waiting for the reload.
     */
    private fun run(tag: String, ok: () -> Unit = {}, block: suspend () -> String) = viewModelScope.launch {
        // Clearing fields first removes validation errors left over from the previous attempt.
        busy.value = tag; fields.value = emptyMap()
        try { block().let { if (it.isNotBlank()) message.value = it }; ok(); load() }
        catch (e: ApiException) {
            if (e.fields.isNotEmpty()) fields.value = e.fields else fail.value = e
        } catch (e: Exception) { fail.value = e }
        finally { busy.value = null }
    }

    fun edit(primary: String, extra: List<String>, website: String, ok: () -> Unit) =
        run("edit", ok) {
            App.instance.mon.edit(id, primary, extra, website).message
        }

    fun design(color: String, socials: Map<String, String>, ok: () -> Unit) =
        run("design", ok) {
            App.instance.mon.design(id, color, socials).message
        }

    /**
     * The tag carries act, so act "x" shows busy as "live-x".
     */
    fun live(act: String) = run("live-$act") {
        App.instance.mon.live(id, act).message
    }

    /**
     * done runs only on success, and load is still called afterwards.
     */
    fun delete(done: () -> Unit) = run("delete", done) {
        App.instance.mon.delete(id).message
    }
}
