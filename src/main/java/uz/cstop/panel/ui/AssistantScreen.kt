/*
 * Renders an AI assistant chat bound to one id, with all data coming from state flows of an
 * AssistantVM created per id. AssistantScreen shows the chat history, the quota and wallet line,
 * and an input row that sends through vm.ask. While a task exists, it locks the input and appends
 * a TaskPanel, which reads the AiStatus status string to show progress, confirmation, choice,
 * failure, charge and undo controls. The top bar menu starts a new chat or switches to another
 * one. Tapping the wallet balance opens TopupDialog, which asks for an amount and then asks again
 * to confirm it before calling vm.topup.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.AccountBalanceWallet
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import uz.cstop.panel.App
import uz.cstop.panel.data.AiStatus
import uz.cstop.panel.data.AiStep

/**
 * AI-assistent: savol-javob, vazifa bosqichlari, amallarga tasdiq (Ha/Yo'q),
 * variant tanlash va amallarni orqaga qaytarish (undo).
 */
@Composable
fun AssistantScreen(id: Long, onBack: () -> Unit) {
    val str = LocalStrings.current
    val sec = LocalSec.current
    val sec2 = LocalSec2.current
    val lang by App.instance.session.lang.collectAsState()
    // The key "ai-$id" gives each id its own view model in the store, so recomposition reuses it
    // and a different id gets a fresh one.
    val vm = viewModel(key = "ai-$id") { AssistantVM(id) }
    val aiState by vm.state.collectAsState()
    val err by vm.error.collectAsState()
    val flash by vm.toast.collectAsState()
    val task by vm.task.collectAsState()
    val steps by vm.steps.collectAsState()
    val statusV by vm.status.collectAsState()
    val sending by vm.sending.collectAsState()
    val snack = remember { SnackbarHostState() }
    var text by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    var topupOpen by remember { mutableStateOf(false) }
    val listState = rememberLazyListState()

    // showSnackbar suspends until the snackbar is dismissed. Resetting toast to null afterwards
    // lets the same message fire again later; that reset restarts this effect with null, which
    // does nothing.
    LaunchedEffect(flash) {
        flash?.let {
            snack.showSnackbar(errorText(it, str))
            vm.toast.value = null
        }
    }

    val msgCount = aiState?.history?.size
    // Scrolls whenever the message count, the step count or the task answer changes.
    LaunchedEffect(msgCount, steps.size, statusV?.answer) {
        // One extra item is counted for the task panel, which is the last list item. With 3
        // messages and an active task, total is 4 and the list scrolls to index 3, the panel. With
        // no messages and no task, total is 0, so the empty-chat placeholder never triggers a
        // scroll.
        val total = (aiState?.history?.size ?: 0) + if (task != null) 1 else 0
        if (total > 0) listState.animateScrollToItem(total - 1)
    }

    // Status bar padding sits on the outer Box, and navigation and IME padding on the Column, so
    // the input row rises above the keyboard while the snackbar stays outside the Column.
    Box(Modifier.fillMaxSize().statusBarsPadding()) {
        Column(Modifier.fillMaxSize().navigationBarsPadding().imePadding()) {
            TopBar(sec.assistant, onBack) {
                Box {
                    SquareIcon(Icons.Filled.Forum, sec2.aiChats) { menu = true }
                    DropdownMenu(expanded = menu, onDismissRequest = { menu = false },
                        containerColor = P.card2) {
                        DropdownMenuItem(text = {
                            Text(sec2.aiNewChat, color = P.acc)
                        }, onClick = { menu = false; vm.newChat() },
                            leadingIcon = { Icon(Icons.Filled.Add, null, tint = P.acc) })
                        // Each chat is listed by title, or by its creation time when the title is
                        // blank; the open chat is tinted with the accent colour.
                        for (c in (aiState?.chats ?: emptyList())) {
                            DropdownMenuItem(text = {
                                Text(c.title.ifBlank { fmtDateTime(c.createdAt) },
                                    color = if (c.id == aiState?.chat) P.acc
                                        else P.ink, maxLines = 1)
                            }, onClick = { menu = false; vm.closeTask(); vm.load(c.id) })
                        }
                    }
                }
            }
            // A local copy is needed because a delegated state property cannot be smart-cast to
            // non-null.
            val ready = aiState
            when {
                // The error box replaces the content only while nothing has loaded; retry calls
                // load(null).
                ready == null && err != null -> ErrorBox(errorText(err!!, str)) { vm.load(null) }
                ready == null -> SkChat()
                else -> {
                    // The total is read only if wallet is a JSON object whose "total" is a
                    // primitive; otherwise bal is null and the balance row is hidden. For example,
                    // {"total":"15000"} gives 15000.0, while {"total":null} gives null.
                    val balance = (ready.wallet as? JsonObject)?.get("total") as? JsonPrimitive
                    val bal = balance?.contentOrNull?.toDoubleOrNull()
                    Row(Modifier.padding(horizontal = 16.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(if (ready.quota.unlimited) sec2.aiUnlimited
                            else sec2.aiLeft(ready.quota.left),
                            color = P.muted, fontSize = 12.sp,
                            modifier = Modifier.weight(1f))
                        // The balance opens the top-up dialog only when Pay.on is true; otherwise
                        // it is shown but not clickable.
                        if (bal != null) Row(
                            modifier = Modifier.clickable(enabled = Pay.on) { topupOpen = true },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Filled.AccountBalanceWallet, null,
                                tint = P.acc,
                                modifier = Modifier.size(16.dp))
                            Spacer(Modifier.width(4.dp))
                            Text(fmtMoney(bal, "UZS", lang), color = P.acc,
                                fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                        }
                    }
                    LazyColumn(Modifier.weight(1f).fillMaxWidth(),
                        state = listState,
                        contentPadding = PaddingValues(16.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The placeholder appears only when there is no history and no task,
                        // matching the zero total above.
                        if (ready.history.isEmpty() && task == null) {
                            item { Text(sec2.aiEmpty, color = P.muted) }
                        }
                        items(ready.history) { msg -> MessageItem(msg) }
                        if (task != null) item { TaskPanel(vm, steps, statusV) }
                    }
                    Row(Modifier.fillMaxWidth().padding(12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Typing is disabled for as long as a task is open.
                        OutlinedTextField(value = text, onValueChange = { text = it },
                            enabled = task == null,
                            placeholder = { Text(sec2.aiAsk) },
                            modifier = Modifier.weight(1f),
                            shape = RoundedCornerShape(14.dp), maxLines = 4)
                        // Sending needs non-blank text, no open task and no request in flight.
                        val canSend = text.isNotBlank() && task == null && !sending
                        Box(Modifier.size(52.dp).clip(RoundedCornerShape(14.dp))
                            .background(if (canSend) P.acc else P.card2)
                            .clickable(enabled = canSend) { vm.ask(text.trim()); text = "" },
                            contentAlignment = Alignment.Center) {
                            if (sending) CircularProgressIndicator(Modifier.size(20.dp),
                                color = Color.White, strokeWidth = 2.dp)
                            else Icon(Icons.AutoMirrored.Filled.Send, str.conSend,
                                tint = if (canSend) Color.White else P.muted)
                        }
                    }
                }
            }
        }
        SnackbarHost(snack, modifier = Modifier.align(Alignment.BottomCenter))
    }

    val curBalance = aiState
    // The dialog is composed outside the Box so it overlays the whole screen, and it needs loaded
    // state for minTopup. It closes only when vm.topup invokes its callback, not when the amount
    // is submitted.
    if (topupOpen && curBalance != null) TopupDialog(curBalance.minTopup, onDismiss = { topupOpen = false }) { a ->
        vm.topup(a) { topupOpen = false }
    }
}

@Composable
fun Bubble(text: String, me: Boolean) {
    // Own messages align to the end with an accent fill; others align to the start with a card
    // fill and a 1dp border. Width is capped at 320dp either way.
    Box(Modifier.fillMaxWidth(),
        contentAlignment = if (me) Alignment.CenterEnd else Alignment.CenterStart) {
        Text(text, fontSize = 14.sp,
            color = if (me) Color.White else P.ink,
            modifier = Modifier.widthIn(max = 320.dp)
                .background(if (me) P.acc else P.card,
                    RoundedCornerShape(14.dp))
                .then(if (me) Modifier else Modifier.border(1.dp, P.line,
                    RoundedCornerShape(14.dp)))
                .padding(horizontal = 12.dp, vertical = 9.dp))
    }
}

@Composable
fun ToolLine(text: String, ok: Boolean) {
    Row(Modifier.padding(start = 6.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // ok selects both the icon (check or error) and its tint.
        Icon(if (ok) Icons.Filled.CheckCircle else Icons.Filled.Error, null,
            tint = if (ok) P.ok else P.warn,
            modifier = Modifier.size(14.dp))
        Spacer(Modifier.width(6.dp))
        Text(text, color = P.muted, fontSize = 12.sp)
    }
}

@Composable
private fun TaskPanel(vm: AssistantVM, steps: List<AiStep>, status: AiStatus?) {
    val sec = LocalSec2.current
    val lang = App.instance.session.language
    CsCard {
        for (entry in steps) ToolLine(entry.text, entry.ok)
        // The spinner and Cancel button show while no status has arrived yet or the task is still
        // running.
        val keepThinking = status == null || status.running
        if (keepThinking) Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(Modifier.size(16.dp),
                color = P.acc, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(sec.aiThinking, color = P.acc, fontSize = 14.sp,
                modifier = Modifier.weight(1f))
            TextButton(onClick = { vm.cancel() }) {
                Text(sec.aiCancel, color = P.muted)
            }
        }
        val st = status
        if (st != null) {
            // Each confirm line is shown as a bold prompt, and Yes or No sends the matching
            // boolean to vm.confirm.
            if (st.status == "needs_confirm") {
                for (entry in st.confirm) {
                    Text(entry, color = P.ink, fontWeight = FontWeight.SemiBold)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Box(Modifier.weight(1f)) {
                        PillButton(sec.aiConfirmYes, null, P.acc, Color.White, true,
                            Modifier.fillMaxWidth(),
                            onClick = { vm.confirm(true) })
                    }
                    Box(Modifier.weight(1f)) {
                        PillButton(sec.aiConfirmNo, null, P.card2, P.ink, true,
                            Modifier.fillMaxWidth(),
                            onClick = { vm.confirm(false) })
                    }
                }
            }
            // Shows the note, or a default prompt when the note is blank, followed by one tappable
            // card per plan option. Tapping a card passes its zero-based index to vm.choose.
            if (st.status == "needs_choice") {
                val note = st.note
                Text(if (note.isBlank()) sec.aiChoose else note,
                    color = P.ink, fontWeight = FontWeight.SemiBold)
                st.plan.forEachIndexed { i, option ->
                    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
                        .background(P.card2)
                        .clickable { vm.choose(i) }.padding(10.dp)) {
                        Text(option.title, color = P.acc, fontWeight = FontWeight.SemiBold)
                        if (!option.detail.isBlank())
                            Text(option.detail, color = P.muted, fontSize = 12.sp)
                    }
                }
            }
            val answer = st.answer
            if (!answer.isBlank()) Text(answer, color = P.ink, fontSize = 14.sp)
            // The failure text falls back to a generic message when the status error is blank.
            val halted = st.status == "failed"
            if (halted) {
                val msg = st.error
                Text(if (msg.isBlank()) sec.aiFailed else msg, color = P.bad)
            }
            // The charge line appears only for positive amounts.
            val cost = st.charge
            if (cost > 0) Text(sec.aiCharged(fmtMoney(cost, "UZS", lang)),
                color = P.muted, fontSize = 11.sp)
            // One undo button is shown per undo entry, labelled by its path and undoing by its id.
            for (u in st.undo) TextButton(onClick = { vm.undo(u.id) }) {
                Text(sec.aiUndo(u.path), color = P.warn)
            }
            // OK closes the task only after it stops running and while no confirmation or choice
            // is pending, so a pending question stays open until answered.
            val done = !st.running
            val noQuestion = st.status != "needs_confirm" && st.status != "needs_choice"
            if (done && noQuestion) TextButton(onClick = { vm.closeTask() }, content = okTextContent)
        }
    }
}

// Hisobni to'ldirish summasini tasdiqlash — minimum belgisi bilan.
@Composable
private fun TopupDialog(min: Double, onDismiss: () -> Unit, onConfirm: (Double) -> Unit) {
    val str = LocalStrings.current
    val sec2 = LocalSec2.current
    val lang = App.instance.session.language
    // The starting amount is min truncated to a whole number and raised to at least 1; a min of
    // 5000.0 gives "5000" and a min of 0.4 gives "1". This state resets every time the dialog is
    // reopened, because the dialog leaves composition when it closes.
    var amount by remember { mutableStateOf(min.toLong().coerceAtLeast(1L).toString()) }
    var sure by remember { mutableStateOf(false) }
    // Empty input parses as 0.0, which keeps the button disabled and the field flagged as an error
    // whenever min is positive.
    val value = amount.toDoubleOrNull() ?: 0.0
    // This is the first of two stages. Confirming here only sets sure; the amount is reported
    // through onConfirm only after the follow-up ConfirmDialog is accepted.
    if (!sure) {
        // Input keeps digits only and at most 9 of them, so amounts are whole and no larger than
        // 999999999.
        AlertDialog(onDismissRequest = onDismiss,
            confirmButton = {
                TextButton(enabled = value >= min, onClick = { sure = true }) { Text(sec2.aiTopup) }
            },
            dismissButton = { TextButton(onClick = onDismiss) { Text(str.cancel) } },
            title = { Text(sec2.aiTopup, color = P.ink) },
            text = {
                OutlinedTextField(value = amount,
                    onValueChange = { raw -> amount = raw.filter { it.isDigit() }.take(9) },
                    label = { Text(sec2.aiSum) }, singleLine = true,
                    isError = value < min,
                    supportingText = { Text(sec2.aiMin(fmtMoney(min, "UZS", lang))) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number))
            }, containerColor = P.card)
    } else {
        // Dismissing at this stage calls onDismiss, which closes the whole dialog rather than
        // returning to amount entry.
        ConfirmDialog(sec2.aiTopupConfirm(fmtMoney(value, "UZS", lang)),
            str.yes, onConfirm = { onConfirm(value) }, onDismiss = onDismiss)
    }
}
