package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import uz.cstop.panel.data.ActionInfo
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.Live
import uz.cstop.panel.data.Server

class ServerVM(val id: Long) : ViewModel() {

    /** Спарклайны; точки копятся в окне последнего часа. */
    data class Spark(
        val cpu: List<Pair<Long, Double>> = emptyList(),
        val mem: List<Pair<Long, Double>> = emptyList(),
        val disk: List<Pair<Long, Double>> = emptyList(),
        val fps: List<Pair<Long, Double>> = emptyList(),
    )

    val card = MutableStateFlow<Server?>(null)
    val live = MutableStateFlow<Live?>(null)
    val actions = MutableStateFlow<Map<String, ActionInfo>>(emptyMap())
    val error = MutableStateFlow<Throwable?>(null)
    /** Действие, которое сейчас выполняется; null — ничего не выполняется. */
    val busyAct = MutableStateFlow<String?>(null)
    val result = MutableStateFlow<ActionOutcome?>(null)

    /** История игроков за 24ч. null = ещё грузим. */
    val players24 = MutableStateFlow<List<uz.cstop.panel.data.MetricPoint>?>(null)
    /** Последние события (не больше пяти). */
    val lastEvents = MutableStateFlow<List<uz.cstop.panel.data.Event>>(emptyList())

    val spark = MutableStateFlow(Spark())

    /** Доступен ли ассистент для сервера. */
    val assistantOk = MutableStateFlow(false)

    /** Список карт; грузится лениво и один раз. null = ещё не грузили. */
    val maps = MutableStateFlow<List<String>?>(null)

    fun loadMaps() = viewModelScope.launch {
        /**
         * A failed load also stores an empty list, so the maps are not requested again for this
         * view model.
         */
        if (maps.value != null) return@launch
        maps.value = try {
            val out = runFilesTask(id, buildJsonObject { put("op", JsonPrimitive("maps")) })
            out.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }.toList()
        } catch (e: Exception) {
            emptyList()
        }
    }

    fun load() = viewModelScope.launch {
        // 1) карточка и действия — в первую очередь.
        loadNow()
        // 2) история игроков и спарклайн из метрик — отдельно.
        launch {
            val h24 = try {
                app.sections.metrics(id, 24)
            } catch (e: Exception) {
                emptyList()
            }
            players24.value = h24
        }
        launch {
            try {
                val h1 = app.sections.metrics(id, 1)
                val cur = spark.value
                spark.value = cur.copy(
                    cpu = merge(cur.cpu, h1.mapNotNull { m -> m.cpu?.let { m.ts to it } }),
                    mem = merge(cur.mem, h1.mapNotNull { m -> m.mem?.let { m.ts to it } }),
                )
            } catch (e: Exception) {
                // спарклайн остаётся прежним
            }
        }
        // 3) последние события — из card.events (или отдельно).
        launch {
            val evs = card.value?.events ?: emptyList()
            // This runs after `loadNow`, so the card's own events are used when present. The
            // separate request is made only when that list is empty.
            if (evs.isNotEmpty()) { lastEvents.value = evs.take(5); return@launch }
            lastEvents.value = try {
                app.sections.events(id).take(5)
            } catch (e: Exception) {
                emptyList()
            }
        }
        // 4) ассистент доступен?
        launch {
            assistantOk.value = try {
                app.owner.assistant(id)
                true
            } catch (e: ApiException) {
                // Only these codes mean the assistant is off. Any other API error still counts as
                // available.
                when (e.code) {
                    "unavailable", "no_right", "service_off", "not_found" -> false
                    else -> true
                }
            } catch (e: Exception) {
                false
            }
        }
    }

    /** Накопление спарклайна: merge с дедупом по времени и ограничением окна. */
    private fun merge(cur: List<Pair<Long, Double>>, add: List<Pair<Long, Double>>): List<Pair<Long, Double>> {
        // The cutoff is in Unix seconds. For example, at 1,000,000 s the cutoff is 996,400, and
        // anything older is dropped.
        val cutoff = System.currentTimeMillis() / 1000 - 3600 // ~1ч окно
        // The current points come before the new ones, so `distinctBy` keeps the existing point
        // when a timestamp repeats. Timestamps are in seconds, which matches the cutoff.
        return (cur + add).filter { it.first >= cutoff }.distinctBy { it.first }.sortedBy { it.first }
    }

    private suspend fun loadNow() {
        try {
            card.value = app.servers.card(id)
            error.value = null
        } catch (e: Exception) {
            // An error is shown only when there is no card yet. A failed refresh keeps the old
            // card without an error.
            if (card.value == null) error.value = e // data уже есть — не замещаем
        }
        try {
            actions.value = app.servers.actions(id).associateBy { a -> a.act }
        } catch (e: Exception) {
            // прежний список действий остаётся
        }
    }

    /** Один опрос живого состояния: обновляет live и дописывает точки в спарклайны. */
    suspend fun pollLive() {
        val lv = try {
            app.servers.live(id)
        } catch (e: Exception) {
            // On failure, `live` and the sparklines keep their previous values.
            return
        }
        live.value = lv
        // Точка спарклайна по времени снимка, иначе по текущему времени.
        val ts = if (lv.seenAt > 0) lv.seenAt else System.currentTimeMillis() / 1000
        val cur = spark.value
        spark.value = cur.copy(
            cpu = merge(cur.cpu, listOf(ts to lv.cpuPct)),
            mem = merge(cur.mem, listOf(ts to lv.memMb.toDouble())),
            disk = merge(cur.disk, listOf(ts to lv.usedMb.toDouble())),
            fps = lv.fpsReal?.let { merge(cur.fps, listOf(ts to it.toDouble())) } ?: cur.fps,
        )
    }

    /** Доступно ли действие: есть право power, сервер не заблокирован и действие не запрещено. */
    fun canDo(act: String): Boolean {
        val cur = card.value ?: return false
        val a = actions.value[act]
        // An action missing from `actions` counts as allowed. Without a card, nothing is allowed.
        return cur.can("power") && !cur.locked && (a?.allowed ?: true)
    }

    fun run(act: String, fields: JsonObject = JsonObject(emptyMap())) {
        // Only one action runs at a time. A second call while busy is ignored, and `busyAct` is
        // cleared in `finally` even on failure.
        if (busyAct.value != null) return
        busyAct.value = act
        // Clears the previous outcome so the UI does not show it for the new action.
        result.value = null
        taskJob = viewModelScope.launch {
            try {
                val res = app.servers.act(id, act, fields, if (actions.value[act]?.money == true) java.util.UUID.randomUUID().toString() else null)
                var outcome = ActionOutcome(res.message, true)
                // Если есть task_id — опрашиваем задачу до done/failed и берём её итоговый текст.
                res.taskId?.let { tid ->
                    // A task still pending after the last attempt is not reported as done.
                    outcome = ActionOutcome(null, false)
                    for (attempt in 1..150) { // до ~5 минут
                        delay(2_000)
                        val tk = try {
                            app.servers.task(id, tid)
                        } catch (e: ApiException) {
                            // `continue` skips this attempt but still uses up one of the 150
                            // attempts.
                            if (e.code == ApiException.NETWORK) continue // сеть моргнула — не рвём ожидание
                            throw e // остальные ошибки не глушим
                        }
                        if (tk.done || tk.failed || tk.status == "done" || tk.status == "failed") {
                            // Blank task output falls back to the action's own message. Either the
                            // flag or the status string marks a failure.
                            outcome = ActionOutcome(tk.result?.takeIf { it.isNotBlank() } ?: res.message, !tk.failed && tk.status != "failed")
                            break
                        }
                    }
                }
                result.value = outcome
                pollLive()
                // The card and actions are refetched only when the server asks for a reload or a
                // task was run.
                if (res.reload || res.taskId != null) loadNow()
            } catch (e: Exception) {
                result.value = ActionOutcome(null, false, e)
            } finally {
                busyAct.value = null
            }
        }
    }

    private var taskJob: Job? = null

    /** Открывает страницу сайта по ссылке из webLink; любая ошибка уходит в onError. */
    fun openOnSite(to: String, open: (String) -> Unit, onError: (Throwable) -> Unit): Job =
        viewModelScope.launch {
            try {
                open(app.auth.webLink(to))
            } catch (e: Exception) {
                onError(e)
            }
        }
}
