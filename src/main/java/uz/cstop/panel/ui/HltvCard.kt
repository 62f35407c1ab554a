/*
 * Renders the HLTV section inside a column from a HltvInfo snapshot, the strings in s, and the
 * shared in-flight action state st. A status row with capacity comes first. Next is either a
 * tappable address row that copies to the clipboard or a no-port note, plus a staff note when
 * flagged. The bottom button either sends "hltv_off" through vm.act or, for turn-on, only raises
 * turnOnPending for the caller.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import uz.cstop.panel.data.HltvInfo

// Body of the HLTV card: status row, address copy row, staff note,
// and the turn-on / turn-off buttons.
@Composable
internal fun ColumnScope.hltvCard(
    vm: SectionVM<HltvInfo>,
    h: HltvInfo,
    s: Sec2,
    manager: ClipboardManager,
    st: State<String?>,
    turnOnPending: MutableState<Boolean>
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f)) { StateDot(if (h.on) s.hltvOn else s.hltvOff, if (h.on) "running" else "stopped", false, false) }
        Text("${h.max} / ${h.cap}", color = P.muted, fontSize = 12.sp)
    }
    if (h.address.isNotBlank()) {
        // Tapping anywhere in the row copies the full address to the clipboard; no confirmation is
        // shown here.
        Row(Modifier.clickable {
            manager.setText(AnnotatedString(h.address))
        }, verticalAlignment = Alignment.CenterVertically) {
            Tag("HLTV")
            Spacer(Modifier.width(8.dp))
            Text(h.address, color = P.ink, fontFamily = FontFamily.Monospace, modifier = Modifier.weight(1f))
            Icon(Icons.Filled.ContentCopy, null, tint = P.muted, modifier = Modifier.size(18.dp))
        }
    } else {
        Text(s.hltvNoPort, color = P.muted, fontSize = 12.sp)
    }
    if (h.staffOnly) {
        Text(s.hltvStaff, color = P.muted, fontSize = 12.sp)
    }
    // Slot running: turn it off.
    if (h.on) {
        // Both buttons read st: the enabled argument is true only while st holds null, and the
        // last flag is true only while st holds this button's action name.
        PillButton(s.hltvTurnOff, null, P.card2, P.ink,
            st.value == null, Modifier.fillMaxWidth(), st.value == "hltv_off") { vm.act("hltv_off") }
    } else if (Pay.on || h.price <= 0 || h.paid) {
        // No slot yet. Staff-only keeps the button disabled.
        PillButton(
            if (h.price > 0 && !h.paid) s.hltvTurnOn(money(h.price)) else s.hltvTurnOnFree,
            null,
            P.acc,
            Color.White,
            st.value == null && !h.staffOnly,
            Modifier.fillMaxWidth(),
            st.value == "hltv_on"
        ) {
            // This does not call vm.act; it only sets turnOnPending for whatever reads it. With
            // price 0, the free label shows; with price 5000 and paid false, the priced label
            // shows. If Pay.on is false and the slot is priced but unpaid, no button is drawn.
            turnOnPending.value = true
        }
    }
}
