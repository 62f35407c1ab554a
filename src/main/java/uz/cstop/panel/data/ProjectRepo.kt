package uz.cstop.panel.data

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.MultipartBody

/**
 * Each method pairs one endpoint with the serializer that decodes its response.
 */
class ProjectRepo(private val c: ApiClient) {

    suspend fun list(): ProjectList = c.call(ProjectList.serializer()) { projects() }
    suspend fun form(): ProjectForm = c.call(ProjectForm.serializer()) { projectForm() }
    suspend fun card(id: Long): Project = c.call(Project.serializer()) { project(id) }
    /**
     * create and save share toMultipart, so any field added to ProjectDraft reaches both the
     * create and the save request.
     */
    suspend fun create(d: ProjectDraft): ProjResult =
        c.call(ProjResult.serializer()) { projectCreate(toMultipart(d)) }

    suspend fun save(id: Long, d: ProjectDraft): ProjResult =
        c.call(ProjResult.serializer()) { projectSave(id, toMultipart(d)) }

    suspend fun delete(id: Long): ProjResult =
        c.call(ProjResult.serializer()) { projectDelete(id, c.body()) }

    /**
     * News comes back as a bare JSON array, hence ListSerializer rather than a wrapper type.
     */
    suspend fun news(id: Long): List<News> =
        c.call(ListSerializer(News.serializer())) { projectNews(id) }

    suspend fun addNews(id: Long, body: MultipartBody): ProjResult =
        c.call(ProjResult.serializer()) { newsCreate(id, body) }

    suspend fun saveNews(id: Long, nid: Long, body: MultipartBody): ProjResult =
        c.call(ProjResult.serializer()) { newsSave(id, nid, body) }

    suspend fun deleteNews(id: Long, nid: Long): ProjResult =
        c.call(ProjResult.serializer()) { newsDelete(id, nid, c.body()) }

    suspend fun reviews(id: Long): Reviews = c.call(Reviews.serializer()) { projectReviews(id) }
    suspend fun reply(id: Long, rid: Long, text: String): ProjResult =
        c.call(ProjResult.serializer()) {
            // The reply text is sent as a JSON object under the single key "reply"; delete and
            // deleteNews pass c.body() with no payload.
            reviewReply(id, rid, c.body(buildJsonObject { put("reply", text) }))
        }
}
