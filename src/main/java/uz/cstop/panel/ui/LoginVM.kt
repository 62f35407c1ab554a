/*
 * Runs a login form: login starts one attempt at a time, guarded by busy, and calls onDone on
 * success; failures go to error, and lockout codes also set blockedUntil sixty seconds ahead.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException

class LoginVM : ViewModel() {
  val busy = MutableStateFlow(false)
  val error = MutableStateFlow<Throwable?>(null)
  /**
   * Epoch milliseconds; starts at 0 and is only set by the lockout branch.
   */
  val blockedUntil = MutableStateFlow(0L)
  fun login(login: String, password: String, onDone: () -> Unit) {
    // A second tap during a running attempt is ignored.
    if (busy.value) return
    busy.value = true; error.value = null
    viewModelScope.launch {
      try { app.auth.login(login, password, App.deviceName()); onDone() }
      catch (e: ApiException) {
        error.value = e
        // Lockout or rate limit: block further attempts for 60 seconds
        if (e.code == "locked" || e.code == "too_many") blockedUntil.value = System.currentTimeMillis() + 60_000
      } catch (e: Exception) { error.value = e }
      finally { busy.value = false }
    }
  }
}
