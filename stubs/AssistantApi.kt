// Stand-in API, assistant part (API.md §11): a game server's assistant, which can't be had here.
// It is plain, no model: it reads the question for what it asks (the server's state, its players
// and map, a change of map, a new name) and answers from the server's own state, one step of work per
// status check. A change of name is written to server.cfg and can be undone; a map change asks
// which map first. Its questions come from the plan's daily quota, then cost from its wallet, which
// starts empty and is topped up from the account's balance (no_funds until a test sets funds). It
// serves the servers whose game it knows (not CS2: unavailable there).
package stubs

import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull

/** One message of a chat as the history shows it; a tool row tells what the assistant looked at. */
internal class AiMsg(val task: Long, val role: String, val content: String, val tool: String = "", val summary: String = "") {
    val at = now()
    fun json() = mapOf("task_id" to task, "role" to role, "content" to content, "tool_name" to tool,
        "tool_ok" to (if (role == "tool") 1 else 0), "summary" to summary, "created_at" to at)
}

internal class AiChatRec(val id: Long) {
    var title = ""
    val createdAt = now()
    var updatedAt = createdAt
    val messages = mutableListOf<AiMsg>()
    fun json() = mapOf("id" to id, "title" to title, "tasks" to messages.map { it.task }.distinct().size,
        "created_at" to createdAt, "updated_at" to updatedAt)
}

/** A change the assistant made that can be put back: the file it wrote and how to restore it. */
internal class AiUndoRec(val id: Long, val path: String, val restore: () -> Unit)

/** One unit of work: the tool used, the step it reports and the line the history keeps. */
internal class AiWork(val tool: String, val summary: String, val step: () -> String)

internal class AiTaskRec(val id: Long, val chat: AiChatRec, val paid: Boolean) {
    var status = "queued"
    val steps = mutableListOf<String>()
    val todo = ArrayDeque<AiWork>()
    var then: () -> Unit = {}          // what the task does once its work is done
    var answer = ""
    var error = ""
    var note = ""
    var confirm = listOf<String>()
    var options = listOf<String>()
    var onYes: (() -> Unit)? = null
    var onChoose: ((Int) -> Unit)? = null
    var charge = 0.0
    val undo = mutableListOf<AiUndoRec>()
    val running get() = status == "queued" || status == "running"
}

/** A server's assistant: its chats, its tasks and its wallet. */
internal class AiDesk {
    val chats = mutableListOf<AiChatRec>()
    val tasks = mutableListOf<AiTaskRec>()
    var wallet = 0.0 // topped up from the account's balance
    var used = 0     // questions asked today
    var day = now() / 86400
}

private const val QUOTA = 20            // free questions a day with the plan
private const val PRICE = 1000.0        // a question past the quota, from the wallet
private const val MIN_TOPUP = 10000.0

internal class Assistants {
    private val desks = HashMap<Long, AiDesk>()
    fun of(s: GameServer) = desks.getOrPut(s.id) { AiDesk() }.also { d ->
        if (d.day != now() / 86400) { d.day = now() / 86400; d.used = 0 }
    }
}

/** The assistant routes (servers/{id}/assistant...) for a signed-in request, or null. */
internal fun assistant(r: Req, st: State): Reply? {
    if (r.parts[0] != "servers" || r.parts.getOrNull(2) != "assistant") return null
    val s = serverOf(r, st) ?: return r.notFound()
    if (s.game == "cs2") return fail(403, "unavailable", r.t("Помощник пока не знает CS2", "Yordamchi hali CS2 ni bilmaydi"))
    val d = st.ai.of(s)
    val taskOf = { v: String -> d.tasks.find { it.id == v.toLongOrNull() } }
    return when {
        r.on("GET", "servers/*/assistant") -> {
            val chat = r.url.queryParameter("chat")?.toLongOrNull()?.let { c -> d.chats.find { it.id == c } } ?: d.chats.maxWithOrNull(compareBy({ it.updatedAt }, { it.id }))
            ok(mapOf(
                "quota" to mapOf("left" to QUOTA - d.used, "unlimited" to false, "plan" to s.plan),
                "wallet" to mapOf("free" to 0.0, "paid" to d.wallet, "total" to d.wallet, "min" to PRICE, "tasks" to (d.wallet / PRICE).toInt()),
                "min_topup" to MIN_TOPUP, "chats" to d.chats.sortedByDescending { it.updatedAt }.map { it.json() },
                "chat" to chat?.id, "history" to (chat?.messages ?: emptyList()).map { it.json() },
            ))
        }
        r.on("POST", "servers/*/assistant/ask") -> {
            val q = r.str("q").trim()
            if (q.isEmpty()) return r.invalid(mapOf("q" to r.t("Напишите вопрос", "Savolni yozing")))
            val paid = d.used >= QUOTA
            if (paid && d.wallet < PRICE) return fail(402, "no_funds", r.t("В кошельке помощника не хватает средств: пополните его",
                "Yordamchi hamyonida mablag‘ yetarli emas: uni to‘ldiring"))
            if (!paid) d.used++
            val chat = r.str("chat").toLongOrNull()?.let { c -> d.chats.find { it.id == c } } ?: AiChatRec(st.nextId++).also { d.chats += it }
            if (chat.title.isEmpty()) chat.title = q.take(40)
            val t = AiTaskRec(st.nextId++, chat, paid)
            chat.messages += AiMsg(t.id, "user", q)
            chat.updatedAt = now()
            plan(r, st, s, t, q)
            d.tasks += t
            ok(mapOf("task" to t.id))
        }
        r.on("GET", "servers/*/assistant/status") -> {
            val t = taskOf(r.url.queryParameter("task").orEmpty()) ?: return r.notFound()
            if (t.running) work(d, t)
            val after = r.url.queryParameter("after")?.toIntOrNull() ?: 0
            ok(mapOf("status" to t.status, "undo" to t.undo.map { mapOf("id" to it.id, "path" to it.path) },
                "steps" to t.steps.drop(after).map { mapOf("text" to it, "ok" to true) }, "answer" to t.answer,
                "confirm" to t.confirm, "plan" to t.options.map { mapOf("title" to it, "detail" to "") }, "note" to t.note,
                "after" to t.steps.size, "left" to QUOTA - d.used, "money" to mapOf("total" to d.wallet), "charge" to t.charge,
                "error" to t.error))
        }
        r.on("POST", "servers/*/assistant/confirm") -> {
            val t = taskOf(r.str("task")) ?: return r.notFound()
            if (t.status != "needs_confirm") return fail(409, "state", r.t("Задача ничего не ждёт", "Vazifa hech narsa kutmayapti"))
            t.confirm = emptyList()
            if ((r.json["yes"] as? JsonPrimitive)?.booleanOrNull == true) { t.status = "running"; t.onYes?.invoke() }
            else finish(t, r.t("Хорошо, ничего не меняю.", "Yaxshi, hech narsani o‘zgartirmayman."))
            ok()
        }
        r.on("POST", "servers/*/assistant/choose") -> {
            val t = taskOf(r.str("task")) ?: return r.notFound()
            val i = (r.json["item"] as? JsonPrimitive)?.intOrNull ?: -1
            if (t.status != "needs_choice" || i !in t.options.indices) return r.invalid(mapOf("item" to r.t("Нет такого варианта", "Bunday variant yo‘q")))
            t.status = "running"
            t.onChoose?.invoke(i)
            t.options = emptyList()
            ok()
        }
        r.on("POST", "servers/*/assistant/cancel") -> {
            val t = taskOf(r.str("task")) ?: return r.notFound()
            if (t.running) { t.todo.clear(); t.status = "cancelled"; t.chat.messages += AiMsg(t.id, "assistant", r.t("Задача остановлена.", "Vazifa to‘xtatildi.")) }
            ok()
        }
        r.on("POST", "servers/*/assistant/undo") -> {
            val id = r.str("undo").toLongOrNull()
            val t = d.tasks.find { t -> t.undo.any { it.id == id } } ?: return r.notFound()
            val u = t.undo.first { it.id == id }
            u.restore()
            t.undo -= u
            t.chat.messages += AiMsg(t.id, "assistant", r.t("Откатил изменение в ${u.path}.", "${u.path} dagi o‘zgarish bekor qilindi."))
            ok()
        }
        r.on("POST", "servers/*/assistant/chat") -> {
            if (r.str("act") != "new") return r.invalid(mapOf("act" to "new"))
            ok(mapOf("chat" to AiChatRec(st.nextId++).also { d.chats += it }.id))
        }
        r.on("POST", "servers/*/assistant/topup") -> {
            val sum = r.str("sum").toDoubleOrNull() ?: 0.0
            if (sum < MIN_TOPUP) return r.invalid(mapOf("sum" to r.t("Не меньше ${MIN_TOPUP.toLong()} сум", "Kamida ${MIN_TOPUP.toLong()} so‘m")))
            charge(r, sum, r.t("Кошелёк помощника: ${s.name}", "Yordamchi hamyoni: ${s.name}"))?.let { return it }
            d.wallet += sum
            ok(mapOf("total" to d.wallet))
        }
        else -> null
    }
}

/** One status check's worth of work: the next step, or, with none left, what the task does then. */
private fun work(d: AiDesk, t: AiTaskRec) {
    t.status = "running"
    t.todo.removeFirstOrNull()?.let { w ->
        t.steps += w.step()
        t.chat.messages += AiMsg(t.id, "tool", "", w.tool, w.summary)
    }
    if (t.todo.isEmpty() && t.running) t.then()
    if (!t.running && t.paid && t.charge == 0.0 && t.status != "cancelled") { d.wallet -= PRICE; t.charge = PRICE }
}

private fun finish(t: AiTaskRec, answer: String) {
    t.status = "done"
    t.answer = answer
    t.chat.messages += AiMsg(t.id, "assistant", answer)
    t.chat.updatedAt = now()
}

/** Reads the question and lays out the task's work: a new name, another map, or the server's state. */
private fun plan(r: Req, st: State, s: GameServer, t: AiTaskRec, q: String) {
    val low = q.lowercase()
    val state = AiWork("server_status", r.t("Проверил состояние сервера", "Server holatini tekshirdim")) {
        r.t("Состояние: ", "Holat: ") + if (s.running) r.t("работает", "ishlamoqda") else r.t("остановлен", "to‘xtatilgan")
    }
    val map = AiWork("map", r.t("Узнал текущую карту", "Joriy xaritani bildim")) { r.t("Текущая карта: ${s.map}", "Joriy xarita: ${s.map}") }
    val name = Regex("[«\"“]([^»\"”]+)[»\"”]").find(q)?.groupValues?.get(1)?.trim()
    when {
        listOf("назов", "переимен", "hostname", "rename", "nomla").any { it in low } -> {
            t.todo += AiWork("read_file", r.t("Прочитал server.cfg", "server.cfg ni o‘qidim")) {
                r.t("В server.cfg: hostname \"${s.name}\"", "server.cfg da: hostname \"${s.name}\"")
            }
            t.then = {
                if (name.isNullOrEmpty()) finish(t, r.t("Напишите новое название в кавычках, например: назови сервер «Мой сервер».",
                    "Yangi nomni qo‘shtirnoq ichida yozing, masalan: serverni «Mening serverim» deb nomla."))
                else {
                    val old = s.name
                    t.status = "needs_confirm"
                    t.confirm = listOf(r.t("Записать в server.cfg: hostname \"$name\" (было \"$old\")?",
                        "server.cfg ga yozaymi: hostname \"$name\" (edi \"$old\")?"))
                    t.onYes = {
                        t.todo += AiWork("write_file", r.t("Записал server.cfg", "server.cfg ni yozdim")) {
                            s.name = name
                            r.t("Название сменено: $name", "Nom almashtirildi: $name")
                        }
                        t.then = {
                            t.undo += AiUndoRec(st.nextId++, "server.cfg") { s.name = old }
                            finish(t, r.t("Готово: сервер называется «$name».", "Tayyor: server nomi «$name»."))
                        }
                    }
                }
            }
        }
        listOf("карт", "map", "xarita").any { it in low } && listOf("смен", "постав", "друг", "change", "almashtir", "boshqa").any { it in low } -> {
            t.todo += map
            t.todo += AiWork("list_maps", r.t("Посмотрел папку maps", "maps papkasini ko‘rdim")) {
                r.t("Карт на сервере: ${s.maps.size}", "Serverdagi xaritalar: ${s.maps.size}")
            }
            t.then = {
                t.status = "needs_choice"
                t.note = r.t("Какую карту поставить?", "Qaysi xaritani qo‘yay?")
                t.options = s.maps - s.map
                val options = t.options
                t.onChoose = { i ->
                    val to = options[i]
                    t.then = {
                        if (!s.paid) {
                            t.status = "failed"
                            t.error = r.t("Сервер не оплачен: продлите аренду, чтобы сменить карту", "Server to‘lanmagan: xaritani almashtirish uchun ijarani uzaytiring")
                            t.chat.messages += AiMsg(t.id, "assistant", t.error)
                        } else {
                            s.event(st, "map", "power", "${s.map} → $to", r.session.account.login)
                            s.map = to
                            if (s.running) s.log(listOf("Changing level to $to"))
                            finish(t, r.t("Готово: карта сменена на $to.", "Tayyor: xarita $to ga almashtirildi."))
                        }
                    }
                }
            }
        }
        else -> {
            t.todo += state
            t.todo += AiWork("players", r.t("Посмотрел список игроков", "O‘yinchilar ro‘yxatini ko‘rdim")) {
                r.t("Игроков: ${s.bots.size} из ${s.slots}", "O‘yinchilar: ${s.bots.size} / ${s.slots}")
            }
            t.todo += map
            t.then = {
                val who = if (s.bots.isEmpty()) r.t("на сервере никого нет", "serverda hech kim yo‘q")
                    else r.t("играют: ", "o‘ynamoqda: ") + s.bots.joinToString()
                finish(t, r.t("Сервер «${s.name}» ${if (s.running) "работает" else "остановлен"}, карта ${s.map}, $who.",
                    "«${s.name}» serveri ${if (s.running) "ishlamoqda" else "to‘xtatilgan"}, xarita ${s.map}, $who."))
            }
        }
    }
}
