/*
 * Sends the card photo, Base64-encoded without line breaks, to the given processor with auto-crop
 * off and the current crop points, then stores the returned image bytes, a preview bitmap and a
 * completion message. isProcessing stays true for the whole call; failures become errorMessage
 * text, while cancellation is rethrown.
 */
package kr.evberix.app.ui

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64

import androidx.compose.runtime.MutableState

import java.util.concurrent.CancellationException

import kr.evberix.app.domain.CardPoint

import org.json.JSONObject

/** 명함 이미지를 서버에서 보정한 뒤 결과 이미지와 안내 문구를 상태 홀더에 반영합니다. */
internal suspend fun processBusinessCard(
    processor: (suspend (imageBase64: String, autoCrop: Boolean, cropPoints: List<CardPoint>) -> JSONObject)?,
    bytes: ByteArray,
    isProcessing: MutableState<Boolean>,
    errorMessage: MutableState<String>,
    cropPoints: MutableState<List<CardPoint>>,
    imageBytes: MutableState<ByteArray?>,
    previewBitmap: MutableState<Bitmap?>,
    processingMessage: MutableState<String>,
    isEditingCrop: MutableState<Boolean>,
) {
    isProcessing.value = true; errorMessage.value = ""
    try {
        // A missing processor throws IllegalStateException, which the catch turns into this
        // message.
        val processor = checkNotNull(processor) { "서버 계정 연결이 필요해요." }
        val response = processor(Base64.encodeToString(bytes, Base64.NO_WRAP), false, cropPoints.value)
        // A response without imageBase64 throws JSONException here, leaving the earlier image
        // state untouched.
        val processedBytes = Base64.decode(response.getString("imageBase64"), Base64.DEFAULT)
        imageBytes.value = processedBytes; previewBitmap.value = BitmapFactory.decodeByteArray(processedBytes, 0, processedBytes.size)
        processingMessage.value = "네 모서리 기준 기울기·원근·화질 보정 완료"; isEditingCrop.value = false
    } catch (error: CancellationException) { throw error } catch (error: Exception) { errorMessage.value = error.message ?: "자르기를 완료하지 못했어요." }
    finally { isProcessing.value = false }
}
