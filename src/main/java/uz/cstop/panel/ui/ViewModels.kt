package uz.cstop.panel.ui

import kotlinx.coroutines.delay
import kotlinx.serialization.json.JsonObject
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.TaskInfo

internal fun getApp(): App = App.instance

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
            if (e.code != "network") throw e
        }
    }
    throw ApiException("timeout", "", 0)
}
