/*
 * Two suspend helpers back a business-card capture screen through Compose state. One sends the
 * photo, Base64-encoded, to an optional extractor and passes on the returned JSON draft, and the
 * other turns the photo a quarter turn. Both keep busy true until finally, show failures as error
 * text and rethrow cancellation.
 */
package kr.evberix.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.util.Base64
import androidx.compose.runtime.MutableState
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun requestExtraction(
    extractor: (suspend (String) -> JSONObject)?,
    data: ByteArray,
    onExtracted: (JSONObject) -> Unit,
    busy: MutableState<Boolean>,
    error: MutableState<String>
) {
    busy.value = true
    error.value = ""
    try {
        // A null extractor throws here with a setup hint, which the generic catch shows as the
        // error text.
        val request = extractor ?: error("설정에서 서버 계정에 연결한 뒤 명함을 인식할 수 있어요.")
        val draft = request(Base64.encodeToString(data, Base64.NO_WRAP))
        // The draft also gets the photo in NO_WRAP Base64, so the consumer receives the image with
        // the extracted fields.
        draft.put("photoBase64", Base64.encodeToString(data, Base64.NO_WRAP))
        onExtracted(draft)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = e.message ?: "명함을 읽지 못했어요."
    } finally {
        busy.value = false
    }
}

internal suspend fun rotatePhoto(
    busy: MutableState<Boolean>,
    data: ByteArray,
    bytes: MutableState<ByteArray?>,
    preview: MutableState<Bitmap?>,
    processingNote: MutableState<String>,
    error: MutableState<String>
) {
    busy.value = true
    try {
        // Decoding, rotating and compressing run on Dispatchers.Default, and state is written only
        // after control returns to the caller's context.
        val rotated = withContext(Dispatchers.Default) {
            val source = BitmapFactory.decodeByteArray(data, 0, data.size)
                ?: error("사진을 읽지 못했어요.")
            val bitmap = Bitmap.createBitmap(
                source,
                0,
                0,
                source.width,
                source.height,
                Matrix().apply { postRotate(90f) },
                true
            )
            val encoded = ByteArrayOutputStream().use {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 94, it)
                it.toByteArray()
            }
            // Only the source is recycled, because the rotated bitmap stays in use as the preview.
            source.recycle()
            encoded to bitmap
        }
        bytes.value = rotated.first
        preview.value = rotated.second
        processingNote.value = "90° 회전 · 기울기 보정 사진"
        error.value = ""
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        error.value = "사진을 회전하지 못했어요. 다시 시도해 주세요."
    } finally {
        busy.value = false
    }
}
