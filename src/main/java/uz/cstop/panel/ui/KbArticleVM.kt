/*
 * Loads one knowledge-base article for slug and srv as soon as the view model is created, and
 * exposes it in article, with any exception in error.
 */
package uz.cstop.panel.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import uz.cstop.panel.App
import uz.cstop.panel.data.KbArticle

/**
 * Open article, loaded by [slug] with the optional [srv] passed to the repository.
 */
class KbArticleVM(val slug: String, val srv: Long?) : ViewModel() {
    val article = MutableStateFlow<KbArticle?>(null)
    val error = MutableStateFlow<Throwable?>(null)

    init { load() }

    /**
     * Serves as the retry entry point: success clears error, while failure sets error and leaves
     * article unchanged.
     */
    fun load() = viewModelScope.launch {
        try {
            article.value = App.instance.kb.article(slug, srv)
            error.value = null
        } catch (e: Exception) {
            error.value = e
        }
    }
}
