package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.MetricPoint

class MetricsVM(val id: Long) : ViewModel() {
  val points = MutableStateFlow<List<MetricPoint>?>(null)
  val error = MutableStateFlow<Throwable?>(null)
  val hours = MutableStateFlow(24)
  /** Container memory limit; null when the server reports none. */
  val memLimit = MutableStateFlow<Double?>(null)
  init {
    load(24)
    viewModelScope.launch {
      // A limit of zero or less is treated as none, so memLimit stays null.
      try { memLimit.value = App.instance.servers.live(id).memLimit.takeIf { it > 0 }?.toDouble() }
      catch (_: Exception) { /* limit ko'rsatilmasa ham metric grafik ishlaydi */ }
    }
  }
  fun load(h: Int) = viewModelScope.launch {
    hours.value = h
    // Null marks loading; an earlier error stays visible until a load succeeds.
    points.value = null
    try {
      val got = App.instance.sections.metrics(id, h)
      // A late answer for a period no longer chosen is dropped.
      if (hours.value != h) return@launch
      points.value = got
      error.value = null
    } catch (e: Exception) { if (hours.value == h) error.value = e }
  }
}
