/*
 * Verifies a claim by id once, calling onClaimed on success or else updating the claim and info
 * text, with busy true throughout.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.App
import uz.cstop.panel.data.Claim

suspend fun claimDialogVerify(id: Long, onClaimed: () -> Unit, serverStrings: MonS, strings: Strings, busy: MutableState<Boolean>, claim: MutableState<Claim?>, info: MutableState<String>) {
    busy.value = true
    try {
        val v = App.instance.mon.verify(id)
        if (v.ok) onClaimed()
        else {
            // Keep the claim's state, take the new token and clear the expiry
            if (v.newToken.isNotBlank()) claim.value = claim.value?.copy(token = v.newToken, expiresAt = null)
            // A server hint line is added only for reason token_not_found with a non-blank
            // hostname; other failures show v.text alone.
            val extra = if (v.reason == "token_not_found" && v.hostname.isNotBlank()) "\n${serverStrings.nowOnServer(v.hostname)}" else ""
            info.value = v.text + extra
        }
    } catch (e: Exception) { info.value = errorText(e, strings) } finally { busy.value = false }
}
