package uz.cstop.panel.ui

/**
 * Единый источник тайминга интро «облако» старта.
 */
object Intro {
    /** Сколько живёт интро, мс. */
    const val LENGTH = 2150f

    /** С какого момента, мс, облако начинает растворяться. */
    private const val FADE_FROM = 1900f

    /** Было ли интро уже показано за время жизни процесса. */
    var shown: Boolean = false

    /** Альфа «облака» в момент [t] мс: держится, затем гаснет целиком. */
    fun alpha(t: Float): Float = 1f - span(t, FADE_FROM, LENGTH)
}
