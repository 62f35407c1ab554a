package uz.cstop.panel.ui

import uz.cstop.panel.App

/**
 * Index 1 selects "uz"; every other index, including negatives, selects "ru".
 */
private suspend fun setLang(idx: Int): String {
    return App.instance.tg.lang(if (idx == 1) "uz" else "ru").message
}
