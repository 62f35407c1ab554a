package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.ResizeQuote
import uz.cstop.panel.data.WebPick
import uz.cstop.panel.data.WebSite

/**
 * Single-site view-model. Polls while provisioning/deleting, runs actions
 * and surfaces results. Resize quotes come from the API.
 */
class WebSiteVM(val id: Long) : ViewModel() {

    val site = MutableStateFlow<WebSite?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val balance = MutableStateFlow<Double?>(null)

    /** Which action is in flight. */
    val busy = MutableStateFlow<String?>(null)

    /** Message from the last action's `result.message`. */
    val message = MutableStateFlow<String?>(null)
    val fail = MutableStateFlow<Throwable?>(null)
    /** The new password from the last reset, after the tag of its reset ("ftp" or "panel"). */
    val password = MutableStateFlow<Pair<String, String>?>(null)
    /** Set when the API reports the site as not found or without subscription. */
    val gone = MutableStateFlow(false)

    fun load() = viewModelScope.launch {
        try {
            site.value = App.instance.web.site(id)
            error.value = null
            // Keep the previous balance if it can't be fetched.
            balance.value = try {
                App.instance.money.balance().balance
            } catch (e: Exception) {
                balance.value
            }
        } catch (e: ApiException) {
            // These two codes mean the site is no longer reachable, so the screen is marked gone
            // instead of showing an error.
            if (e.code == "not_found" || e.code == "no_sub") gone.value = true
            else if (site.value == null) error.value = e
        } catch (e: Exception) {
            if (site.value == null) error.value = e
        }
    }

    /** Poll every 5 s while a background operation runs. */
    suspend fun pollWhileBusy() {
        while (true) {
            // The first check happens after 5 s, and the loop never ends by itself; the
            // collector's scope must cancel it.
            delay(5_000)
            val s = site.value
            if (s != null && (s.status == "pending" || s.status == "deleting")) {
                load()
            }
        }
    }

    private fun run(tag: String, block: suspend () -> String?) = viewModelScope.launch {
        busy.value = tag
        try {
            (block() ?: "")
                .takeIf { it.isNotBlank() }
                ?.let { message.value = it }
            // Reload after every successful action so the screen reflects the status the action
            // produced.
            load()
        } catch (e: Exception) {
            fail.value = e
        } finally {
            busy.value = null
        }
    }

    /**
     * A fresh random key goes with each call, so a retried request can be recognised as one
     * operation, while a second tap sends a new key.
     */
    fun renew() = run("renew") { App.instance.web.renew(id, UUID.randomUUID().toString()).message }
    fun credit() = run("credit") { App.instance.web.credit(id, UUID.randomUUID().toString()).message }
    fun sync() = run("sync") { App.instance.web.op(id, "sync").message }
    fun resetFtp() = run("ftp") { App.instance.web.op(id, "ftp-reset").also { password.value = "ftp" to it.password }.message }
    fun resetPanel() = run("panel") { App.instance.web.op(id, "panel-reset").also { password.value = "panel" to it.password }.message }

    fun resize(p: WebPick) = run("resize") {
        App.instance.web.resize(id, p, UUID.randomUUID().toString()).message
    }

    /**
     * Open the hosting panel: fetch the login link and hand it to [open].
     * On a `login_link` error, [failed] is called instead.
     */
    fun openPanel(open: (String) -> Unit, failed: () -> Unit) = viewModelScope.launch {
        busy.value = "login"
        try {
            val result = App.instance.web.op(id, "panel-login")
            open(result.url)
        } catch (e: ApiException) {
            if (e.code == "login_link") failed()
            else fail.value = e
        } catch (e: Exception) {
            fail.value = e
        } finally {
            busy.value = null
        }
    }

    fun delete(confirm: String, done: () -> Unit) = viewModelScope.launch {
        busy.value = "delete"
        try {
            val result = App.instance.web.delete(id, confirm)
            message.value = result.message
            // Only a confirmed "deleted" leaves the screen; any other status, such as a deletion
            // still running, reloads so polling can follow it.
            if (result.status == "deleted") done() else load()
        } catch (e: Exception) {
            fail.value = e
        } finally {
            busy.value = null
        }
    }

    /**
     * Debounced resize quote for the comparison block; a newer call cancels
     * the pending one.
     */
    val rq = MutableStateFlow<ResizeQuote?>(null)
    val rqError = MutableStateFlow<String?>(null)
    private var rqJob: Job? = null

    fun quote(p: WebPick) {
        rqJob?.cancel()
        rqJob = viewModelScope.launch {
            // The 300 ms delay is the debounce: a call within that window cancels this job before
            // the request is sent, so only the last pick is quoted.
            delay(300)
            try {
                rq.value = App.instance.web.resizeQuote(id, p)
                rqError.value = null
            } catch (e: ApiException) {
                rq.value = null
                rqError.value = e.code
            } catch (e: Exception) {
            }
        }
    }
}
