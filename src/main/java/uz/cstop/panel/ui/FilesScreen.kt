/*
 * Runs one server's file manager on top of FilesVM, which holds the folder, its entries, the open
 * file, upload progress and the one-shot toast and error values as flows. Each composition shows
 * one of three views, in this order: the editor when a file is open, then the trash when it was
 * asked for, else the folder listing. A picked file becomes a PendingUpload and is sent with
 * replace off. If the view model then asks about replacing, the confirm dialog sends it again with
 * replace on. Rename, delete and new-folder requests are held in local state until their dialog
 * confirms or dismisses.
 */
package uz.cstop.panel.ui

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.InsertDriveFile
import androidx.compose.material.icons.filled.ArrowUpward
import androidx.compose.material.icons.filled.CreateNewFolder
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.Upload
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.lifecycle.createSavedStateHandle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.io.File
import kotlinx.coroutines.launch
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.FileEntry

// The server's file manager: the folders of the mod, the text editor with its earlier versions,
// upload from the phone, and the trash. [path] is a folder ("" for the mod's root) or a file to open.

@Composable
fun FilesScreen(id: Long, path: String, onBack: () -> Unit) {
    val s = LocalStrings.current
    val s2 = LocalSec2.current
    val ctx = LocalContext.current
    // The folder lives in the SavedStateHandle under its own key; the route's "path" argument is
    // already in that handle.
    val vm: FilesVM = viewModel(key = "files-$id-$path") { FilesVM(id, path, createSavedStateHandle()) }
    val dir by vm.path.collectAsState()
    val entries by vm.entries.collectAsState()
    val err by vm.error.collectAsState()
    val busy by vm.busy.collectAsState()
    val canWrite by vm.canWrite.collectAsState()
    val open by vm.open.collectAsState()
    val progress by vm.progress.collectAsState()
    val askReplace by vm.askReplace.collectAsState()
    val note by vm.note.collectAsState()
    val snack = remember { SnackbarHostState() }
    var showTrash by remember { mutableStateOf(false) }
    var newFolder by remember { mutableStateOf(false) }
    var renaming by remember { mutableStateOf<FileEntry?>(null) }
    var deleting by remember { mutableStateOf<FileEntry?>(null) }
    // GetContent gives null when the picker is cancelled, so only a real pick starts an upload,
    // and the first try never replaces.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) vm.upload(ctx, pendingUpload(ctx, uri), false)
    }

    // The toast flow is collected directly so each value is handled once. Known codes map to text,
    // and anything else is shown as it came. The flow is cleared before the suspending
    // showSnackbar, not after, so a toast posted while a snackbar is up is not wiped by the clear.
    LaunchedEffect(Unit) {
        vm.toast.collect { t ->
            if (t == null) return@collect
            vm.toast.value = null
            snack.showSnackbar(when (t) { "uploaded" -> s2.uploaded; "restored" -> s2.restored; "trash_busy" -> s2.trashBusy; else -> t })
        }
    }
    // Errors of a loaded screen go to the snackbar; a folder that failed to load shows the error box.
    LaunchedEffect(Unit) {
        // `&&` binds tighter than `||`: errors are skipped when null, or when neither a listing
        // nor a file is loaded, because the error box then shows them.
        vm.error.collect { e ->
            if (e == null || vm.entries.value == null && vm.open.value == null) return@collect
            vm.error.value = null
            snack.showSnackbar(fileError(e, s, s2))
        }
    }

    Box(Modifier.fillMaxSize().statusBarsPadding().navigationBarsPadding()) {
        val f = open
        when {
            // The editor wins over the trash and the listing. Its close first clears the encoding
            // note so it does not carry over to the next file. Then a route path naming a file
            // leaves the screen, for example "server.cfg", while "" or "maps/" only clears the
            // open file and returns to the listing.
            f != null -> FileEditor(vm, f, canWrite, note, busy, snack) {
                // A file opened through the route (server.cfg from the settings) goes back there.
                vm.note.value = null
                if (path.isNotEmpty() && !path.endsWith("/")) onBack() else vm.open.value = null
            }
            showTrash -> TrashView(vm, busy) { showTrash = false }
            else -> Column(Modifier.fillMaxSize()) {
                TopBar(s2.root, onBack) {
                    // The trash is reachable even without write access; opening it also starts its
                    // load.
                    SquareIcon(Icons.Default.Delete, s2.trash) { showTrash = true; vm.loadTrash() }
                    // Creating folders and uploading are offered only with write access.
                    if (canWrite) {
                        Spacer(Modifier.width(Ds.s2))
                        SquareIcon(Icons.Default.CreateNewFolder, s2.newFolder) { newFolder = true }
                        Spacer(Modifier.width(Ds.s2))
                        SquareIcon(Icons.Default.Upload, s2.upload) { picker.launch("*/*") }
                    }
                }
                if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = Ds.s4), color = P.acc, trackColor = P.line)
                // Progress is a fraction from 0 to 1 and the text shows it as a whole percent,
                // truncated: 0.375 gives 37.
                progress?.let { p ->
                    Text(s2.uploading((p * 100).toInt()), Modifier.padding(horizontal = Ds.s4), color = P.muted, style = Ds.caption)
                    LinearProgressIndicator({ p }, Modifier.fillMaxWidth().padding(horizontal = Ds.s4), color = P.acc, trackColor = P.line)
                }
                // The folder path has no leading slash, so the root shows as "/".
                Text("/" + dir, Modifier.padding(horizontal = Ds.s4, vertical = Ds.s2), color = P.muted, style = Ds.caption)
                val list = entries
                when {
                    // Retry reloads the folder that failed.
                    list == null && err != null -> ErrorBox(fileError(err!!, s, s2)) { vm.load(dir) }
                    list == null -> Skeleton { Column(Modifier.padding(Ds.s4), verticalArrangement = Arrangement.spacedBy(Ds.s3)) { repeat(4) { skeletonRowContent() } } }
                    else -> Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6)) {
                        if (!canWrite) Banner(s2.readOnly, P.warn)
                        Group {
                            // The up row appears only below the root and is then the first row.
                            // That is why an entry counts as first only at the root.
                            if (dir.isNotEmpty()) GroupRow(Icons.Default.ArrowUpward, s2.up, first = true, onClick = { vm.up() })
                            // Child paths come from vm.child with the entry's name; folders load
                            // as the new listing and files open in the editor.
                            list.forEachIndexed { i, e ->
                                EntryRow(e, i == 0 && dir.isEmpty(), canWrite, { vm.load(vm.child(e.name)) }, { vm.openFile(vm.child(e.name)) },
                                    { renaming = e }, { deleting = e })
                            }
                        }
                        // An empty folder shows this text under the group, which below the root
                        // still holds the up row.
                        if (list.isEmpty()) Text(s2.emptyDir, Modifier.padding(Ds.s4), color = P.muted, style = Ds.body)
                    }
                }
            }
        }
        SnackbarHost(snack, Modifier.align(Alignment.BottomCenter))
    }

    if (newFolder) NameDialog(s2.folderName, "", s2.newFolder, { vm.mkdir(it) }) { newFolder = false }
    renaming?.let { e -> NameDialog(s2.newName, e.name, s2.rename, { vm.rename(e, it) }) { renaming = null } }
    deleting?.let { e -> ConfirmDialog(s2.deleteConfirm(e.name), s2.delete, danger = true, onConfirm = { vm.delete(e) }) { deleting = null } }
    askReplace?.let { u ->
        ConfirmDialog(s2.exists(u.name), s2.replace, onConfirm = { vm.upload(ctx, u, true) }) { vm.askReplace.value = null }
    }
}

/** One entry of a folder: a tap opens it, a long press or the ⋮ button offers rename and delete. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun EntryRow(e: FileEntry, first: Boolean, canWrite: Boolean, onDir: () -> Unit, onFile: () -> Unit, onRename: () -> Unit, onDelete: () -> Unit) {
    val s2 = LocalSec2.current
    var menu by remember { mutableStateOf(false) }
    // A divider inset from the start is drawn above every row except the first.
    if (!first) Box(Modifier.fillMaxWidth().padding(start = Ds.s4).height(1.dp).background(P.line))
    // A tap opens the folder or the file. A long press opens the menu only with write access, and
    // otherwise does nothing.
    Row(
        Modifier.fillMaxWidth().heightIn(min = Ds.row)
            .combinedClickable(onLongClick = { if (canWrite) menu = true }) { if (e.isDir) onDir() else onFile() }
            .padding(horizontal = Ds.s4, vertical = Ds.s2),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(if (e.isDir) Icons.Default.Folder else Icons.AutoMirrored.Filled.InsertDriveFile, null, Modifier.size(Ds.icon), tint = if (e.isDir) P.acc else P.muted)
        Spacer(Modifier.width(Ds.s3))
        Column(Modifier.weight(1f)) {
            Text(e.name, color = P.ink, style = Ds.bodyStrong)
            // Files show size and time, such as "1.5 KB · …", while folders show only the time.
            Text((if (e.isDir) "" else fmtSize(e.size) + " · ") + fmtDateTime(e.mtime), color = P.muted, style = Ds.caption)
        }
        // The ⋮ button and its menu exist only with write access; the menu anchors to this Box.
        if (canWrite) Box {
            Box(Modifier.clip(CircleShape).clickable { menu = true }.padding(Ds.s2)) { moreVertIconContent() }
            DropdownMenu(menu, { menu = false }) {
                DropdownMenuItem({ Text(s2.rename) }, { menu = false; onRename() })
                DropdownMenuItem({ Text(s2.delete, color = P.bad) }, { menu = false; onDelete() })
            }
        }
    }
}

/** Asks for a name, starting from [initial]; [onDone] gets it trimmed. */
@Composable
private fun NameDialog(label: String, initial: String, confirm: String, onDone: (String) -> Unit, onDismiss: () -> Unit) {
    // Remembered without a key, so a later change to the initial value does not reset what was
    // typed.
    var name by remember { mutableStateOf(initial) }
    // Confirming needs a name that is not blank and that differs from the start after trimming:
    // renaming "a.txt" to " a.txt " stays disabled.
    AlertDialog(
        onDismissRequest = onDismiss,
        text = { OutlinedTextField(name, { name = it }, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true, shape = Ds.rControl) },
        confirmButton = {
            TextButton(onClick = { onDone(name.trim()); onDismiss() }, enabled = name.isNotBlank() && name.trim() != initial) { Text(confirm, color = P.acc) }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text(LocalStrings.current.cancel, color = P.muted) } },
        containerColor = P.card,
    )
}

/** The open file: its text to edit and save, and its earlier versions; leaving with unsaved changes asks first. */
@Composable
private fun FileEditor(vm: FilesVM, f: OpenFile, canWrite: Boolean, note: String?, busy: Boolean, snack: SnackbarHostState, onClose: () -> Unit) {
    val s2 = LocalSec2.current
    // Keyed on the file's path and loaded text. Opening another file, or a new loaded text after
    // saving, resets the editor to it.
    var text by remember(f.path, f.original) { mutableStateOf(f.original) }
    var askDiscard by remember { mutableStateOf(false) }
    var history by remember { mutableStateOf(false) }
    // Unsaved means the text differs from what was loaded; taking an old version in also counts.
    val dirty = text != f.original
    val leave = { if (dirty) askDiscard = true else onClose() }
    val scope = rememberCoroutineScope()
    // System back first closes the version list; otherwise it acts like the top bar's back and
    // asks when there are changes.
    BackHandler { if (history) history = false else leave() }

    // The version list replaces the editor. The text state above is declared before this return,
    // so edits survive the trip, and a chosen version replaces them and leaves the file unsaved.
    if (history) {
        HistoryView(vm, f, { text = it; history = false }) { history = false }
        return
    }
    Column(Modifier.fillMaxSize()) {
        TopBar(f.path.substringAfterLast('/'), leave) {
            // The last previewed version is cleared before loading this file's list, so an old
            // preview does not show.
            SquareIcon(Icons.Default.History, s2.history) { history = true; vm.version.value = null; vm.loadHistory(f) }
        }
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = Ds.s4), color = P.acc, trackColor = P.line)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
            verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
            if (!canWrite) Banner(s2.readOnly, P.warn)
            // The encoding is compared in lower case, so "UTF-8" shows no note.
            if (f.enc.lowercase() != "utf-8") Text(s2.encNote(f.enc), color = P.muted, style = Ds.caption)
            // The warning shows for cp1251 files, or whenever the view model has set a note.
            if (f.enc.lowercase() == "cp1251" || note != null) Banner(s2.cp1251Warn, P.warn)
            OutlinedTextField(text, { text = it }, Modifier.fillMaxWidth().heightIn(min = 320.dp), readOnly = !canWrite,
                textStyle = Ds.body.copy(fontFamily = FontFamily.Monospace), shape = Ds.rControl)
            // Save is enabled only with changes. showSnackbar suspends, so the callback launches
            // it in the composition's scope.
            if (canWrite) Btn(s2.save, modifier = Modifier.fillMaxWidth(), enabled = dirty, busy = busy) { vm.save(f, text) { scope.launch { snack.showSnackbar(s2.saved) } } }
        }
    }
    // Confirming discards by closing straight away, without saving.
    if (askDiscard) ConfirmDialog(s2.unsaved, s2.discard, danger = true, onConfirm = onClose) { askDiscard = false }
}

/** The file's earlier versions; one can be read and taken into the editor. */
@Composable
private fun HistoryView(vm: FilesVM, f: OpenFile, onUse: (String) -> Unit, onBack: () -> Unit) {
    val s2 = LocalSec2.current
    val items by vm.history.collectAsState()
    val version by vm.version.collectAsState()
    Column(Modifier.fillMaxSize()) {
        TopBar(s2.history, onBack)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
            verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
            val list = items
            when {
                // A null list means the versions are still loading.
                list == null -> Skeleton { Column(verticalArrangement = Arrangement.spacedBy(Ds.s3)) { repeat(3) { skeletonRowContent() } } }
                list.isEmpty() -> Text(s2.historyEmpty, color = P.muted, style = Ds.body)
                else -> Group {
                    // A tap asks the view model for that version's text, which then shows below
                    // the list.
                    list.forEachIndexed { i, h -> GroupRow(Icons.Default.History, fmtDateTime(h.at), fmtSize(h.size), first = i == 0, onClick = { vm.readVersion(f, h) }) }
                }
            }
            // The preview and its "use" button appear once a version is read; using it hands the
            // text back to the editor.
            version?.let { v ->
                Text(s2.historyHint, color = P.muted, style = Ds.caption)
                CsCard { Text(v, color = P.ink, style = Ds.body.copy(fontFamily = FontFamily.Monospace)) }
                Btn(s2.historyUse, modifier = Modifier.fillMaxWidth()) { onUse(v) }
            }
        }
    }
}

/** The server's trash: what was deleted in the last days, each can be put back; it can be emptied. */
@Composable
private fun TrashView(vm: FilesVM, busy: Boolean, onBack: () -> Unit) {
    val s2 = LocalSec2.current
    val items by vm.trash.collectAsState()
    var askClear by remember { mutableStateOf(false) }
    // While the trash is shown, system back returns to the listing.
    BackHandler(onBack = onBack)
    Column(Modifier.fillMaxSize()) {
        TopBar(s2.trash, onBack)
        if (busy) LinearProgressIndicator(Modifier.fillMaxWidth().padding(horizontal = Ds.s4), color = P.acc, trackColor = P.line)
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = Ds.s4).padding(bottom = Ds.s6),
            verticalArrangement = Arrangement.spacedBy(Ds.s3)) {
            Text(s2.trashDays, color = P.muted, style = Ds.caption)
            val list = items
            when {
                list == null -> Skeleton { Column(verticalArrangement = Arrangement.spacedBy(Ds.s3)) { repeat(3) { skeletonRowContent() } } }
                list.isEmpty() -> Text(s2.trashEmpty, color = P.muted, style = Ds.body)
                else -> {
                    Group {
                        list.forEachIndexed { i, t ->
                            GroupRow(Icons.AutoMirrored.Filled.InsertDriveFile, t.from, fmtSize(t.size) + " · " + fmtDateTime(t.at), first = i == 0) {
                                // Restoring is disabled while another action runs.
                                TextButton(onClick = { vm.restore(t) }, enabled = !busy) { Text(s2.trashRestore, color = P.acc) }
                            }
                        }
                    }
                    // Emptying needs a confirmation and is offered only when the trash has
                    // entries.
                    Btn(s2.trashClear, BtnKind.Danger, modifier = Modifier.fillMaxWidth(), busy = busy) { askClear = true }
                }
            }
        }
    }
    if (askClear) ConfirmDialog(s2.trashClearQ, s2.trashClear, danger = true, onConfirm = { vm.clearTrash() }) { askClear = false }
}

/** The picked file as the upload takes it: its name and size from the provider, or from the file itself. */
private fun pendingUpload(ctx: Context, uri: Uri): PendingUpload {
    if (uri.scheme == ContentResolver.SCHEME_FILE) File(uri.path!!).let { return PendingUpload(uri, it.name, it.length()) }
    // The fallbacks for a provider that answers nothing: the last path segment or "file" as the
    // name, and 0 as the size.
    var name = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
    var size = 0L
    // The column indexes follow the projection: 0 is the display name and 1 the size. A null name
    // keeps the fallback.
    ctx.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { c ->
        if (c.moveToFirst()) { name = c.getString(0) ?: name; size = c.getLong(1) }
    }
    return PendingUpload(uri, name, size)
}

/** The file manager's own refusals in words; the rest as every screen says them. */
private fun fileError(e: Throwable, s: Strings, s2: Sec2): String = when ((e as? ApiException)?.code) {
    "ext" -> s2.badExt
    "too_big" -> s2.tooBig
    else -> errorText(e, s)
}

/** Bytes as B, KB or MB. */
private fun fmtSize(b: Long): String = when {
    // Below 1024 the count is shown in plain bytes.
    b < 1024 -> "$b B"
    // Dividing by 102.4 gives tenths of a KB, and rounding then dividing by 10 keeps one decimal:
    // 1536 bytes gives 15, so 1.5 KB. The MB branch uses 104857.6 the same way: 5242880 gives 50,
    // so 5.0 MB.
    b < 1024 * 1024 -> fmtNum(Math.round(b / 102.4) / 10.0) + " KB"
    else -> fmtNum(Math.round(b / 104857.6) / 10.0) + " MB"
}
