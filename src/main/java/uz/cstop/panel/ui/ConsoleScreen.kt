/*
 * Renders a server console screen whose ConsoleVM, stored under a key built from the console id,
 * owns a socket whose lines, connection state, write flag and notice flows drive the layout,
 * together with hint data, a send permission and a name. A lifecycle observer starts the socket on
 * ON_START and stops it on ON_STOP. Incoming lines fill a lazy list that jumps to the newest
 * entry. Each line item receives the compiled hint rules and the shared errHintState, and a
 * non-null value there shows the explanation dialog. Typed or chip-filled commands go through a
 * local send step that trims the text, rejects Cyrillic, and clears the field only when the socket
 * accepts the command.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.AssistChip
import androidx.compose.material3.AssistChipDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import uz.cstop.panel.data.ConsoleSocket
import uz.cstop.panel.data.HintRule
import uz.cstop.panel.data.QuickCmd

/**
 * Matches any single character in the Cyrillic block U+0400–U+04FF. It is used with
 * containsMatchIn, so one such character anywhere in an otherwise Latin command is enough to
 * reject it.
 */
private val CYRILLIC = Regex("[\\u0400-\\u04FF]")

/**
 * Server console: live log stream, quick-command chips, command input and hint dialogs.
 */
@Composable
fun ConsoleScreen(consoleId: Long, embedded: Boolean = false, onBack: () -> Unit) {
    val s = LocalStrings.current
    // The key "console-$consoleId" (for example "console-7") gives each console id its own
    // ConsoleVM in the store. The factory lambda runs only when no VM exists yet for that key, so
    // returning to the same console reuses its socket and state.
    val vm: ConsoleVM = viewModel(key = "console-$consoleId") { ConsoleVM(consoleId) }
    // Each collectAsState turns a flow into Compose state, so any new value recomposes the parts
    // of the screen that read it.
    val lines by vm.socket.lines.collectAsState()
    val socketState by vm.socket.state.collectAsState()
    val write by vm.socket.write.collectAsState()
    val notice by vm.socket.notice.collectAsState()
    val hints by vm.hints.collectAsState()
    val canSend by vm.canSend.collectAsState()
    val name by vm.name.collectAsState()
    val lifecycleOwner = LocalLifecycleOwner.current

    var input by remember { mutableStateOf("") }
    var tip by remember { mutableStateOf<String?>(null) }
    var inputErr by remember { mutableStateOf<String?>(null) }
    // Kept as a MutableState object rather than only a delegate so the same state can be handed to
    // every line item, which sets it. errHint below reads and clears that same state for the
    // dialog.
    val errHintState = remember { mutableStateOf<HintRule?>(null) }
    var errHint by errHintState

    // Shared by the LazyColumn and the auto-scroll effect, which is how the effect can move the
    // list.
    val listState = rememberLazyListState()

    // Start the stream when the screen is started and stop it when it is stopped.
    DisposableEffect(lifecycleOwner, vm) {
        // Start and stop are driven only by these two events. Other lifecycle events such as
        // ON_RESUME or ON_DESTROY are ignored here.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_START) vm.socket.start()
            if (event == Lifecycle.Event.ON_STOP) vm.socket.stop()
        }
        // A lifecycle that is already started replays ON_START to a newly added observer, so the
        // socket starts immediately when the screen appears while the app is in the foreground.
        lifecycleOwner.lifecycle.addObserver(observer)
        // Removing the observer here means a replaced lifecycleOwner, or another console's VM, does
        // not leave an old observer still starting and stopping the socket; leaving the screen or
        // switching consoles stops the old socket.
        ConsoleDisposer(lifecycleOwner, observer, vm)
    }

    // Auto-scroll to the latest line.
    LaunchedEffect(lines.size) {
        // Keyed on the line count, so this reruns whenever lines are added or removed and jumps
        // without animation. The spinner item exists only while lines is empty, so when lines is
        // non-empty, index lines.size - 1 is always the last log line.
        if (lines.isNotEmpty()) listState.scrollToItem(lines.size - 1)
    }

    val rulePairs = remember(hints) {
        // Recompiled only when hints changes. Rules whose pattern ConsolePaint.compile returns
        // null for are dropped, and each kept pair joins a compiled pattern with its rule.
        hints.rules.mapNotNull { r -> ConsolePaint.compile(r.re)?.let { it to r } }
    }

    fun send() {
        val trimmed = input.trim()
        // Empty or whitespace-only input is ignored silently, with no error shown.
        if (trimmed.isEmpty()) return
        // Commands must be Latin only; Cyrillic shows an input error instead of sending.
        if (CYRILLIC.containsMatchIn(trimmed)) {
            inputErr = s.conLatinOnly
            return
        }
        // When send returns false, the input, error and tip are all left as they are, so the same
        // command can be sent again.
        val ok = vm.socket.send(trimmed)
        if (ok) {
            input = ""
            inputErr = null
            tip = null
        }
    }

    Column(
        Modifier
            .fillMaxSize()
            .let {
                // System bar insets are applied only when the screen stands alone. imePadding
                // applies in both cases, so the keyboard never covers the input row.
                if (embedded) it else it.statusBarsPadding().navigationBarsPadding()
            }
            .imePadding(),
    ) {
        // The embedded form shows only the status line. The standalone form adds a top bar with
        // back navigation and, if the name is non-empty, a single-line name.
        if (embedded) {
            Row(Modifier.padding(start = 16.dp, top = 8.dp)) {
                StatusLine(socketState)
            }
        } else {
            TopBar(s.console, onBack) { StatusLine(socketState) }
            if (name.isNotEmpty()) {
                Text(
                    name,
                    Modifier.padding(horizontal = 16.dp),
                    color = P.muted,
                    fontSize = 12.sp,
                    maxLines = 1,
                )
            }
        }

        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 12.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Shows a warning only when noticeText maps the code to a message. Unknown codes and
            // null produce no text.
            noticeText(notice, s)?.let { note -> Text(note, color = warn, fontSize = 14.sp) }

            // Log area.
            LazyColumn(
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(P.logBg)
                    .border(1.dp, P.line, RoundedCornerShape(14.dp))
                    .padding(horizontal = 10.dp, vertical = 8.dp),
                state = listState,
            ) {
                // The spinner is the only non-line item and is shown only while no lines exist and
                // the socket is CONNECTING or WAITING.
                if (lines.isEmpty() && (socketState == ConsoleSocket.State.CONNECTING ||
                        socketState == ConsoleSocket.State.WAITING)
                ) {
                    item {
                        CircularProgressIndicator(
                            Modifier.padding(8.dp),
                            strokeWidth = 2.dp,
                        )
                    }
                }
                // A log line matching a hint rule opens that rule's explanation on tap.
                itemsIndexed(lines) { i, _ -> ConsoleLineItem(lines, rulePairs, errHintState)(this, i) }
            }

            // Quick-command chips under the log, shown only when input is allowed.
            if (write && canSend && hints.commands.isNotEmpty()) {
                // Horizontal scrolling lets any number of chips fit in a single row.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    // The chip tint comes from the section colour. If parseColor fails, it falls
                    // back to brand, and the border uses that tint at half alpha.
                    hints.commands.forEach { section ->
                        val tint = parseColor(section.color) ?: brand
                        // Tapping a chip only fills the input and never sends. The tip is set to
                        // the command's description, or cleared when the description is blank, and
                        // the label falls back to the raw command text.
                        section.commands.forEach { cmd: QuickCmd ->
                            AssistChip(
                                onClick = {
                                    input = cmd.cmd
                                    tip = cmd.desc.ifBlank { null }
                                },
                                label = {
                                    Text(
                                        cmd.label.ifBlank { cmd.cmd },
                                        fontFamily = FontFamily.Monospace,
                                        fontSize = 12.sp,
                                        maxLines = 1,
                                    )
                                },
                                shape = RoundedCornerShape(50),
                                colors = AssistChipDefaults.assistChipColors(
                                    labelColor = tint,
                                ),
                                border = BorderStroke(1.dp, tint.copy(alpha = 0.5f)),
                            )
                        }
                    }
                }
                // The tip is drawn only inside this block, so it is hidden whenever chips are
                // hidden, even though its value is kept.
                tip?.let { Text(it, color = muted, style = MaterialTheme.typography.bodySmall) }
            }

            inputErr?.let { Text(it, color = warn, fontSize = 14.sp) }

            // Input needs both the socket's write flag and the VM's canSend. Otherwise only the
            // read-only notice appears.
            if (write && canSend) {
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // Typing never sets the Cyrillic error, since only send() does that. Typing
                    // clears the error once no Cyrillic remains, for example after deleting the
                    // last Cyrillic letter.
                    OutlinedTextField(
                        value = input,
                        onValueChange = {
                            input = it
                            if (inputErr != null && !CYRILLIC.containsMatchIn(it)) inputErr = null
                        },
                        modifier = Modifier.weight(1f),
                        singleLine = true,
                        textStyle = MaterialTheme.typography.bodyMedium.copy(fontFamily = FontFamily.Monospace),
                        placeholder = { Text(s.conInput) },
                        shape = RoundedCornerShape(14.dp),
                        keyboardOptions = KeyboardOptions(
                            autoCorrectEnabled = false,
                            capitalization = KeyboardCapitalization.None,
                            imeAction = ImeAction.Send,
                        ),
                        keyboardActions = KeyboardActions(onSend = { send() }),
                    )
                    // The button is clickable and highlighted only while the socket is ONLINE, and
                    // its background and icon tint switch together on that same check.
                    Box(
                        Modifier
                            .size(52.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (socketState == ConsoleSocket.State.ONLINE) P.acc else P.card2)
                            .clickable(enabled = socketState == ConsoleSocket.State.ONLINE) { send() },
                        contentAlignment = Alignment.Center,
                    ) {
                        Icon(
                            Icons.AutoMirrored.Filled.Send,
                            contentDescription = s.conSend,
                            tint = if (socketState == ConsoleSocket.State.ONLINE) Color.White else P.muted,
                        )
                    }
                }
            } else {
                // Shown in place of both the input row and the chips whenever sending is not
                // allowed.
                Text(
                    s.conReadOnly,
                    color = muted,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }

    // Explanation dialog for the selected hint rule.
    errHint?.let { rule ->
        AlertDialog(
            onDismissRequest = { errHint = null },
            confirmButton = {
                TextButton(onClick = { errHint = null }) {
                    // The OK button and an outside dismiss both set errHint to null, which removes
                    // the dialog. The body joins the rule's what and fix texts with a blank line
                    // between them and leaves out whichever is blank.
                    Text(s.ok)
                }
            },
            title = { Text(rule.title) },
            text = { Text(listOf(rule.what, rule.fix).filter { it.isNotBlank() }.joinToString("\n\n")) },
            containerColor = P.card,
        )
    }
}

/** Socket connection indicator (dot and word). */
@Composable
private fun StatusLine(state: ConsoleSocket.State) {
    val s = LocalStrings.current
    // The when covers all five states, so adding a state to ConsoleSocket.State makes this fail to
    // compile until it is mapped. WAITING uses the warning colour and FAILED uses the bad colour.
    val (text, color) = when (state) {
        ConsoleSocket.State.CONNECTING -> s.conConnecting to muted
        ConsoleSocket.State.ONLINE -> s.conOnline to ok
        ConsoleSocket.State.OFFLINE -> s.conOffline to muted
        ConsoleSocket.State.WAITING -> s.conWaiting to warn
        ConsoleSocket.State.FAILED -> s.conFailed to bad
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // An 8dp circle drawn in the same colour as the label.
        Box(Modifier.size(8.dp).background(color, CircleShape))
        Spacer(Modifier.width(6.dp))
        Text(text, color = color, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * android.graphics.Color.parseColor accepts forms such as "#RRGGBB" and "#AARRGGBB" and throws for
 * anything it cannot read. Any exception becomes null here, so the caller's fallback applies.
 */
private fun parseColor(hex: String): Color? =
    try {
        Color(android.graphics.Color.parseColor(hex))
    } catch (e: Exception) {
        null
    }

/** State message → human text. */
private fun noticeText(n: String?, s: Strings): String? = when (n) {
    // Branches are checked in order, so "denied_fast" gets its own message before the general
    // "denied_" prefix rule. Any other "denied_" code, such as "denied_x", maps to conDenied,
    // while codes matching no branch return null and show nothing.
    null -> null
    "denied_fast" -> s.conDeniedFast
    "too_many", "too_fast" -> s.conTooMany
    "error_denied" -> s.conPassRejected
    "no_right", "not_found", "service_off", "no_host" -> s.conFailed
    "network" -> s.networkError
    else -> if (n.startsWith("denied_")) s.conDenied else null
}
