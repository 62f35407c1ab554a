/*
 * Browses and edits the files of one remote node, identified by id, through a FileNode, and
 * exposes every result as a MutableStateFlow for the UI to observe. Each action launches in
 * viewModelScope. Most mutating actions go through guard, which sets busy and routes any exception
 * into error, then refresh the listing with reloadNow in the same coroutine. The current directory
 * is kept in path and mirrored into the saved-state key "dir", so a restored ViewModel reopens the
 * same folder. Upload and restore handle their own errors so that specific server replies become
 * prompts or toasts.
 */
package uz.cstop.panel.ui

import android.content.Context
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.IOException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.FileEntry
import uz.cstop.panel.data.FileNode

class FilesVM(val id: Long, startPath: String, private val saved: SavedStateHandle) :
    ViewModel() {
    private val node = FileNode(id, App.instance.owner, App.instance.client)

    /** Restored from saved state, otherwise the directory that holds the start path. */
    val path = MutableStateFlow(saved.get<String>("dir") ?: startPath.substringBeforeLast('/', ""))
    val entries = MutableStateFlow<List<FileEntry>?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val toast = MutableStateFlow<String?>(null)
    val busy = MutableStateFlow(false)
    val canWrite = MutableStateFlow(false)
    val open = MutableStateFlow<OpenFile?>(null)
    val progress = MutableStateFlow<Float?>(null)
    val askReplace = MutableStateFlow<PendingUpload?>(null)

    init {
        // load() may store "dir" right away, so check for restored state first
        val fresh = saved.get<String>("dir") == null
        load(path.value)
        // The file is opened only on a fresh start, so a restored screen does not reopen the
        // editor.
        if (startPath.isNotEmpty() && !startPath.endsWith("/") && fresh)
            openFile(startPath)
    }

    /**
     * Entries are set to null first so the UI can show loading; on failure they stay null and
     * error is set.
     */
    fun load(p: String) = viewModelScope.launch {
        path.value = p
        saved["dir"] = p
        entries.value = null
        try {
            node.op("list", p).let { entries.value = node.list(it); canWrite.value = node.canWrite; error.value = null }
        } catch (e: Exception) { error.value = e }
    }

    /**
     * The root is "", so a name at the root gets no leading slash: "docs" at the root, but
     * "a/docs" inside "a".
     */
    fun child(name: String) = if (path.value.isEmpty()) name else "${path.value}/$name"
    /**
     * "a/b" goes to "a", and "a" goes to the root; at the root it does nothing.
     */
    fun up() { if (path.value.isNotEmpty()) load(path.value.substringBeforeLast('/', "")) }

    fun openFile(p: String) = guard {
        node.op("read", p).let { canWrite.value = node.canWrite; open.value = OpenFile(p, it.out, it.enc) }
    }

    val note = MutableStateFlow<String?>(null)   // write reply when it mentions cp1251

    /**
     * onDone runs only when the write did not throw, because guard catches before reaching it.
     */
    fun save(f: OpenFile, text: String, onDone: (String) -> Unit) = guard {
        val r = node.op("write", f.path, text = text)
        if (r.out.contains("cp1251")) note.value = r.out
        open.value = f.copy(original = text)   // keep the file open with the saved text
        onDone(f.path)
    }

    fun mkdir(name: String) = guard { node.op("mkdir", child(name)); reloadNow() }
    /**
     * The new name is passed bare, not joined to the current path.
     */
    fun rename(e: FileEntry, name: String) = guard { node.op("rename", child(e.name), name); reloadNow() }
    fun delete(e: FileEntry) = guard { node.op("delete", child(e.name)); reloadNow() }

    /**
     * An "exists" reply sets askReplace so the UI can ask and call again with force set to true.
     * progress stays null outside an upload.
     */
    fun upload(ctx: Context, u: PendingUpload, force: Boolean) = viewModelScope.launch {
        busy.value = true; progress.value = 0f
        try {
            node.upload(path.value, u.name, u.size, { ctx.contentResolver.openInputStream(u.uri) ?: throw IOException() },
                force) { progress.value = it }
            toast.value = "uploaded"; reloadNow()
        } catch (e: ApiException) { if (e.code == "exists") askReplace.value = u else error.value = e }
          catch (e: Exception) { error.value = e }
          finally { busy.value = false; progress.value = null }
    }

    // -- trash / versions --
    val trash = MutableStateFlow<List<TrashItem>?>(null)
    val history = MutableStateFlow<List<HistItem>?>(null)
    val version = MutableStateFlow<String?>(null)

    fun loadTrash() = viewModelScope.launch {
        trash.value = null
        // A failure sets an empty list rather than null, so the UI leaves its loading state.
        try { trash.value = TrashItem.parse(node.op("trash", "").out) }
        catch (e: Exception) { trash.value = emptyList(); error.value = e }
    }
    fun restore(l: TrashItem) = viewModelScope.launch {
        busy.value = true
        try {
            node.op("restore", "", l.label); toast.value = "restored"
            // The restored item is dropped locally instead of refetching the trash.
            trash.value = trash.value?.minus(l); reloadNow()
        } catch (e: ApiException) { if (e.message?.contains("лежит") == true) toast.value = "trash_busy" else error.value = e }
          catch (e: Exception) { error.value = e }
          finally { busy.value = false }
    }
    fun clearTrash() = guard { node.op("trash_clear", ""); trash.value = emptyList() }

    fun loadHistory(f: OpenFile) = viewModelScope.launch {
        history.value = null
        try { history.value = HistItem.parse(node.op("hist", f.path).out) }
        catch (e: Exception) { history.value = emptyList(); error.value = e }
    }
    fun readVersion(f: OpenFile, l: HistItem) = guard {
        // Cleared first so the previous version's text is not shown while the new one loads.
        version.value = null
        version.value = node.op("hist_read", f.path, l.label).out
    }

    /**
     * Unlike load, this keeps the shown entries and saved state and catches nothing, so failures
     * reach the caller's handler.
     */
    private suspend fun reloadNow() { node.op("list", path.value).let { entries.value = node.list(it) } }

    private fun guard(block: suspend () -> Unit) = viewModelScope.launch {
        busy.value = true
        try { block() } catch (e: Exception) { error.value = e } finally { busy.value = false }
    }
}
