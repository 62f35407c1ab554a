/*
 * Submits a password change and reports the outcome through the caller's Compose states; on
 * success the three inputs are cleared and onChanged runs before onDismiss, and busy is reset in
 * finally whatever happens.
 */
package uz.cstop.panel.ui

import androidx.compose.runtime.MutableState
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException

/** Parolni almashtiradi; maydon xatolari bo'lmasa, umumiy xato matnini ko'rsatadi. */
suspend fun savePassword(
    onChanged: () -> Unit,
    onDismiss: () -> Unit,
    strings: Strings,
    busy: MutableState<Boolean>,
    errs: MutableState<Map<String, String>>,
    common: MutableState<String?>,
    cur: MutableState<String>, new: MutableState<String>, again: MutableState<String>
) {
    busy.value = true; errs.value = emptyMap(); common.value = null
    try {
        App.instance.money.changePassword(cur.value, new.value, again.value)
        cur.value = ""
        new.value = ""
        again.value = ""
        onChanged()
        onDismiss()
    } catch (e: ApiException) {
        errs.value = e.fields
        // An ApiException with no field errors still shows a message, through the shared common
        // text.
        if (errs.value.isEmpty()) common.value = e.errorText(strings)
    } catch (e: Exception) {
        common.value = e.errorText(strings)
    } finally { busy.value = false }
}
