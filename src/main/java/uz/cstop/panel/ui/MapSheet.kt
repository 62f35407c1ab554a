/*
 * A map picker: the list of map names from the view model is filtered by the text field, and the
 * chosen name is handed to onSelect when the sheet is confirmed. A tapped row sets the choice.
 * Typed text counts as the choice only when the list is empty. Two small helpers also map journal
 * categories to icons and mark crash entries, other than those of type "up", as errors.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ListAlt
import androidx.compose.material.icons.filled.Group
import androidx.compose.material.icons.filled.Lan
import androidx.compose.material.icons.filled.Layers
import androidx.compose.material.icons.filled.Map
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.cstop.panel.data.Event

@Composable
fun MapSheet(vm: ServerVM, current: String, onDismiss: () -> Unit, onSelect: (String) -> Unit) {
  val scr = LocalScr.current
  // A null value shows a skeleton, an empty list allows free typing, and any other list is shown
  // as rows.
  val maps by vm.maps.collectAsState()
  // Typed text never becomes the choice while the list has entries; it only filters the rows.
  var q by remember { mutableStateOf("") }
  var pick by remember { mutableStateOf<String?>(null) }      // ro'yxatdan tanlangan
  // Tanlangan xarita: ro'yxatdan tanlangani, ro'yxat bo'lmasa yoki bo'sh bo'lsa - qo'lda yozilgani
  val sel = pick ?: q.trim().takeIf { maps.isNullOrEmpty() && it.isNotEmpty() }

  // The flag is true only for a real change. With current "a" and a pick of "b", the subtitle
  // reads "changeMap: b" and the flag is true; picking "a" makes it false.
  Sheet(scr.chooseMap, if (sel != null) "${scr.changeMap}: $sel" else scr.changeMap,
    sel != null && sel != current, onDismiss, { sel?.let(onSelect) }) {
    // The input is kept as typed, so a name with a space between words can be entered; it is
    // trimmed where it is used.
    OutlinedTextField(value = q,
      onValueChange = { q = it },
      modifier = Modifier.fillMaxWidth(), singleLine = true,
      placeholder = { Text("nomi", fontFamily = FontFamily.Monospace, fontSize = 13.sp) },
      leadingIcon = { Icon(Icons.Default.Map, null, tint = P.muted, modifier = Modifier.size(18.dp)) },
      shape = RoundedCornerShape(14.dp))

    // Copying the delegated state into a local lets the null and empty checks smart-cast it.
    val list = maps
    when {
      list == null -> SkSheetList()
      list.isEmpty() -> Unit    // ro'yxat yo'q - bo'sh guruh emas, qo'lda yozish (yuqorida)
      else -> Group {
        // A query of " Dust " is trimmed to "Dust", which matches "de_dust2" regardless of case.
        val shown = if (q.isBlank()) list else list.filter { it.contains(q.trim(), ignoreCase = true) }
        // At most 80 rows are drawn. A pick stays set even when a later filter hides its row.
        shown.take(80).forEachIndexed { i, m ->
          GroupRow(null, title = m, subtitle = if (m == current) LocalSec.current.current.lowercase() else null,
            first = i == 0, onClick = { pick = m }) {
            // Marks the row that is currently picked.
            if (pick == m) Icon(Icons.Default.Map, null, tint = P.acc)
          }
        }
      }
    }
  } }

/** Jurnal kategoriyasi -> belgi. */
fun categoryIcon(cat: String): ImageVector = when (cat) {
  "build" -> Icons.Default.Layers;   "sched" -> Icons.Default.Schedule; "power" -> Icons.Default.PlayArrow
  "people" -> Icons.Default.Group;   "money" -> Icons.Default.Payments; "config" -> Icons.Default.Tune
  "crash" -> Icons.Default.Warning;  "net" -> Icons.Default.Lan; else -> Icons.AutoMirrored.Filled.ListAlt
}

/**
 * Xato - "crash" kategoriyasidagi yozuv, "up" turidagisidan tashqari.
 */
fun isErrorEvent(e: Event): Boolean = e.cat == "crash" && e.type != "up"
