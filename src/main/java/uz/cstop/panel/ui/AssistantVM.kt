package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import uz.cstop.panel.App
import uz.cstop.panel.data.AiStatus
import uz.cstop.panel.data.AiStep
import uz.cstop.panel.data.Assistant
import uz.cstop.panel.data.OwnerRepo

/** ИИ-ассистент: история диалога, задача ИИ (шаги, подтверждение/выбор,
 *  отмена, откат действия), пополнение баланса. */
class AssistantVM(val id: Long) : ViewModel() {
    private val repo = App.instance.owner

    val state = MutableStateFlow<Assistant?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val toast = MutableStateFlow<Throwable?>(null)

    val task = MutableStateFlow<Long?>(null)
    val steps = MutableStateFlow<List<AiStep>>(emptyList())
    val status = MutableStateFlow<AiStatus?>(null)
    val sending = MutableStateFlow(false)

    private var poll: Job? = null

    init { load(null) }

    fun load(chat: Long?) = viewModelScope.launch {
        try {
            state.value = repo.assistant(id, chat)
            error.value = null
        } catch (e: Exception) { error.value = e }
    }

    /** Новая задача ИИ в текущем диалоге. */
    fun ask(q: String) {
        // Only one request or task at a time. Repeated taps are ignored.
        if (sending.value || task.value != null) return
        sending.value = true
        viewModelScope.launch {
            try {
                val t = repo.aiAsk(id, q, state.value?.chat)
                task.value = t
                // Clear the old task's steps and status before follow(), which reads status.after
                // as its starting cursor.
                steps.value = emptyList()
                status.value = null
                follow(t)
            } catch (e: Exception) { toast.value = e }
            finally { sending.value = false }
        }
    }

    /** Опрашивает статус задачи, пока она выполняется; при needs_* останавливается,
     *  иначе после завершения обновляет историю.
     *  НЕ ставит task=null, если есть undo: откат нужен и после завершения.
     *  Сбрасывает задачу тогда closeTask(). */
    private fun follow(t: Long) {
        // Only one poll loop may run. A second loop would append the same steps twice.
        poll?.cancel()
        poll = viewModelScope.launch {
            // Resume from the last cursor, so restarting the poll after an answer fetches only new
            // steps. A fresh task starts at 0 because status was cleared before follow().
            var after = status.value?.after ?: 0
            while (true) {
                // A poll cancelled by closeTask or a newer follow ends quietly.
                val r = try { repo.aiStatus(id, t, after) }
                        catch (e: CancellationException) { throw e }
                        catch (e: Exception) { toast.value = e; delay(3000); continue }
                after = r.after
                if (r.steps.isNotEmpty()) steps.value = steps.value + r.steps
                status.value = r
                if (r.running) { delay(2000); continue }
                break   // running=false — и после done, и после ошибки, и при needs_*
            }
            val st = status.value
            // Keep the task and status so confirm/choose/cancel can still answer it. The history
            // is not reloaded yet.
            if (st?.status == "needs_confirm" || st?.status == "needs_choice") return@launch
            // A failed reload is told as a toast and keeps the history shown.
            try {
                state.value = repo.assistant(id, state.value?.chat)
            } catch (e: CancellationException) { throw e } catch (e: Exception) { toast.value = e }
            // Keep the task while undo entries remain, so rollback stays available until
            // closeTask().
            if (st?.undo.isNullOrEmpty()) task.value = null
        }
    }

    /** Ответ на запрос задачи: подтверждение, выбор или отмена. */
    fun answer(op: String, body: JsonObject) {
        // With no active task nothing is sent. Bodies built without a task would carry 0.
        val t = task.value ?: return
        viewModelScope.launch {
            try { repo.aiOp(id, op, body); follow(t) }
            catch (e: Exception) { toast.value = e }
        }
    }
    fun confirm(yes: Boolean) = answer("confirm", buildJsonObject {
        put("task", task.value ?: 0L)
        put("yes", yes)
    })
    fun choose(item: Int) = answer("choose", buildJsonObject {
        put("task", task.value ?: 0L)
        put("item", item)
    })
    fun cancel() = answer("cancel", buildJsonObject {
        put("task", task.value ?: 0L)
    })

    /** Откат записанного действия; после успеха оно убирается из списка отмены. */
    fun undo(undoId: Long) = viewModelScope.launch {
        try {
            repo.aiOp(id, "undo", buildJsonObject { put("undo", undoId) })
            // The undone entry is removed locally, with no re-fetch of the status.
            status.value = status.value?.let { st ->
                st.copy(undo = st.undo.filter { it.id != undoId })
            }
        } catch (e: Exception) { toast.value = e }
    }

    /** Скрыть баннер задачи/ленту отмены и сбросить шаги и опрос статуса. */
    fun closeTask() {
        poll?.cancel()
        task.value = null
        steps.value = emptyList()
        status.value = null
    }

    /** «+ Новый диалог» прямо с экрана ассистента: op=chat act=new,
     *  история перезагружается с chat из ответа. */
    fun newChat() = viewModelScope.launch {
        try {
            val o = repo.aiOp(id, "chat", buildJsonObject { put("act", "new") }) as? JsonObject
            // Drop the previous dialog's task and poll before loading the new chat. A missing or
            // non-numeric chat loads with null.
            closeTask()
            load((o?.get("chat") as? JsonPrimitive)?.contentOrNull?.toLongOrNull())
        } catch (e: Exception) { toast.value = e }
    }

    /** Пополнение баланса: ключ идемпотентности — новый UUID на каждый вызов. */
    fun topup(sum: Double, done: () -> Unit) = viewModelScope.launch {
        try {
            repo.aiTopup(id, sum, UUID.randomUUID().toString())
            done()
            // Reload the assistant after the top-up so the shown balance is refreshed.
            load(state.value?.chat)
        } catch (e: Exception) { toast.value = e }
    }
}
