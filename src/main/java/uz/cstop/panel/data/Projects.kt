/*
 * Builds OkHttp multipart/form-data bodies for saving a project or a news item. Each function
 * fills one form builder with text fields, repeated array fields, flags and optional image file
 * parts, then builds it once.
 */
package uz.cstop.panel.data

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Тело создания / редактирования — multipart/form-data.
 */
fun ProjectDraft.toMultipart(): MultipartBody {
    val b = MultipartBody.Builder().setType(MultipartBody.FORM)
    b.addFormDataPart("title", title)
    b.addFormDataPart("url", url)
    b.addFormDataPart("country_code", country)
    b.addFormDataPart("description_ru", descriptionRu)
    b.addFormDataPart("description_uz", descriptionUz)

    // Each id becomes its own part under the same bracketed name, so three ids give three parts
    // and an empty list sends none.
    gameIds.forEach { b.addFormDataPart("game_ids[]", it.toLong().toString()) }
    serverIds.forEach { b.addFormDataPart("server_ids[]", it.toLong().toString()) }

    // строки атрибутов уходят тремя массивами под одним индексом
    attributes.forEach { a ->
        b.addFormDataPart("attr_label_ru[]", a.labelRu)
        b.addFormDataPart("attr_label_uz[]", a.labelUz)
        b.addFormDataPart("attr_value[]", a.value)
    }

    // пустые ссылки не шлём
    links.filterValues { it.isNotBlank() }.forEach { (type, url) ->
        b.addFormDataPart("links[$type]", url)
    }

    // These flags are sent only when true; false omits the field rather than sending 0.
    if (removeLogo) b.addFormDataPart("remove_logo", "1")
    if (removeBanner) b.addFormDataPart("remove_banner", "1")

    // The file part uses the upload's name and its mime type as the content type; a null image
    // adds nothing.
    logo?.let { img ->
        b.addFormDataPart("logo", img.name, img.bytes.toRequestBody(img.mime.toMediaType()))
    }
    banner?.let { img ->
        b.addFormDataPart("banner", img.name, img.bytes.toRequestBody(img.mime.toMediaType()))
    }
    return b.build()
}

/** Тело создания / редактирования новости. Картинка — опциональная. */
fun newsMultipart(
    title: String,
    body: String,
    pinned: Boolean,
    image: ImageUpload?,
    removeImage: Boolean,
): MultipartBody {
    val b = MultipartBody.Builder().setType(MultipartBody.FORM)
    b.addFormDataPart("title", title)
    b.addFormDataPart("body", body)
    // Unlike the removal flags, pinned is always sent, as 1 or 0.
    b.addFormDataPart("pinned", if (pinned) "1" else "0")
    if (removeImage) b.addFormDataPart("remove_image", "1")
    image?.let { img ->
        b.addFormDataPart("image", img.name, img.bytes.toRequestBody(img.mime.toMediaType()))
    }
    return b.build()
}
