/*
 * Renders the Telegram bot screen from the TgVM state: `info` drives the content, `error` shows
 * only while nothing has loaded, and `busy` gates the action buttons. User actions open confirm
 * dialogs or the ChatSheet and SubSheet editors. These call `vm.run` with a key and one of the
 * private suspend helpers at the bottom; each helper calls `App.instance.tg` and returns only the
 * reply's message text. Replies and failures come back through `vm.message` and `vm.fail`, which
 * the screen clears and shows as snackbars, with a top-up action for a `no_funds` failure. Dialogs
 * and sheets are drawn only after `info` has loaded.
 */
package uz.cstop.panel.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Dns
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.SnackbarResult
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.UUID
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.R
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.TgChat
import uz.cstop.panel.data.TgInfo
import uz.cstop.panel.data.TgSettings
import uz.cstop.panel.data.TgSub

/**
 * The Telegram bot (route `telegram`): the link of the owner's Telegram account and the bot's
 * language, the chats with their server card settings, the servers posted to chats, and the paid
 * features with the limits. A purchase that finds too little on the balance offers [onTopUp].
 */
@Composable
fun TgScreen(onBack: () -> Unit, onTopUp: () -> Unit) {
    val s = LocalTg.current
    val strings = LocalStrings.current
    val topUp = LocalMon.current.topUp
    val ctx = LocalContext.current
    val vm: TgVM = viewModel()
    val info by vm.info.collectAsState()
    val error by vm.error.collectAsState()
    val busy by vm.busy.collectAsState()
    // The session language is read here only to format prices with `fmtMoney`; the texts come from
    // `LocalTg`.
    val lang by App.instance.session.lang.collectAsState()
    val snack = remember { SnackbarHostState() }
    var askUnlink by remember { mutableStateOf(false) }
    // Holds the key of the feature whose purchase awaits confirmation, or null when no buy dialog
    // is open.
    var askBuy by remember { mutableStateOf<String?>(null) }
    var chatSheet by remember { mutableStateOf<TgChat?>(null) }
    var subSheet by remember { mutableStateOf<TgSub?>(null) }

    // Loads on entry and again on every return to the app, e.g. from the bot's link in Telegram.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) { vm.load() }
    LaunchedEffect(vm) {
        // This collector runs in its own coroutine because collecting a state flow never
        // completes, so running it inline would stop the `fail` collector below from ever
        // starting. Setting the value back to null first lets the same text, posted again later,
        // count as a new value and show again.
        launch { vm.message.filterNotNull().collect { vm.message.value = null; snack.showSnackbar(it) } }
        vm.fail.filterNotNull().collect { e ->
            vm.fail.value = null
            // Only an ApiException with code `no_funds` gets the top-up action; any other error,
            // including a non-API exception where the safe cast yields null, shows as a plain
            // message. With the action, the message stays longer and tapping the action calls
            // `onTopUp`.
            if ((e as? ApiException)?.code != "no_funds") snack.showSnackbar(errorText(e, strings))
            else if (snack.showSnackbar(errorText(e, strings), topUp, duration = SnackbarDuration.Long) == SnackbarResult.ActionPerformed) onTopUp()
        }
    }

    // The Box layers the snackbar host over the scrolling column, anchored at the bottom.
    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        Column(Modifier.fillMaxSize()) {
            TopBar(s.title, onBack)
            // Copied into a local so the branches below can smart-cast it; the delegated `info`
            // property cannot be smart-cast.
            val i = info
            when {
                // The error box replaces the content only while no info has loaded; once info
                // exists, a later error leaves the loaded content on screen.
                i == null && error != null -> ErrorBox(errorText(error!!, strings)) { vm.load() }
                i == null -> Loading()
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
                    verticalArrangement = Arrangement.spacedBy(Ds.s3),
                ) {
                    SectionHero(s.title, LocalLook.current.tgSub, R.drawable.ill_telegram)
                    // The bot not being ready shows only a warning banner, an unlinked account
                    // shows the link card, and a linked one shows the account, chats and servers;
                    // the features section below appears in all three cases.
                    when {
                        !i.ready -> Banner(s.off, P.warn)
                        !i.linked -> CsCard {
                            Text(s.linkTitle, color = P.ink, style = Ds.title)
                            Text(s.linkText, color = P.muted, style = Ds.body)
                            // After the link is followed in Telegram, the ON_RESUME reload picks
                            // up the new linked state.
                            Btn(s.link, icon = Icons.AutoMirrored.Filled.Send) { openExternal(ctx, i.linkUrl) }
                        }
                        else -> {
                            CsCard {
                                Text(s.linked(i.username), color = P.ink, style = Ds.title)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Text(s.botLang, Modifier.weight(1f), color = P.muted, style = Ds.body)
                                    // The switch reports a language code that is turned into an
                                    // index here: `uz` becomes 1 and any other code becomes 0,
                                    // which `setLang` maps back to `ru`.
                                    LangSwitch(i.lang) { l -> vm.run("lang") { setLang(if (l == "uz") 1 else 0) } }
                                }
                                // Disabled while any action is running, since `busy` is non-null
                                // then.
                                Btn(s.unlink, BtnKind.Secondary, enabled = busy == null) { askUnlink = true }
                            }
                            SectionHeader(s.chats)
                            Group {
                                // The owner's direct chat is labelled with the DM text instead of
                                // its title; a blank username gives the row no subtitle, otherwise
                                // the subtitle is the username prefixed with `@`.
                                i.chats.forEachIndexed { n, c ->
                                    GroupRow(
                                        Icons.Default.Forum, if (c == i.dm) s.dm else c.title,
                                        c.username.ifBlank { null }?.let { "@$it" }, first = n == 0, onClick = { chatSheet = c },
                                    )
                                }
                            }
                            // The chat list can still hold the direct chat, so the hint about
                            // adding groups is based on `groups` rather than on `chats`.
                            if (i.groups.isEmpty()) Text(s.noGroups, color = P.muted, style = Ds.caption)
                            // The add action opens SubSheet with a fresh TgSub that has offline
                            // and online alerts switched on; SubSheet treats a sub whose id is 0
                            // as new.
                            SectionHeader(s.subs, s.add) { subSheet = TgSub(alertsOffline = true, alertsOnline = true) }
                            if (i.subscriptions.isEmpty()) Text(s.noSubs, color = P.muted, style = Ds.body)
                            else Group {
                                i.subscriptions.forEachIndexed { n, sub ->
                                    val where = if (sub.foreign) "${sub.chatTitle} · ${s.foreign}" else sub.chatTitle
                                    GroupRow(Icons.Default.Dns, sub.server.name, where, first = n == 0, onClick = { subSheet = sub })
                                }
                            }
                        }
                    }
                    SectionHeader(s.features)
                    // Shows either the unlimited text or the used and maximum counts of groups and
                    // servers.
                    Text(i.limits.let { if (it.unlimited) s.unlimited else s.limits(it.groups, it.maxGroups, it.servers, it.maxServers) },
                        color = P.muted, style = Ds.caption)
                    Group {
                        // Only enabled features are listed, and `n` counts the filtered entries,
                        // so `first` marks the first row actually shown. The subtitle joins a
                        // non-blank hint and a state line with a newline: free gives the free
                        // label, active gives the end date, otherwise there is no state line. For
                        // example, a free feature with a blank hint gets only the free label.
                        i.features.filterValues { it.enabled }.entries.forEachIndexed { n, (key, f) ->
                            val state = when { f.free -> s.free; f.active -> s.until(fmtDate(f.until)); else -> null }
                            GroupRow(
                                Icons.Default.Star, s.feat(key), listOfNotNull(s.featHint(key).ifBlank { null }, state).joinToString("\n"),
                                tint = ownerTint, iconBg = ownerBg, first = n == 0,
                                trailing = if (f.free) null else {
                                    { Btn(s.buy(fmtMoney(f.price, "UZS", lang)), BtnKind.Soft, busy = busy == "buy") { askBuy = key } }
                                },
                            )
                        }
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    // Dialogs and sheets need the loaded info, so nothing below is drawn until it exists.
    val i = info ?: return
    if (askUnlink) ConfirmDialog(s.unlinkQ, s.unlink, danger = true, onConfirm = { vm.run("unlink") { unlink() } }) { askUnlink = false }
    askBuy?.let { key ->
        val f = i.features[key] ?: return@let
        val price = fmtMoney(f.price, "UZS", lang)
        // The price is formatted once and used in both the question and the confirm button.
        ConfirmDialog(s.buyQ(s.feat(key), price, f.days), s.buy(price), onConfirm = { vm.run("buy") { buy(key) } }) { askBuy = null }
    }
    // The screen's snackbar state is passed into the sheets so that replies show inside the open
    // sheet.
    chatSheet?.let { ChatSheet(it, i, vm, snack) { chatSheet = null } }
    subSheet?.let { SubSheet(it, i, vm, snack) { subSheet = null } }
}

/** A chat's server card: what the bot's card shows, the paid brand, its colour and language. */
@Composable
private fun ChatSheet(chat: TgChat, info: TgInfo, vm: TgVM, snack: SnackbarHostState, onDone: () -> Unit) {
    val s = LocalTg.current
    val busy by vm.busy.collectAsState()
    // Kept as MutableState objects rather than delegated values because they are handed to
    // `saveChatSheet` as they are; they are seeded from the chat only on the first composition.
    val st = remember { mutableStateOf(chat.settings) }
    val lang = remember { mutableStateOf(chat.lang) }
    // The colour is edited apart from the other settings and merged into them only when saving.
    var color by remember { mutableStateOf(chat.settings.color) }
    // The brand text and hide-brand options are usable only when the paid `brand` feature is
    // active.
    val brand = info.has("brand")
    // Saving runs under the `chat` key and passes `onDone`, and the save button is enabled only
    // while no action is busy.
    Sheet(if (chat == info.dm) s.dm else chat.title, s.save, busy == null, onDone, { vm.run("chat", onDone) { saveChatSheet(chat, color, st, lang) } }) {
        SheetBody(snack) {
            Label(s.card)
            val v = st.value
            // Each toggle is a label, its current 0/1 value and a setter that copies the settings
            // with that one field changed. For example, unticking the map sets `st.value` to
            // `v.copy(showMap = 0)`.
            listOf<Triple<String, Int, (Int) -> TgSettings>>(
                Triple(s.photo, v.photo) { v.copy(photo = it) },
                Triple(s.showMap, v.showMap) { v.copy(showMap = it) },
                Triple(s.showVotes, v.showVotes) { v.copy(showVotes = it) },
                Triple(s.showLink, v.showLink) { v.copy(showLink = it) },
                Triple(s.buttons, v.buttons) { v.copy(buttons = it) },
                Triple(s.showChart, v.showChart) { v.copy(showChart = it) },
                Triple(s.showPlayers, v.showPlayers) { v.copy(showPlayers = it) },
            ).forEach { (label, on, set) -> CheckRow(label, on == 1) { st.value = set(if (it) 1 else 0) } }
            if (!brand) Text(s.locked(s.feat("brand")), color = P.warn, style = Ds.caption)
            OutlinedTextField(
                v.brandText, { st.value = v.copy(brandText = it) }, Modifier.fillMaxWidth(), enabled = brand,
                label = { Text(s.brandText) }, singleLine = true, shape = Ds.rControl,
            )
            // Without the brand feature the row is still drawn, but taps leave the value
            // unchanged.
            CheckRow(s.hideBrand, v.hideBrand == 1) { if (brand) st.value = v.copy(hideBrand = if (it) 1 else 0) }
            // The input is trimmed on every keystroke, so spaces cannot be typed even inside the
            // value.
            OutlinedTextField(color, { color = it.trim() }, Modifier.fillMaxWidth(), label = { Text(s.color) }, singleLine = true, shape = Ds.rControl)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(s.cardLang, Modifier.weight(1f), color = P.ink, style = Ds.body)
                LangSwitch(lang.value) { lang.value = it }
            }
        }
    }
}

/**
 * A server in a chat: a new one (the chat, then one of my monitored servers or any address), or
 * an existing one to edit, test or remove; the alerts, the daily digest and the paid autopost.
 */
@Composable
private fun SubSheet(sub: TgSub, info: TgInfo, vm: TgVM, snack: SnackbarHostState, onDone: () -> Unit) {
    val s = LocalTg.current
    val busy by vm.busy.collectAsState()
    val mine by vm.mine.collectAsState()
    val new = sub.id == 0L
    var draft by remember { mutableStateOf(sub) }
    // Defaults to the first chat, or 0 when there are none; 0 keeps `ready` false for a new sub.
    val chatId = remember { mutableStateOf(info.chats.firstOrNull()?.chatId ?: 0L) }
    // Taken from the monitored servers present on the first composition only; if none are there
    // yet, this stays 0 until one is picked.
    val serverId = remember { mutableStateOf(mine.firstOrNull()?.id ?: 0L) }
    val address = remember { mutableStateOf("") }
    // Starts in address mode only when the user has no monitored servers and foreign servers are
    // allowed.
    var byAddress by remember { mutableStateOf(mine.isEmpty() && info.allowForeign) }
    var askRemove by remember { mutableStateOf(false) }
    // `&&` binds tighter than `||`, so an existing sub needs only no running action. A new sub
    // also needs a chat and either a non-blank address or a server id above 0. For example, new
    // with chat 5, server mode and server id 0 gives false.
    val ready = busy == null && (!new || chatId.value != 0L && if (byAddress) address.value.isNotBlank() else serverId.value > 0)
    Sheet(if (new) s.add else sub.server.name, if (new) s.add else s.save, ready, onDone, {
        if (new) {
            // "Any address" sends no server id, so the address reaches the server.
            if (byAddress) serverId.value = 0L
            // Creating and saving a sub both run under the `sub` key and close the sheet on
            // completion through `onDone`.
            vm.run("sub", onDone) { subSheetSubscribe(draft, chatId, serverId, address) }
        } else vm.run("sub", onDone) { saveSubscription(draft) }
    }) {
        SheetBody(snack) {
            if (new) {
                Label(s.chat)
                // Chip keys are the ids written as strings and parsed back with `toLong` on
                // selection.
                ChipRow(info.chats.map { "${it.chatId}" to if (it == info.dm) s.dm else it.title }, "${chatId.value}") { chatId.value = it.toLong() }
                // When foreign servers are not allowed, the switch is hidden and `byAddress`
                // starts false, so only the user's own servers can be picked.
                if (info.allowForeign) Segmented(listOf(s.server, s.address), if (byAddress) 1 else 0) { byAddress = it == 1 }
                if (byAddress) OutlinedTextField(
                    address.value, { address.value = it.trim() }, Modifier.fillMaxWidth(),
                    label = { Text(s.address) }, placeholder = { Text("203.0.113.5:27015") }, singleLine = true, shape = Ds.rControl,
                )
                else ChipRow(mine.map { "${it.id}" to it.name }, "${serverId.value}") { serverId.value = it.toLong() }
            }
            // `draft` is the whole TgSub sent on save; each toggle replaces it with a copy that
            // has one field changed.
            CheckRow(s.alertsOff, draft.alertsOffline) { draft = draft.copy(alertsOffline = it) }
            CheckRow(s.alertsOn, draft.alertsOnline) { draft = draft.copy(alertsOnline = it) }
            CheckRow(s.alertsLive, draft.alertsLive) { draft = draft.copy(alertsLive = it) }
            OutlinedTextField(
                draft.digestTime, { draft = draft.copy(digestTime = it.trim()) }, Modifier.fillMaxWidth(),
                label = { Text(s.digest) }, supportingText = { Text(s.digestHint) }, singleLine = true, shape = Ds.rControl,
            )
            Label(s.autopost)
            // The autopost interval is offered as 0, 15, 30 or 60 minutes, with 0 shown as the off
            // word; without the paid `autopost` feature, only the locked note is shown.
            if (!info.has("autopost")) Text(s.locked(s.feat("autopost")), color = P.warn, style = Ds.caption)
            else ChipRow(listOf(0, 15, 30, 60).map { "$it" to if (it == 0) s.offWord else s.minutes(it) }, "${draft.autopostMin}") {
                draft = draft.copy(autopostMin = it.toInt())
            }
            // Testing and removing apply only to existing subs, since both use `sub.id`.
            if (!new) Row(horizontalArrangement = Arrangement.spacedBy(Ds.s2)) {
                Btn(s.test, BtnKind.Secondary, enabled = busy == null) { vm.run("test", onDone) { testSub(sub) } }
                Btn(s.remove, BtnKind.Danger, enabled = busy == null) { askRemove = true }
            }
        }
    }
    // Removal runs under the same `sub` key as saving and closes the sheet on completion.
    if (askRemove) ConfirmDialog(s.removeQ, s.remove, danger = true, onConfirm = { vm.run("sub", onDone) { deleteSub(sub) } }) { askRemove = false }
}

/** A sheet's fields, scrolling when taller than the screen, with the screen's messages over them. */
@Composable
private fun ColumnScope.SheetBody(snack: SnackbarHostState, content: @Composable ColumnScope.() -> Unit) {
    // The sheet has its own snackbar host so that messages show above the sheet's fields.
    SnackbarHost(snack)
    // `weight(1f, fill = false)` lets the column stay as short as its content but no taller than
    // the space left, so longer forms scroll.
    Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(Ds.s2), content = content)
}

/**
 * Takes no arguments and returns the result's message text.
 */
private suspend fun unlink(): String {
    return App.instance.tg.unlink().message
}

/**
 * Index 1 selects "uz"; every other index, including negatives, selects "ru".
 */
private suspend fun setLang(idx: Int): String {
    return App.instance.tg.lang(if (idx == 1) "uz" else "ru").message
}

/**
 * Sends a copy of the current settings with only the color replaced, so st itself is not modified
 * here.
 */
private suspend fun saveChatSheet(
    chat: TgChat,
    color: String,
    st: MutableState<TgSettings>,
    lang: MutableState<String>,
): String {
    return App.instance.tg.chat(chat.chatId, st.value.copy(color = color), lang.value).message
}

/**
 * A blank address is sent as null rather than as an empty or whitespace string; a server id of 0
 * (no server of mine chosen) is sent as null, so the address is the target.
 */
private suspend fun subSheetSubscribe(
    sub: TgSub,
    chatId: MutableState<Long>,
    serverId: MutableState<Long>,
    address: MutableState<String>,
): String {
    return App.instance.tg.subscribe(chatId.value, serverId.value.takeIf { it > 0 }, address.value.ifBlank { null }, sub).message
}

/**
 * Returns only the message text of the result, not the result object.
 */
private suspend fun saveSubscription(sub: TgSub): String {
    return App.instance.tg.saveSub(sub).message
}

/**
 * Deletes by id alone and returns the result's message text.
 */
private suspend fun deleteSub(sub: TgSub): String {
    return App.instance.tg.deleteSub(sub.id).message
}

/**
 * Only the sub's id is sent, not its other fields.
 */
private suspend fun testSub(sub: TgSub): String {
    return App.instance.tg.test(sub.id).message
}

/**
 * A fresh random UUID is made on every call, so each call sends a different value.
 */
private suspend fun buy(k: String): String {
    return App.instance.tg.buy(k, UUID.randomUUID().toString()).message
}
