/*
 * Returns a card photo's bytes from a disk cache kept per session, or fetches the Base64 image
 * from the server and saves it for the next call.
 */
package kr.evberix.app

import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kr.evberix.app.data.RemoteClient
import kr.evberix.app.data.RemoteSession

internal suspend fun loadCardPhotoCached(session: RemoteSession, photoId: String, model: IeumViewModel): ByteArray {
    // Cache directory is scoped per server and user.
    val key = MessageDigest.getInstance("SHA-256").digest("${session.url}:${session.userId}".toByteArray())
        .joinToString("") { "%02x".format(it) }
    // photoId must be exactly 64 lowercase hex characters, so it cannot add path segments to the
    // file name; any other value throws IllegalArgumentException.
    require(Regex("[a-f0-9]{64}").matches(photoId))
    val directory = File(model.getApplication<android.app.Application>().cacheDir, "card-photos/$key").apply { mkdirs() }
    val cached = File(directory, "$photoId.jpg")
    if (cached.exists()) return cached.readBytes()
    val response = RemoteClient(session.url, session.token).request("GET", "/v1/card-photos/$photoId")
    val image = Base64.decode(response.getString("imageBase64"), Base64.DEFAULT)
    cached.writeBytes(image)
    return image
}
