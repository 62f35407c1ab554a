package uz.cstop.panel.data

import android.os.SystemClock
import android.util.Base64
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Ilova qulfi.
 */
class AppLock(private val session: SessionStore) : DefaultLifecycleObserver {

    /**
     * A PIN counts as set when its hash is stored, and the lock starts closed only in that case,
     * so a cold start with a saved PIN begins locked.
     */
    private val _hasPin = MutableStateFlow(session.secure.contains(K_HASH))
    val hasPin: StateFlow<Boolean> = _hasPin
    private val _locked = MutableStateFlow(_hasPin.value)
    val locked: StateFlow<Boolean> = _locked

    /**
     * Zero means no background time is recorded, and onStart then skips the relock check.
     */
    private var backgroundAt = 0L

    /** Tashqi ekranga chiqib ketganda qayta qulflamasin. */
    @Volatile var externalUntil = 0L
    /**
     * The default of 600,000 ms gives a ten-minute window, and onStart uses it up on the first
     * return to the foreground.
     */
    fun allowExternal(ms: Long = 600_000L) { externalUntil = SystemClock.elapsedRealtime() + ms }

    val biometricEnabled: Boolean get() = session.secure.getBoolean(K_BIO, false)
    /**
     * Two stored failures leave 5 - 2 = 3 attempts.
     */
    val attemptsLeft: Int get() = MAX_ATTEMPTS - session.secure.getInt(K_FAILS, 0)

    /**
     * onStart and onStop are only called once this observer is registered with the process
     * lifecycle.
     */
    fun attach() = ProcessLifecycleOwner.get().lifecycle.addObserver(this)

    /**
     * Only the in-memory flows are cleared here.
     */
    fun onSignedOut() { _hasPin.value = false; _locked.value = false }

    override fun onStop(owner: LifecycleOwner) { backgroundAt = SystemClock.elapsedRealtime() }
    override fun onStart(owner: LifecycleOwner) {
        val now = SystemClock.elapsedRealtime()
        val exempt = now < externalUntil
        // The exemption is cleared on every start, so it covers a single trip out of the app.
        externalUntil = 0L
        // Fonda RELOCK_MS dan uzoq qolgan bo‘lsa, qayta qulflanadi
        if (!exempt && backgroundAt != 0L && _hasPin.value && now - backgroundAt > RELOCK_MS) _locked.value = true
        backgroundAt = 0L
    }

    /** Yangi PIN o‘rnatish. */
    fun setPin(pin: String, biometric: Boolean) {
        // A new random salt on every call gives a different stored hash even when the PIN is the
        // same.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        session.secure.edit()
            .putString(K_SALT, b64(salt))
            .putString(K_HASH, b64(hash(pin, salt)))
            .putBoolean(K_BIO, biometric)
            .putInt(K_FAILS, 0).apply()
        _hasPin.value = true
        _locked.value = false
    }

    /** Biometrik kirishni yoqish yoki o‘chirish. */
    fun setBiometric(on: Boolean) { session.secure.edit().putBoolean(K_BIO, on).apply() }

    fun check(pin: String): Boolean {
        // With no salt or no hash stored, every PIN is rejected.
        val s = session.secure.getString(K_SALT, null)?.let { unb64(it) } ?: return false
        val h = session.secure.getString(K_HASH, null)?.let { unb64(it) } ?: return false
        // isEqual compares the bytes in constant time.
        return MessageDigest.isEqual(h, hash(pin, s))
    }

    sealed interface Result { data object Ok : Result; data class Wrong(val left: Int) : Result; data object SignedOut : Result }

    fun unlock(pin: String): Result {
        if (check(pin)) {
            session.secure.edit().putInt(K_FAILS, 0).apply(); _locked.value = false; return Result.Ok
        }
        // With four failures stored, this wrong PIN makes five, which reaches MAX_ATTEMPTS and
        // signs the user out.
        val fails = session.secure.getInt(K_FAILS, 0) + 1
        session.secure.edit().putInt(K_FAILS, fails).apply()
        return if (fails >= MAX_ATTEMPTS) { session.signOut(); onSignedOut(); Result.SignedOut }
        else Result.Wrong(MAX_ATTEMPTS - fails)
    }

    /**
     * A biometric unlock resets the failure count, as a correct PIN does.
     */
    fun unlockBiometric() { session.secure.edit().putInt(K_FAILS, 0).apply(); _locked.value = false }

    private fun hash(pin: String, salt: ByteArray): ByteArray {
        val spec = PBEKeySpec(pin.toCharArray(), salt, ITERATIONS, 256)
        val h = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // The spec's copy of the PIN characters is cleared once the key is derived.
        spec.clearPassword(); return h
    }
    private fun b64(b: ByteArray) = Base64.encodeToString(b, Base64.NO_WRAP)
    private fun unb64(s: String) = Base64.decode(s, Base64.NO_WRAP)

    companion object {
        const val PIN_LENGTH = 4
        const val MAX_ATTEMPTS = 5
        private const val RELOCK_MS = 30_000L
        private const val ITERATIONS = 60_000
        private const val K_SALT = "pin_salt"; private const val K_HASH = "pin_hash"
        private const val K_BIO = "pin_bio"; private const val K_FAILS = "pin_fails"
    }
}
