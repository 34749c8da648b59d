/*
 * Validates a person and upserts it into AppData. A blank name or an invalid social URL stops the
 * save with IllegalArgumentException. New photo data is uploaded on IO, kept in the
 * CardPhotoCache, and its id is appended only once.
 */
package kr.evberix.app

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.domain.AppData
import kr.evberix.app.domain.Person
import org.json.JSONObject

internal suspend fun IeumViewModel.applySavePerson(d: AppData, person: Person, photoBase64: String?, images: CardPhotoCache): AppData {
    if (person.name.isBlank()) throw IllegalArgumentException("이름을 입력해 주세요.")
    if (person.socialUrl.isNotBlank()) validateUrl(person.socialUrl)
    // Without new photo data the stored ids stay unchanged; uploading requires a session.
    val photos = if (photoBase64.isNullOrBlank()) person.businessCardPhotoIds else withContext(Dispatchers.IO) {
        val s = session ?: throw IllegalStateException("명함 사진을 보관하려면 서버 계정 연결이 필요해요.")
        val photoId = RemoteClient(s.url, s.token).request("POST", "/v1/card-photos", JSONObject().put("imageBase64", photoBase64), true).getString("photoId")
        images.keep(s, photoId, photoBase64)
        (person.businessCardPhotoIds + photoId).distinct()
    }
    val saved = person.copy(businessCardPhotoIds = photos)
    // Replaces the person with the same id in place, or appends a new one.
    return d.copy(people = if (d.people.any { it.id == saved.id }) d.people.map { if (it.id == saved.id) saved else it } else d.people + saved)
}
