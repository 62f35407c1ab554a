/*
 * Wraps the project, news and review endpoints as suspend calls: each method hands c.call a
 * serializer for the result type and a lambda that issues the request on the receiver c.call
 * supplies. Writes return ProjResult, drafts go as multipart bodies, and deletes send c.body()
 * with no arguments.
 */
package uz.cstop.panel.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MultipartBody

class ProjectRepo(private val c: ApiClient) {

    suspend fun list(): ProjectList = c.call(ProjectList.serializer()) { it.projects() }
    suspend fun form(): ProjectForm = c.call(ProjectForm.serializer()) { it.projectForm() }
    suspend fun card(id: Long): Project = c.call(Project.serializer()) { it.project(id) }
    /**
     * create and save build their bodies the same way from a ProjectDraft; only save targets an
     * existing id.
     */
    suspend fun create(d: ProjectDraft): ProjResult =
        c.call(ProjResult.serializer()) { it.projectCreate(d.toMultipart()) }

    suspend fun save(id: Long, d: ProjectDraft): ProjResult =
        c.call(ProjResult.serializer()) { it.projectSave(id, d.toMultipart()) }

    suspend fun delete(id: Long): ProjResult =
        c.call(ProjResult.serializer()) { it.projectDelete(id, c.body()) }

    /**
     * News arrives as a bare list, so the serializer is a ListSerializer over News rather than a
     * wrapper type.
     */
    suspend fun news(id: Long): List<News> =
        c.call(ListSerializer(News.serializer())) { it.projectNews(id) }

    suspend fun addNews(id: Long, body: MultipartBody): ProjResult =
        c.call(ProjResult.serializer()) { it.newsCreate(id, body) }

    /**
     * id selects the project and nid the news item within it.
     */
    suspend fun saveNews(id: Long, nid: Long, body: MultipartBody): ProjResult =
        c.call(ProjResult.serializer()) { it.newsSave(id, nid, body) }

    suspend fun deleteNews(id: Long, nid: Long): ProjResult =
        c.call(ProjResult.serializer()) { it.newsDelete(id, nid, c.body()) }

    suspend fun reviews(id: Long): Reviews = c.call(Reviews.serializer()) { it.projectReviews(id) }
    /**
     * The text is sent under the single key "reply", so text "Thanks" becomes the JSON object
     * {"reply":"Thanks"}.
     */
    suspend fun reply(id: Long, rid: Long, text: String): ProjResult =
        c.call(ProjResult.serializer()) {
            it.reviewReply(id, rid, c.body(buildJsonObject { put("reply", text) }))
        }
}
