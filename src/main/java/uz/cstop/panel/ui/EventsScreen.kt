/*
 * Shows one server's event log from an EventsVM that is built per server id. Typed text sits in
 * `query`, and `searched` holds the last query actually sent. An effect debounces between the two
 * and calls vm.load. The category chips reload with the applied query and the chosen chip, and a
 * "show more" button asks the view model for the next page until it reports the end. EventRow
 * turns one Event into a single group row, coloured red when the event counts as an error.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import kotlinx.coroutines.delay
import uz.cstop.panel.data.Event

/**
 * The server's event log: a search that applies once typing pauses, the category chips, and pages
 * of events with "show more" while there are more. [embedded] is the card's journal tab, without a
 * top bar of its own.
 */
@Composable
fun EventsScreen(id: Long, embedded: Boolean = false, onBack: () -> Unit) {
    val sec = LocalSec.current
    val s = LocalStrings.current
    // The key gives every server id its own view model in the same owner, and the factory passes
    // that id in.
    val vm: EventsVM = viewModel(key = "events-$id") { EventsVM(id) }
    val items by vm.items.collectAsState()
    val error by vm.error.collectAsState()
    val loadingMore by vm.loadingMore.collectAsState()
    val end by vm.end.collectAsState()
    val cat by vm.cat.collectAsState()
    var query by remember { mutableStateOf("") }
    var searched by remember { mutableStateOf("") }
    // Each keystroke cancels the running effect and its delay, so a load happens only after 400 ms
    // without typing. Typing "ban" quickly sends one load. A trailing space makes no new request,
    // since "ban " trims back to the value already searched.
    LaunchedEffect(query) {
        if (query.trim() == searched) return@LaunchedEffect
        delay(400)
        searched = query.trim()
        vm.load(searched)
    }
    // The embedded tab gets no system bar padding and no top bar of its own.
    Column(Modifier.fillMaxSize().then(if (embedded) Modifier else Modifier.statusBarsPadding().navigationBarsPadding())) {
        if (!embedded) TopBar(sec.events, onBack)
        OutlinedTextField(
            query, { query = it },
            placeholder = { Text(sec.search) },
            leadingIcon = searchIconContent,
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp, end = 16.dp),
            shape = RoundedCornerShape(14.dp),
        )
        // A chip reloads with the applied query, not the text still waiting out the delay.
        ChipRow(sec.eventCats, cat, Modifier.padding(horizontal = Ds.s4, vertical = Ds.s2)) { vm.load(searched, it) }
        val list = items
        when {
            // Retry repeats the load with the applied query.
            list == null && error != null -> ErrorBox(errorText(error!!, s)) { vm.load(searched) }
            list == null -> SkEvents()
            // Null means still loading, while an empty list means the load finished with nothing
            // to show.
            list.isEmpty() -> Text(sec.noEvents, color = P.muted, style = Ds.body, modifier = Modifier.padding(Ds.s4))
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                val row = EventsItemContent(list)
                items(list.size, key = { list[it].id }) { i -> row(this, i) }
                // The button stays while the end is not reached. It is disabled and shows progress
                // during a page load, so a second tap cannot ask for the same page again.
                if (!end) item {
                    PillButton(sec.showMore, null, P.card2, P.ink, !loadingMore, Modifier.fillMaxWidth(), loadingMore) { vm.more() }
                }
            }
        }
    }
}

/** One event: what happened, when, and who did it through what. */
@Composable
fun EventRow(e: Event) {
    val sec = LocalSec.current
    // The error check decides the colour: red or accent for the icon, and the same colour at 14%
    // alpha behind it.
    val err = isErrorEvent(e)
    // An empty source gives null, so nothing is shown for it; any value not listed falls under the
    // system label.
    val via = when (e.via) {
        "app" -> sec.viaApp
        "site" -> sec.viaSite
        "cron" -> sec.viaCron
        "ai" -> sec.viaAi
        "" -> null
        else -> sec.system
    }
    Group {
        // The subtitle lines are the message, the time, actor and source joined by " · ", and the
        // category. Blank lines are dropped: with no actor and no source the third part joins to
        // "" and is removed.
        GroupRow(
            categoryIcon(e.cat), e.typeLabel.ifBlank { e.type },
            listOf(e.msg, fmtDateTime(e.at), listOfNotNull(e.actor.ifBlank { null }, via).joinToString(" · "), e.catLabel)
                .filter { it.isNotBlank() }.joinToString("\n"),
            tint = if (err) P.bad else P.acc, iconBg = (if (err) P.bad else P.acc).copy(alpha = 0.14f), first = true,
        )
    }
}
