package kr.evberix.app

import android.app.Application
import android.util.Base64
import java.io.File
import java.security.MessageDigest
import kr.evberix.app.data.RemoteSession

/**
 * The business-card photos kept on this device: the per-server, per-user cache that
 * loadCardPhotoCached reads, so a photo just saved with a person shows without a download.
 */
class CardPhotoCache(private val app: Application) {
    fun keep(session: RemoteSession, photoId: String, photoBase64: String) {
        // Same directory and file name as loadCardPhotoCached; the id check keeps the file inside it.
        require(Regex("[a-f0-9]{64}").matches(photoId))
        val key = MessageDigest.getInstance("SHA-256").digest("${session.url}:${session.userId}".toByteArray())
            .joinToString("") { "%02x".format(it) }
        val directory = File(app.cacheDir, "card-photos/$key").apply { mkdirs() }
        File(directory, "$photoId.jpg").writeBytes(Base64.decode(photoBase64, Base64.DEFAULT))
    }
}
