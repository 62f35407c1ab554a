package uz.cstop.panel.data

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Токен + текущий язык профиля сессии; язык локали приложения — отдельно (app_lang).
 * Пока есть токен, язык профиля важнее языка приложения.
 *
 * Токен и профильный язык — в EncryptedSharedPreferences (Android Keystore);
 * app_lang/push_enabled/fcm_token — обычные настройки.
 */
class SessionStore(context: Context) {

    internal val secure: SharedPreferences = run {
        val key = MasterKey.Builder(context)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // If the stored file cannot be decrypted, creation throws; the retry after deletion starts
        // from an empty file, so signedIn begins false.
        try {
            open(context, key)
        } catch (e: Exception) {
            // Зашифрованные настройки не открылись: удаляем файл и создаём заново
            // (пользователь остаётся без сессии).
            context.deleteSharedPreferences(SECURE)
            open(context, key)
        }
    }

    private val plain: SharedPreferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE)

    /**
     * Read once at construction; later changes must go through signIn/signOut to keep this flow in
     * step with the stored token.
     */
    private val _signedIn = MutableStateFlow(secure.getString(K_TOKEN, null) != null)
    val signedIn: StateFlow<Boolean> = _signedIn

    // Сессия завершилась сама; выставляется в signOut(expired = true), сбрасывается при входе.
    val expired = MutableStateFlow(false)

    private val _lang = MutableStateFlow(currentLanguage())
    val lang: StateFlow<String> = _lang

    fun getToken(): String? = secure.getString(K_TOKEN, null)
    val language: String get() = _lang.value

    val appLanguage: String get() = plain.getString(K_APP_LANG, "ru") ?: "ru"
    fun setAppLanguage(v: String) {
        plain.edit().putString(K_APP_LANG, v).apply()
        // Recomputed rather than set to v, because a signed-in profile language still takes
        // priority over the app language.
        _lang.value = currentLanguage()
    }

    val pushEnabled: Boolean get() = plain.getBoolean(K_PUSH, true)
    fun setPushEnabled(v: Boolean) { plain.edit().putBoolean(K_PUSH, v).apply() }

    fun getFcmToken(): String? = plain.getString(K_FCM, null)
    fun setFcmToken(v: String?) { plain.edit().putString(K_FCM, v).apply() }

    fun signIn(token: String, profileLanguage: String) {
        secure.edit().putString(K_TOKEN, token).putString(K_PROFILE_LANG, profileLanguage).apply()
        // Cleared before signedIn turns true, so observers of the sign-in never see a leftover
        // expired flag.
        expired.value = false
        _lang.value = currentLanguage()
        _signedIn.value = true
    }

    fun setProfileLanguage(l: String) {
        secure.edit().putString(K_PROFILE_LANG, l).apply()
        _lang.value = currentLanguage()
    }

    // Выход из панели. `expired` — сессия завершилась не по явному выходу:
    // значение попадает во флаг expired.
    fun signOut(expired: Boolean = false) {
        // Without this guard, repeated expiry signals would overwrite the expired flag and re-emit
        // signedIn=false after the session is already gone.
        if (getToken() == null) return // уже вышли — не дублируем событие
        // clear() removes the profile language along with the token, so no stale profile language
        // survives into the next session.
        secure.edit().clear().apply()
        this.expired.value = expired
        _lang.value = currentLanguage()
        _signedIn.value = false
    }

    private fun currentLanguage(): String {
        // The profile language counts only while a token exists; after signOut clears the secure
        // file, this falls back to app_lang, then to "ru".
        val profile = if (secure.getString(K_TOKEN, null) != null) secure.getString(K_PROFILE_LANG, null) else null
        return profile ?: (plain.getString(K_APP_LANG, "ru") ?: "ru")
    }

    private companion object {
        const val SECURE = "session_secure"
        const val K_TOKEN = "token"
        const val K_PROFILE_LANG = "profile_lang"
        const val K_APP_LANG = "app_lang"
        const val K_PUSH = "push_enabled"
        const val K_FCM = "fcm_token"

        fun open(context: Context, key: MasterKey): SharedPreferences =
            EncryptedSharedPreferences.create(
                context,
                SECURE,
                key,
                EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
            )
    }
}
