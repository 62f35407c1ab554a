package uz.cstop.panel.ui

/**
 * UI-строки базы знаний. Счётчики — функции, чтобы форму слова можно было подобрать к числу.
 */
data class KbS(
    val title: String,            // заголовок «База знаний»
    val search: String,           // подсказка поля поиска
    val popular: String,          // секция «Популярное»
    val categories: String,       // секция «Категории»
    val articles: (Int) -> String,  // «N статей»
    val nothing: String,          // «ничего не найдено»
    val views: (Int) -> String,   // «N просмотров»
)
