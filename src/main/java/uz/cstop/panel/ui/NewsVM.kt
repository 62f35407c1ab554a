/*
 * Holds the news list of one project and runs its create, edit and delete calls through
 * App.instance.projects. load fills items, while save and delete store the server's message and
 * then call load so the list refreshes. Field validation errors go to fields, other failures go to
 * fail, and busy stays true while save runs.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.ApiException
import uz.cstop.panel.data.ImageUpload
import uz.cstop.panel.data.News
import uz.cstop.panel.data.newsMultipart

class NewsVM(val pid: Long) : ViewModel() {
    val items = MutableStateFlow<List<News>?>(null); val error = MutableStateFlow<Throwable?>(null)
    fun load(): Job = viewModelScope.launch {
        // A failed refresh sets error only while no list has loaded yet, so a list already on
        // screen stays visible.
        try { items.value = App.instance.projects.news(pid); error.value = null }
        catch (e: Exception) { if (items.value == null) error.value = e }
    }

    val busy = MutableStateFlow(false)
    val fields = MutableStateFlow<Map<String, String>>(emptyMap())
    val message = MutableStateFlow<String?>(null)
    val fail = MutableStateFlow<Throwable?>(null)

    fun save(nid: Long?, title: String, body: String, pinned: Boolean, image: ImageUpload?, removeImage: Boolean, ok: () -> Unit): Job = viewModelScope.launch {
        busy.value = true
        fields.value = emptyMap()
        try {
            val m = newsMultipart(title, body, pinned, image, removeImage)
            message.value = if (nid == null) App.instance.projects.addNews(pid, m).message
            else App.instance.projects.saveNews(pid, nid, m).message
            // ok runs before the reload starts, and the reload is launched as its own coroutine
            // without being awaited.
            ok(); load()
        } catch (e: ApiException) {
            if (e.fields.isNotEmpty()) fields.value = e.fields else fail.value = e
        } catch (e: Exception) { fail.value = e } finally { busy.value = false }
    }

    fun delete(n: News): Job = viewModelScope.launch {
        try { message.value = App.instance.projects.deleteNews(pid, n.id).message; load() }
        catch (e: Exception) { fail.value = e }
    }
}
