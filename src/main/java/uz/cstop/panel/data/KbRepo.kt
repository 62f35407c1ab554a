/*
 * Each method pairs a response serializer with a lambda that picks the endpoint on the value
 * c.call supplies.
 */
package uz.cstop.panel.data

class KbRepo(
    private val c: ApiClient,
) {
    suspend fun home(): KbHome = c.call(KbHome.serializer()) { it.kb() }
    suspend fun category(slug: String): KbCategoryPage =
        c.call(KbCategoryPage.serializer()) { it.kbCategory(slug) }

    /**
     * srv defaults to null and is passed to kbArticle as given.
     */
    suspend fun article(slug: String, srv: Long? = null): KbArticle =
        c.call(KbArticle.serializer()) { it.kbArticle(slug, srv) }
}
