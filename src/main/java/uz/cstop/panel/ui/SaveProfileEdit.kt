/*
 * Saves the trimmed name and email with the same busy, field-error and common-error flow as
 * savePassword, calling onSaved then onDismiss only when the save succeeds.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException

suspend fun saveProfileEdit(
    onSaved: () -> Unit,
    onDismiss: () -> Unit,
    strings: Strings,
    busy: MutableState<Boolean>,
    errs: MutableState<Map<String, String>>,
    common: MutableState<String?>,
    name: MutableState<String>,
    email: MutableState<String>
) {
    // Earlier errors are cleared first, so a retry shows only the new outcome.
    busy.value = true; errs.value = emptyMap(); common.value = null
    try {
        App.instance.money.saveProfile(name.value.trim(), email.value.trim())
        onSaved()
        onDismiss()
    } catch (e: ApiException) {
        errs.value = e.fields
        if (errs.value.isEmpty()) common.value = e.errorText(strings)
    } catch (e: Exception) {
        common.value = e.errorText(strings)
    } finally { busy.value = false }
}
