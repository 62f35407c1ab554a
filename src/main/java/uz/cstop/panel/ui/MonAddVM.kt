package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.MonForm
import uz.cstop.panel.data.Probe

/** A server-detection ping waits this long (ms) after the address stops changing, so typing
 *  doesn't fire a request per keystroke. */
private const val DETECT_DEBOUNCE_MS = 700L

class MonAddVM : ViewModel() {
    val form = MutableStateFlow<MonForm?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    /** Live preview of the server at the address being typed. Null while the address is invalid,
     *  still loading, or didn't answer. */
    val probe = MutableStateFlow<Probe?>(null)
    val probing = MutableStateFlow(false)

    val busy = MutableStateFlow(false)
    val fields = MutableStateFlow<Map<String, String>>(emptyMap())
    val fail = MutableStateFlow<Throwable?>(null)
    val claimId = MutableStateFlow<Long?>(null)

    /** Result id + result message. */
    val done = MutableStateFlow<Pair<Long, String>?>(null)

    private var job: Job? = null

    init {
        load()
    }

    fun load() = viewModelScope.launch {
        try {
            form.value = App.instance.mon.form()
            // Clears an error left by an earlier failed load.
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
    }

    /** Called as the address field changes. Debounced, and aborts the in-flight ping when the
     *  address changes again — otherwise a slow reply for an old address could land on top of the
     *  preview for the one the user has since typed. */
    fun onAddress(address: String) {
        // Cancelling first means only the newest address can ever write to probe or probing.
        job?.cancel()
        probe.value = null
        // Addresses failing ADDRESS_RE never start a ping, and probing is cleared in case a
        // cancelled job had set it.
        if (!ADDRESS_RE.matches(address)) {
            probing.value = false
            return
        }
        job = viewModelScope.launch {
            delay(DETECT_DEBOUNCE_MS)
            // Set only after the debounce, so a cancelled wait never shows a loading state.
            probing.value = true
            try {
                probe.value = App.instance.mon.probe(address)
            } catch (_: Exception) {
                // A failed probe just leaves no preview.
            } finally {
                probing.value = false
            }
        }
    }

    fun add(address: String, gameId: Long, primary: String, extra: List<String>, website: String) = viewModelScope.launch {
        busy.value = true
        fields.value = emptyMap()
        try {
            val res = App.instance.mon.add(address, gameId, primary, extra, website)
            // A missing id becomes 0 so done always holds a pair once the add succeeds.
            done.value = (res.id ?: 0L) to res.message
        } catch (e: ApiException) {
            when {
                // A claim_needed error only sets claimId; if claim_id is absent or not a whole
                // number it stays null.
                e.code == "claim_needed" -> claimId.value =
                    e.details?.get("claim_id")?.jsonPrimitive?.longOrNull
                // Per-field errors replace the map cleared at the start, so stale field messages
                // never outlive a new attempt.
                e.fields.isNotEmpty() -> fields.value = e.fields
                else -> fail.value = e
            }
        } catch (e: Exception) {
            fail.value = e
        } finally {
            // Cleared in finally so a failure or cancellation never leaves the form stuck busy.
            busy.value = false
        }
    }
}
