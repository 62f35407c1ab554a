package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.FwClient
import uz.cstop.panel.data.FwStatus
import uz.cstop.panel.data.FwWho

// VM вкладки «Файрвол» одного сервера: статус файрвола, действия над ним и
// скорость трафика in/out из истории метрик и опросов /live.
class FwVM(val id: Long) : ViewModel() {
    private val fw = FwClient(id, App.instance.client)
    val status = MutableStateFlow<FwStatus?>(null)
    val error = MutableStateFlow<Throwable?>(null)
    val toast = MutableStateFlow<String?>(null) // разовые подсказки
    val updatedAt = MutableStateFlow(0L)
    val busy = MutableStateFlow(false) // идёт write-действие
    // Признак fallback из FwClient после последнего запроса.
    val fallback = MutableStateFlow(false)
    // Скорость трафика (KB/s) по секундам unix-времени.
    val netIn = MutableStateFlow<List<Pair<Long, Double>>>(emptyList())
    val netOut = MutableStateFlow<List<Pair<Long, Double>>>(emptyList())
    // null — /live ещё не опрашивали, true — /live пришёл без net-счётчиков
    // (старый агент), false — счётчики есть.
    val agentOld = MutableStateFlow<Boolean?>(null)
    // Kick получил node_down — предлагаем kick через консольную команду.
    val viaConsole = MutableStateFlow<FwWho?>(null)

    private var prev: Triple<Long, Double, Double>? = null // (seenAt, inMb, outMb)
    private var historyAt = 0L

    suspend fun refresh() {
        try {
            status.value = fw.status()
            updatedAt.value = System.currentTimeMillis()
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
        // Read even after a failure so the flag matches the last request made.
        fallback.value = fw.fallback
    }

    // Не чаще раза в минуту подгружаем историю метрик за 6 ч и вливаем её в графики.
    fun loadHistory() = viewModelScope.launch {
        // Throttle: a call within 60 s of the previous attempt does nothing, even if that attempt
        // failed, because historyAt is set before the request.
        if (System.currentTimeMillis() - historyAt < 60_000) return@launch
        historyAt = System.currentTimeMillis()
        try {
            val pts = App.instance.sections.metrics(id, 6)
            merge(
                pts.mapNotNull { p -> p.netIn?.let { p.ts to it } },
                pts.mapNotNull { p -> p.netOut?.let { p.ts to it } },
            )
        } catch (e: Exception) {
        }
    }

    // Скорость из двух опросов /live: разница накопленных счётчиков (МБ) за интервал,
    // в KB/s. Пару пропускаем, если время не выросло или счётчик уменьшился (сброс).
    suspend fun pollLive() {
        val live = try {
            App.instance.servers.live(id)
        } catch (e: Exception) {
            return
        }
        val inMb = live.netInMb
        val outMb = live.netOutMb
        if (inMb == null || outMb == null) {
            // Нет net-счётчиков — агент старый.
            agentOld.value = true
            return
        }
        agentOld.value = false
        val p = prev
        // The baseline is replaced before the checks below, so after a skipped pair (counter reset
        // or stale time) the next poll compares against the fresh sample.
        prev = Triple(live.seenAt, inMb, outMb)
        if (p == null || live.seenAt <= p.first || inMb < p.second || outMb < p.third) return
        // Seconds between the two samples; the earlier check guarantees it is above zero, so the
        // division is safe. Example: 12.5 MB then 13.0 MB over 5 s gives 0.5 * 1024 / 5 = 102.4
        // KB/s.
        val dt = (live.seenAt - p.first).toDouble()
        merge(
            listOf(live.seenAt to (inMb - p.second) * 1024.0 / dt),
            listOf(live.seenAt to (outMb - p.third) * 1024.0 / dt),
        )
    }

    // Сливаем новые точки с текущими: отбрасываем старше 6 ч, убираем дубли
    // по времени и сортируем.
    private fun merge(inn: List<Pair<Long, Double>>, out: List<Pair<Long, Double>>) {
        // Cutoff is in unix seconds, the same unit as the timestamps in netIn and netOut.
        val cutoff = System.currentTimeMillis() / 1000 - 6 * 3600
        fun join(cur: List<Pair<Long, Double>>, add: List<Pair<Long, Double>>) =
            (cur + add).filter { it.first >= cutoff }.distinctBy { it.first }.sortedBy { it.first }
        netIn.value = join(netIn.value, inn)
        netOut.value = join(netOut.value, out)
    }

    fun retry() = viewModelScope.launch { refresh() }
    fun block(ip: String) = act { fw.block(ip); refresh() }
    fun unblock(ip: String) = act { fw.unblock(ip); refresh() }

    fun kick(w: FwWho, done: String, nodeDown: String, canSend: Boolean) = act {
        // Without a num there is nothing to kick, so the action ends quietly and busy is cleared.
        val num = w.num ?: return@act
        try {
            fw.kick(num)
        } catch (e: ApiException) {
            // Only node_down is handled here; any other API error goes on to act, which puts it
            // into error.
            if (e.code != "node_down") throw e
            // Нода недоступна: предлагаем консольный путь или показываем подсказку.
            if (canSend) viaConsole.value = w else {
                toast.value = nodeDown
            }
            return@act
        }
        toast.value = done
        // Даём серверу время, затем перечитываем статус.
        delay(1200)
        refresh()
    }

    // Kick через консольную команду «kick #N» действием send; ответ показываем
    // в подсказке, а если он пуст — done.
    fun kickViaConsole(w: FwWho, done: String) = act {
        val num = w.num ?: return@act
        val msg = runAction(id, "send", buildJsonObject { put("cmd", "kick #$num") })
        // A null or blank console reply falls back to the done text.
        toast.value = msg.message?.takeIf { it.isNotBlank() } ?: done
        delay(1200)
        refresh()
    }

    fun logOn(done: String) = act {
        fw.logOn()
        toast.value = done
        refresh()
    }

    // Write-действия: одно за раз (busy), ошибки — в error; после действия
    // обновляем fallback.
    private fun act(block: suspend () -> Unit) = viewModelScope.launch {
        // A write action started while another is running is dropped, not queued; busy is read and
        // set on the main dispatcher of viewModelScope.
        if (busy.value) return@launch
        busy.value = true
        try { block() } catch (e: Exception) { error.value = e } finally {
            busy.value = false
            fallback.value = fw.fallback
        }
    }
}
