package uz.cstop.panel.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay
import uz.cstop.panel.App
import uz.cstop.panel.data.Coowners

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun InviteDialog(
    serverId: Long,
    coowners: Coowners,
    onDismiss: () -> Unit,
    onSubmit: (login: String, scopes: List<String>) -> Unit,
) {
    val t = LocalStrings.current
    val sec = LocalSec2.current

    // Free-form login typed by the user.
    var login by remember { mutableStateOf("") }

    // Autocomplete suggestions for the typed login.
    var hints by remember { mutableStateOf<List<String>>(emptyList()) }

    // Seeded from coowners.defaults only on first composition; later toggles are kept across
    // recompositions.
    val selectedScopes = remember {
        mutableStateListOf<String>().apply { addAll(coowners.defaults) }
    }
    // Keyed on login, so each keystroke cancels the pending delay or lookup and starts over; stale
    // hints are cleared before anything else.
    LaunchedEffect(login) {
        hints = emptyList()
        val q = login.trim()
        // Fewer than 3 non-blank characters means no lookup and no suggestions.
        if (q.length < 3) return@LaunchedEffect
        // Debounce so the lookup doesn't run on every keystroke.
        delay(350)
        // A failed lookup just leaves the suggestion menu closed.
        hints = try {
            App.instance.owner.users(serverId, q)
        } catch (e: Exception) {
            emptyList()
        }
    }

    // Confirm needs at least 3 login characters and at least one scope; the scopes are handed over
    // as a copied list.
    Sheet(
        title = sec.invite,
        confirmLabel = sec.invite,
        canConfirm = login.length >= 3 && selectedScopes.isNotEmpty(),
        onDismiss = onDismiss,
        onConfirm = { onSubmit(login, selectedScopes.toList()) },
    ) {
        // Search input with a suggestion dropdown that is open while there are hints.
        ExposedDropdownMenuBox(
            expanded = hints.isNotEmpty(),
            onExpandedChange = { /* menu open state is driven by hints */ },
        ) {
            OutlinedTextField(
                value = login,
                onValueChange = { login = it },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().menuAnchor(MenuAnchorType.PrimaryEditable),
            )
            ExposedDropdownMenu(
                expanded = hints.isNotEmpty(),
                onDismissRequest = { hints = emptyList() },
            ) {
                // Picking a hint changes login, which relaunches the lookup for that value.
                hints.forEach { hint ->
                    DropdownMenuItem(
                        text = { Text(hint) },
                        onClick = {
                            login = hint
                            hints = emptyList()
                        },
                    )
                }
            }
        }
        coowners.perms.forEach { key ->
            ScopeChip(scopeByKey(key), key in selectedScopes, onToggle = {
                if (key in selectedScopes) selectedScopes.remove(key) else selectedScopes.add(key)
            })
        }
    }
}

/** The label of permission [key] in the interface language. */
@Composable
fun scopeByKey(key: String): String = LocalSec2.current.permName(key)

/** One permission of the invite, ticked when it is given; a tap on it gives or takes it. */
@Composable
fun ScopeChip(label: String, selected: Boolean, onToggle: () -> Unit) = CheckRow(label, selected) { onToggle() }
