// Stand-in API, account part (API.md §1 and push in §10): sign-in and sign-out, the profile, the
// password, the devices (sessions), web links back to this server, and push tokens.
package stubs

import java.util.UUID

internal class Account(
    val id: Long, val login: String, var password: String, var name: String, var email: String,
    var language: String, val services: List<String>,
) {
    var balance = 0.0 // top-ups happen on the website; only test code may add funds
    var telegram = false

    fun json() = mapOf(
        "id" to id, "login" to login, "name" to name, "email" to email, "balance" to balance,
        "currency" to "UZS", "language" to language, "is_admin" to false, "telegram" to telegram,
        "services" to services,
    )
}

/** A signed-in device: one token. */
internal class Session(
    val id: Long, val token: String, val account: Account, val device: String, val platform: String,
    val createdAt: Long, var lastUsedAt: Long, val lastIp: String,
) {
    var fcmToken: String? = null

    fun json(current: Session) = mapOf(
        "id" to id, "device" to device, "platform" to platform, "created_at" to createdAt,
        "last_used_at" to lastUsedAt, "last_ip" to lastIp, "current" to (this === current),
    )
}

internal fun login(r: Req, st: State): Reply {
    val a = st.accounts.find { it.login == r.str("login") && it.password == r.str("password") }
        ?: return fail(401, "credentials", r.t("Неверный логин или пароль", "Login yoki parol noto‘g‘ri"))
    val s = signIn(st, a, r.str("device"), r.str("platform").ifEmpty { "android" }, java.net.InetAddress.getByName(r.url.host).hostAddress)
    return ok(mapOf("token" to s.token, "token_id" to s.id, "user" to a.json()))
}

/** A new session of [a] on [device], as signing in there makes it. */
internal fun signIn(st: State, a: Account, device: String, platform: String = "android", ip: String = "127.0.0.1") =
    Session(st.nextId++, UUID.randomUUID().toString().replace("-", ""), a, device, platform, now(), now(), ip).also { st.sessions += it }

/** The account routes for a signed-in request, or null when the path is not one of them. */
internal fun account(r: Req, st: State): Reply? {
    val s = r.session
    val a = s.account
    val mine = st.sessions.filter { it.account === a }
    return when {
        r.on("POST", "auth/logout") -> { st.sessions -= s; ok() }
        r.on("GET", "me") -> ok(a.json())
        r.on("POST", "me") -> saveMe(r, a)
        // A new password signs the other devices out, as the app tells the user.
        r.on("POST", "me/password") -> password(r, a).also { if (it.status == 200) st.sessions -= (mine - s).toSet() }
        r.on("GET", "devices") -> ok(mine.map { it.json(s) })
        r.on("DELETE", "devices/*") -> {
            val d = mine.find { it.id == r.parts[1].toLongOrNull() } ?: return r.notFound()
            st.sessions -= d
            ok()
        }
        r.on("POST", "devices/revoke-others") -> {
            st.sessions -= (mine - s).toSet()
            ok(mapOf("revoked" to mine.size - 1))
        }
        r.on("POST", "web-link") -> {
            val to = r.str("to")
            if (!to.startsWith("/")) return r.invalid(mapOf("to" to r.t("Нужен путь сайта", "Sayt yo‘li kerak")))
            val key = UUID.randomUUID().toString().replace("-", "")
            ok(mapOf("url" to "${StandIn.self}$to${if ('?' in to) '&' else '?'}key=$key", "expires" to now() + 600))
        }
        r.on("POST", "push/register") -> {
            if (r.str("fcm_token").isBlank()) return r.invalid(mapOf("fcm_token" to r.t("Нет токена", "Token yo‘q")))
            s.fcmToken = r.str("fcm_token")
            ok(mapOf("configured" to true))
        }
        r.on("POST", "push/unregister") -> { s.fcmToken = null; ok() }
        r.on("POST", "push/test") -> {
            val n = mine.count { it.fcmToken != null }
            if (n == 0) fail(409, "no_device", r.t("Уведомления не включены ни на одном устройстве",
                "Bildirishnomalar hech bir qurilmada yoqilmagan"))
            else ok(mapOf("sent" to n))
        }
        else -> null
    }
}

private fun saveMe(r: Req, a: Account): Reply {
    val has = { k: String -> k in r.json }
    val errors = buildMap {
        if (has("name") && r.str("name").isBlank()) put("name", r.t("Укажите имя", "Ismni kiriting"))
        if (has("email") && r.str("email").isNotBlank() && !Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(r.str("email")))
            put("email", r.t("Неверный e-mail", "E-mail noto‘g‘ri"))
        if (has("language") && r.str("language") !in listOf("ru", "uz")) put("language", r.t("Нет такого языка", "Bunday til yo‘q"))
    }
    if (errors.isNotEmpty()) return r.invalid(errors)
    if (has("name")) a.name = r.str("name").trim()
    if (has("email")) a.email = r.str("email").trim()
    if (has("language")) a.language = r.str("language")
    return ok()
}

private fun password(r: Req, a: Account): Reply {
    val new = r.str("new_password")
    val errors = buildMap {
        if (r.str("current_password") != a.password) put("current_password", r.t("Неверный текущий пароль", "Joriy parol noto‘g‘ri"))
        if (new.length < 8) put("new_password", r.t("Не короче 8 символов", "Kamida 8 ta belgi"))
        else if (new != r.str("new_password_confirm")) put("new_password_confirm", r.t("Пароли не совпадают", "Parollar mos emas"))
    }
    if (errors.isNotEmpty()) return r.invalid(errors)
    a.password = new
    return ok()
}
