package uz.cstop.panel.ui

import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.TaskInfo

/** The application's repositories, as the view models read them. */
internal val app: App get() = App.instance

// Тяжёлые операции с файлами: ставим задачу на агент (возвращает id) и опрашиваем её статус
// (первые попытки через 700мс, дальше через 1500мс, не больше 60 раз). Сетевые ошибки опроса
// пропускаются. Итог — строка результата задачи.
suspend fun runFilesTask(serverId: Long, body: JsonObject): String {
    val id = App.instance.owner.filesTask(serverId, body)
    // Waits are 3 × 700 ms then 57 × 1500 ms, about 87.6 s before the timeout error.
    repeat(60) {
        delay(if (it < 3) 700L else 1500L)
        try {
            val t: TaskInfo = App.instance.servers.task(serverId, id)
            // Either the flags or the status string can mark the end, so both are checked.
            if (t.done || t.failed || t.status == "done" || t.status == "failed") {
                if (t.failed || t.status == "failed")
                    throw ApiException("task_failed", t.result ?: "", 200)
                return t.result ?: ""
            }
        } catch (e: ApiException) {
            // Only "network" errors are swallowed so polling continues; any other error aborts the
            // task.
            if (e.code != ApiException.NETWORK) throw e
        }
    }
    throw ApiException("timeout", "", 0)
}

// Действие над сервером по имени. Платное (money) уходит с ключом идемпотентности, чтобы повтор
// после сбоя сети не списал дважды. Если агент вернул task_id — опрашиваем задачу каждые 2 с, не
// больше 150 раз; сетевые ошибки опроса пропускаются. Итог — текст задачи или сообщение действия.
suspend fun runAction(serverId: Long, act: String, fields: JsonObject = JsonObject(emptyMap()), money: Boolean = false): ActionOutcome {
    val res = app.servers.act(serverId, act, fields, if (money) UUID.randomUUID().toString() else null)
    val taskId = res.taskId ?: return ActionOutcome(res.message, true)
    repeat(150) {
        delay(2_000)
        val t = try {
            app.servers.task(serverId, taskId)
        } catch (e: ApiException) {
            if (e.code == ApiException.NETWORK) return@repeat
            throw e
        }
        if (t.done || t.failed || t.status == "done" || t.status == "failed")
            return ActionOutcome(t.result?.takeIf { it.isNotBlank() } ?: res.message, !t.failed && t.status != "failed")
    }
    throw ApiException("timeout", "", 0)
}
